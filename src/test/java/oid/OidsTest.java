/*
 * Checks the dotted form of a sample of Oids constants. Each lies under the NIST arc
 * 2.16.840.1.101.3.4, in sub-arc 2, 1 or 3 by its kind, and ends in the number its name carries.
 */
package oid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OidsTest {

    @Test
    public void identifiersHangBelowTheNistArc() {
        assertEquals("2.16.840.1.101.3.4.2.1", Oids.hashAlgorithm1.getId());
        assertEquals("2.16.840.1.101.3.4.2.20", Oids.hashAlgorithm20.getId());
        assertEquals("2.16.840.1.101.3.4.1.21", Oids.algorithmsSubtree21.getId());
        assertEquals("2.16.840.1.101.3.4.1.48", Oids.algorithmsSubtree48.getId());
        assertEquals("2.16.840.1.101.3.4.3.16", Oids.signatureAlgorithm16.getId());
    }
}
