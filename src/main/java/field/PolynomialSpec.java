package field;

/**
 * When built by GF2Fields, the exponents are strictly ascending from 0, so the degree is the last
 * one.
 */
public interface PolynomialSpec
{
    /** polynomial degree */
    int getDegree();

    /**
     * polynomial coefficients stored as exponents
     * <p>
     * example: x^4+x+1 => new int[] {0, 1, 4};
     * </p>
     */
    int[] getExponents();
}
