// Stand-in for Kalkan's DERUTF8String (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle.
 */
public class DERUTF8String extends org.bouncycastle.asn1.DERUTF8String {

    public DERUTF8String(String string) {
        super(string);
    }
}
