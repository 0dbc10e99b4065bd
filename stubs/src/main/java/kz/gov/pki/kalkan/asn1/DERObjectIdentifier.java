// Stand-in for Kalkan's DERObjectIdentifier (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle.
 */
public class DERObjectIdentifier extends org.bouncycastle.asn1.ASN1ObjectIdentifier {

    public DERObjectIdentifier(String identifier) {
        super(identifier);
    }
}
