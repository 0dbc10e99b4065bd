// Stand-in for Kalkan's DERPrintableString (no registry serves Kalkan): BouncyCastle's class does
// the work.
package kz.gov.pki.kalkan.asn1;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle; made from its octets, which are kept as given.
 */
public class DERPrintableString extends org.bouncycastle.asn1.DERPrintableString {

    public DERPrintableString(byte[] octets) {
        super(new String(octets, StandardCharsets.ISO_8859_1));
    }
}
