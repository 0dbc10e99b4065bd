// Stand-in for Kalkan's DEROctetString (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle.
 */
public class DEROctetString extends org.bouncycastle.asn1.DEROctetString {

    public DEROctetString(byte[] octets) {
        super(octets);
    }
}
