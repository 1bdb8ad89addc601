package field;

/**
 * An extension field, represented by a polynomial basis (with a given minimal polynomial).
 */
public interface ExtensionField
    extends FieldCharacteristic
{
    /**
     * minimal polynomial of this field
     */
    PolynomialSpec getMinimalPolynomial();
}
