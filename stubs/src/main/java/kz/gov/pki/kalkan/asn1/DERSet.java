// Stand-in for Kalkan's DERSet (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle.
 */
public class DERSet extends org.bouncycastle.asn1.DERSet {

    public DERSet(ASN1Encodable element) {
        super(element);
    }
}
