/*
 * Common view of a field: its degree and its characteristic.
 */
package field;

import java.math.BigInteger;

public interface FieldCharacteristic
{
    int getDegree();
    BigInteger getCharacteristic();
}
