// Stand-in for Kalkan's PKCS OIDs (no registry serves Kalkan): only the names the services use.
package kz.gov.pki.kalkan.asn1.pkcs;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/**
 * PKCS#1 signature algorithm identifiers.
 */
public interface PKCSObjectIdentifiers {

    DERObjectIdentifier sha1WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.5");
    DERObjectIdentifier sha256WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.11");
}
