package field;

/** class for internal representation of the polynomial */
class Polynomial
    implements PolynomialSpec
{
    protected final int[] exponents;

    Polynomial(int[] exponents)
    {
        this.exponents = a6.a_2.f(exponents);
    }

    public int[] getExponents()
    {
        return a6.a_2.f(exponents);
    }

    public int getDegree()
    {
        // The highest exponent is the last one only because GF2Fields requires ascending
        // exponents. An empty array throws here.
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
        return a6.a_2.c(exponents, o.exponents);
    }

    /**
     * Must stay consistent with equals, since both compare only the exponents.
     */
    public int hashCode()
    {
        return a6.a_2.p(exponents);
    }
}
