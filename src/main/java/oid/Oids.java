/*
 * Declares object identifier constants under one root arc, grouped into three child arcs whose
 * members are derived with ASN1ObjectIdentifier.branch. Each constant is built once when the
 * interface is initialized, in declaration order, so every parent arc has to be declared above the
 * constants that branch from it. The modifiers written on the fields are the interface defaults,
 * and any class can read them through the interface name.
 */
package oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers below the arc 2.16.840.1.101.3.4.
 */
public interface Oids {
    /**
     * Root of every constant below. The constructor parses the dotted string and rejects a
     * malformed identifier with an exception, which would surface during interface initialization.
     */
    static final ASN1ObjectIdentifier nistAlgorithmsOid = new ASN1ObjectIdentifier("2.16.840.1.101.3.4");
    /**
     * Arc 2.16.840.1.101.3.4.2 and its branches.
     */
    static final ASN1ObjectIdentifier hashAlgorithmsOid = nistAlgorithmsOid.branch("2");
    /**
     * branch appends one component to the parent, so this is 2.16.840.1.101.3.4.2.1. The constants
     * that follow continue one by one up to 2.16.840.1.101.3.4.2.20.
     */
    static final ASN1ObjectIdentifier hashAlgorithm1 = hashAlgorithmsOid.branch("1");
    static final ASN1ObjectIdentifier hashAlgorithm2 = hashAlgorithmsOid.branch("2");
    static final ASN1ObjectIdentifier hashAlgorithm3 = hashAlgorithmsOid.branch("3");
    static final ASN1ObjectIdentifier hashAlgorithm4 = hashAlgorithmsOid.branch("4");
    static final ASN1ObjectIdentifier hashAlgorithm5 = hashAlgorithmsOid.branch("5");
    static final ASN1ObjectIdentifier hashAlgorithm6 = hashAlgorithmsOid.branch("6");
    static final ASN1ObjectIdentifier hashAlgorithm7 = hashAlgorithmsOid.branch("7");
    static final ASN1ObjectIdentifier hashAlgorithm8 = hashAlgorithmsOid.branch("8");
    static final ASN1ObjectIdentifier hashAlgorithm9 = hashAlgorithmsOid.branch("9");
    /**
     * A two-digit branch is a single component: branch("10") yields 2.16.840.1.101.3.4.2.10, not
     * separate components 1 and 0.
     */
    static final ASN1ObjectIdentifier hashAlgorithm10 = hashAlgorithmsOid.branch("10");
    static final ASN1ObjectIdentifier hashAlgorithm11 = hashAlgorithmsOid.branch("11");
    static final ASN1ObjectIdentifier hashAlgorithm12 = hashAlgorithmsOid.branch("12");
    static final ASN1ObjectIdentifier hashAlgorithm13 = hashAlgorithmsOid.branch("13");
    static final ASN1ObjectIdentifier hashAlgorithm14 = hashAlgorithmsOid.branch("14");
    static final ASN1ObjectIdentifier hashAlgorithm15 = hashAlgorithmsOid.branch("15");
    static final ASN1ObjectIdentifier hashAlgorithm16 = hashAlgorithmsOid.branch("16");
    static final ASN1ObjectIdentifier hashAlgorithm17 = hashAlgorithmsOid.branch("17");
    static final ASN1ObjectIdentifier hashAlgorithm18 = hashAlgorithmsOid.branch("18");
    static final ASN1ObjectIdentifier hashAlgorithm19 = hashAlgorithmsOid.branch("19");
    /**
     * Last of the hash arc group, which has no gaps from 1 to 20.
     */
    static final ASN1ObjectIdentifier hashAlgorithm20 = hashAlgorithmsOid.branch("20");
    /**
     * Arc 2.16.840.1.101.3.4.1 and its branches.
     */
    static final ASN1ObjectIdentifier algorithmsOid1 = nistAlgorithmsOid.branch("1");
    /**
     * Same pattern under the first child arc: this is 2.16.840.1.101.3.4.1.1, and the suffix in
     * each name matches its last component.
     */
    static final ASN1ObjectIdentifier algorithmsSubtree1 = algorithmsOid1.branch("1");
    static final ASN1ObjectIdentifier algorithmsSubtree2 = algorithmsOid1.branch("2");
    static final ASN1ObjectIdentifier algorithmsSubtree3 = algorithmsOid1.branch("3");
    static final ASN1ObjectIdentifier algorithmsSubtree4 = algorithmsOid1.branch("4");
    static final ASN1ObjectIdentifier algorithmsSubtree5 = algorithmsOid1.branch("5");
    static final ASN1ObjectIdentifier algorithmsSubtree6 = algorithmsOid1.branch("6");
    static final ASN1ObjectIdentifier algorithmsSubtree7 = algorithmsOid1.branch("7");
    static final ASN1ObjectIdentifier algorithmsSubtree8 = algorithmsOid1.branch("8");
    /**
     * Numbering jumps from 8 to 21 here and from 28 to 41 further down, and the values in between
     * are not declared. Each name's suffix still equals its final component, so 21 gives
     * 2.16.840.1.101.3.4.1.21.
     */
    static final ASN1ObjectIdentifier algorithmsSubtree21 = algorithmsOid1.branch("21");
    static final ASN1ObjectIdentifier algorithmsSubtree22 = algorithmsOid1.branch("22");
    static final ASN1ObjectIdentifier algorithmsSubtree23 = algorithmsOid1.branch("23");
    static final ASN1ObjectIdentifier algorithmsSubtree24 = algorithmsOid1.branch("24");
    static final ASN1ObjectIdentifier algorithmsSubtree25 = algorithmsOid1.branch("25");
    static final ASN1ObjectIdentifier algorithmsSubtree26 = algorithmsOid1.branch("26");
    static final ASN1ObjectIdentifier algorithmsSubtree27 = algorithmsOid1.branch("27");
    static final ASN1ObjectIdentifier algorithmsSubtree28 = algorithmsOid1.branch("28");
    /**
     * Last group: components 41 to 48, ending at 2.16.840.1.101.3.4.1.48.
     */
    static final ASN1ObjectIdentifier algorithmsSubtree41 = algorithmsOid1.branch("41");
    static final ASN1ObjectIdentifier algorithmsSubtree42 = algorithmsOid1.branch("42");
    static final ASN1ObjectIdentifier algorithmsSubtree43 = algorithmsOid1.branch("43");
    static final ASN1ObjectIdentifier algorithmsSubtree44 = algorithmsOid1.branch("44");
    static final ASN1ObjectIdentifier algorithmsSubtree45 = algorithmsOid1.branch("45");
    static final ASN1ObjectIdentifier algorithmsSubtree46 = algorithmsOid1.branch("46");
    static final ASN1ObjectIdentifier algorithmsSubtree47 = algorithmsOid1.branch("47");
    static final ASN1ObjectIdentifier algorithmsSubtree48 = algorithmsOid1.branch("48");
    /**
     * Arc 2.16.840.1.101.3.4.3 and its branches.
     */
    static final ASN1ObjectIdentifier signatureAlgorithmsOid = nistAlgorithmsOid.branch("3");
    /**
     * Alias of {@link #signatureAlgorithmsOid}.
     */
    static final ASN1ObjectIdentifier signatureAlgorithmsRoot = signatureAlgorithmsOid;
    /**
     * Both names refer to one object, so branching from the alias gives the same results as
     * branching from signatureAlgorithmsOid. This one is 2.16.840.1.101.3.4.3.1.
     */
    static final ASN1ObjectIdentifier signatureAlgorithm1 = signatureAlgorithmsRoot.branch("1");
    static final ASN1ObjectIdentifier signatureAlgorithm2 = signatureAlgorithmsRoot.branch("2");
    static final ASN1ObjectIdentifier signatureAlgorithm3 = signatureAlgorithmsRoot.branch("3");
    static final ASN1ObjectIdentifier signatureAlgorithm4 = signatureAlgorithmsRoot.branch("4");
    static final ASN1ObjectIdentifier signatureAlgorithm5 = signatureAlgorithmsRoot.branch("5");
    static final ASN1ObjectIdentifier signatureAlgorithm6 = signatureAlgorithmsRoot.branch("6");
    static final ASN1ObjectIdentifier signatureAlgorithm7 = signatureAlgorithmsRoot.branch("7");
    static final ASN1ObjectIdentifier signatureAlgorithm8 = signatureAlgorithmsRoot.branch("8");
    static final ASN1ObjectIdentifier signatureAlgorithm9 = signatureAlgorithmsRoot.branch("9");
    /**
     * Runs on to component 16, so the last constant is 2.16.840.1.101.3.4.3.16.
     */
    static final ASN1ObjectIdentifier signatureAlgorithm10 = signatureAlgorithmsRoot.branch("10");
    static final ASN1ObjectIdentifier signatureAlgorithm11 = signatureAlgorithmsRoot.branch("11");
    static final ASN1ObjectIdentifier signatureAlgorithm12 = signatureAlgorithmsRoot.branch("12");
    static final ASN1ObjectIdentifier signatureAlgorithm13 = signatureAlgorithmsRoot.branch("13");
    static final ASN1ObjectIdentifier signatureAlgorithm14 = signatureAlgorithmsRoot.branch("14");
    static final ASN1ObjectIdentifier signatureAlgorithm15 = signatureAlgorithmsRoot.branch("15");
    static final ASN1ObjectIdentifier signatureAlgorithm16 = signatureAlgorithmsRoot.branch("16");
}
