/*
 * Stores a polynomial as the exponents of its terms. The array is cloned on the way in and on the
 * way out, so later changes to either array leave the stored one untouched.
 */
package field;

import org.bouncycastle.util.Arrays;

/** class for internal representation of the polynomial */
class Polynomial
    implements PolynomialSpec
{
    protected final int[] exponents;

    Polynomial(int[] exponents)
    {
        this.exponents = Arrays.clone(exponents);
    }

    public int[] getExponents()
    {
        return Arrays.clone(exponents);
    }

    public int getDegree()
    {
        // Takes the last exponent as the degree, so the array must be non-empty and ascending; {0,
        // 1, 4} gives 4.
        return exponents[exponents.length - 1];
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Polynomial))
        {
            return false;
        }
        Polynomial o = (Polynomial)obj;
        return Arrays.areEqual(exponents, o.exponents);
    }

    public int hashCode()
    {
        return Arrays.hashCode(exponents);
    }
}
