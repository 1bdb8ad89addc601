/*
 * Tests the GF2Fields factories. Prime fields are made from a characteristic; the instances for 2
 * and 3 are shared, and values below 2 are refused. Binary extension fields are given by the
 * exponents of their minimal polynomial over GF(2), which must start at 0 and rise strictly.
 */
package field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import org.junit.Test;

public class GF2FieldsTest {

    @Test
    public void primeFieldsShareTwoAndThreeAndRefuseBelowTwo() {
        // assertSame, not assertEquals: asking twice for characteristic 2 or 3 must return the
        // very same object.
        assertSame(GF2Fields.createPrimeField(BigInteger.valueOf(2)), GF2Fields.createPrimeField(BigInteger.valueOf(2)));
        assertSame(GF2Fields.createPrimeField(BigInteger.valueOf(3)), GF2Fields.createPrimeField(BigInteger.valueOf(3)));
        FieldCharacteristic seven = GF2Fields.createPrimeField(BigInteger.valueOf(7));
        assertEquals(BigInteger.valueOf(7), seven.getCharacteristic());
        assertEquals(1, seven.getDegree());
        // Fields for other primes such as 7 are only required to be equal, not identical, so they
        // compare by value.
        assertEquals(seven, GF2Fields.createPrimeField(BigInteger.valueOf(7)));
        for (long bad : new long[] {1, 0, -5}) {
            assertThrows(IllegalArgumentException.class, () -> GF2Fields.createPrimeField(BigInteger.valueOf(bad)));
        }
    }

    @Test
    public void extensionFieldOverGf2() {
        // The exponents {0, 1, 4} stand for x^4 + x + 1. The degree is the highest exponent, 4,
        // and the characteristic is 2.
        int[] exponents = {0, 1, 4};
        ExtensionField field = GF2Fields.createExtensionField(exponents);
        // Changing the caller's array after creation must not reach the field: its polynomial
        // still reads {0, 1, 4}.
        exponents[2] = 9;
        assertEquals(4, field.getDegree());
        assertEquals(BigInteger.valueOf(2), field.getCharacteristic());
        assertArrayEquals(new int[] {0, 1, 4}, field.getMinimalPolynomial().getExponents());
        ExtensionField same = GF2Fields.createExtensionField(new int[] {0, 1, 4});
        assertEquals(field, same);
        assertEquals(field.hashCode(), same.hashCode());
        // Fields whose polynomials differ in any exponent, here 1 against 3, are not equal.
        assertNotEquals(field, GF2Fields.createExtensionField(new int[] {0, 3, 4}));
    }

    @Test
    public void extensionFieldRefusesBadExponents() {
        // Refused in turn: a list without the constant term 0, a repeated exponent, and exponents
        // out of ascending order.
        assertThrows(IllegalArgumentException.class, () -> GF2Fields.createExtensionField(new int[] {1, 4}));
        assertThrows(IllegalArgumentException.class, () -> GF2Fields.createExtensionField(new int[] {0, 1, 1, 4}));
        assertThrows(IllegalArgumentException.class, () -> GF2Fields.createExtensionField(new int[] {0, 4, 1}));
    }
}
