/*
 * Describes a finite field built over a base field with a minimal polynomial. Degrees multiply,
 * the characteristic comes from the base field, and equality and hashing use both parts.
 */
package field;

import java.math.BigInteger;

import org.bouncycastle.util.Integers;

/** class for a finite extension field */
class ExtensionFieldImpl
    implements ExtensionField
{
    protected final FieldCharacteristic baseField;
    protected final PolynomialSpec minimalPolynomial;

    ExtensionFieldImpl(FieldCharacteristic baseField, PolynomialSpec minimalPolynomial)
    {
        this.baseField = baseField;
        this.minimalPolynomial = minimalPolynomial;
    }

    public PolynomialSpec getMinimalPolynomial()
    {
        return minimalPolynomial;
    }

    public int getDegree()
    {
        // Example: a base of degree 1 with a polynomial of degree 4 gives degree 4.
        return baseField.getDegree() * minimalPolynomial.getDegree();
    }

    public BigInteger getCharacteristic()
    {
        return baseField.getCharacteristic();
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ExtensionFieldImpl))
        {
            return false;
        }
        ExtensionFieldImpl o = (ExtensionFieldImpl)obj;
        return baseField.equals(o.baseField)
            && minimalPolynomial.equals(o.minimalPolynomial);
    }

    public int hashCode()
    {
        // Rotating the polynomial hash by 16 bits keeps equal hashes of the two parts from simply
        // cancelling out under XOR.
        return baseField.hashCode() ^ Integers.rotateLeft(minimalPolynomial.hashCode(), 16);
    }
}
