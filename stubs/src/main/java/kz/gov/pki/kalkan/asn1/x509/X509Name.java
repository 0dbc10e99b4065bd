// Stand-in for Kalkan's X509Name (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1.x509;

/**
 * Distinguished name of the Kalkan API, parsed from its string form by BouncyCastle.
 */
@SuppressWarnings("deprecation")
public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

    public X509Name(String dirName) {
        super(dirName);
    }
}
