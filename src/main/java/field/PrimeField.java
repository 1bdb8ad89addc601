/*
 * Represents a prime field by its characteristic alone, with degree fixed at 1. Equality and
 * hashing go through that BigInteger, and the constructor does not check the value.
 */
package field;

import java.math.BigInteger;

/** class for a prime field */
class PrimeField
    implements FieldCharacteristic
{
    protected final BigInteger characteristic;

    PrimeField(BigInteger characteristic)
    {
        this.characteristic = characteristic;
    }

    public int getDegree()
    {
        return 1;
    }

    public BigInteger getCharacteristic()
    {
        return characteristic;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof PrimeField))
        {
            return false;
        }
        PrimeField o = (PrimeField)obj;
        return characteristic.equals(o.characteristic);
    }

    public int hashCode()
    {
        return characteristic.hashCode();
    }
}
