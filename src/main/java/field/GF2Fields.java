package field;

import java.math.BigInteger;

/**
 * Factory for prime fields and for extension fields over GF(2).
 */
public abstract class GF2Fields
{
    /**
     * createPrimeField returns this shared instance for 2, and CHAR_THREE for 3, so callers may
     * receive the same object.
     */
    static final FieldCharacteristic CHAR_TWO = new PrimeField(BigInteger.valueOf(2));

    static final FieldCharacteristic CHAR_THREE = new PrimeField(BigInteger.valueOf(3));

    /**
     * Creates an extension field over GF(2) based on the given irreducible polynomial,
     * given as an array of the exponents of its terms. The exponents must start with 0
     * (constant term) and be strictly monotonically increasing.
     * 
     * @param exponents array of exponents of the polynomial terms
     * @return the corresponding extension field
     */
    public static ExtensionField createExtensionField(int[] exponents)
    {
        // An empty array fails here with an index exception before any check runs. Irreducibility
        // itself is never tested.
        if (0 != exponents[0])
        {
            throw new IllegalArgumentException("Irreducible polynomials in GF(2) must have constant term");
        }
        int prev = exponents[0];
        // check if it is a strict monotone listing of exponents
        for (int i = 1; i < exponents.length; i++)
        {
            // Equal neighbours are rejected too, so {0, 1, 1, 4} fails.
            if (exponents[i] <= prev)
            {
                throw new IllegalArgumentException("Polynomial exponents must be monotonically increasing");
            }
            prev = exponents[i];
        }
        return new ExtensionFieldImpl(CHAR_TWO, new Polynomial(exponents));
    }

    /**
     * Creates a prime field based on the supplied {@code characteristic}.
     * The shared instances are returned for characteristic 2 and 3.
     *
     * @param characteristic a positive prime number
     * @return the corresponding prime field
     * @see PrimeField
     */
    public static FieldCharacteristic createPrimeField(BigInteger characteristic)
    {
        int bitCount = characteristic.bitLength();
        // The signum test rejects negatives, and a bit length under 2 rejects 0 and 1. Primality
        // is not checked.
        if (characteristic.signum() <= 0 || bitCount < 2)
        {
            throw new IllegalArgumentException("'characteristic' must be >= 2");
        }
        // A bit length of 2 means the value is 2 or 3, so intValue is exact here.
        if (bitCount < 3)
        {
            int intPrime = characteristic.intValue();
            if (intPrime == 2)
            {
                return CHAR_TWO;
            }
            if (intPrime == 3)
            {
                return CHAR_THREE;
            }
        }
        return new PrimeField(characteristic);
    }
}
