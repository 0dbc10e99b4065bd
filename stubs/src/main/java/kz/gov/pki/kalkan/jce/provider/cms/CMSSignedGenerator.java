// Stand-in for Kalkan's CMSSignedGenerator (no registry serves Kalkan): the digest OIDs the
// services name.
package kz.gov.pki.kalkan.jce.provider.cms;

/**
 * Digest algorithm identifiers for signers.
 */
public class CMSSignedGenerator {

    public static final String DIGEST_SHA1 = "1.3.14.3.2.26";
    public static final String DIGEST_SHA256 = "2.16.840.1.101.3.4.2.1";
    public static final String DIGEST_GOST34311_95 = "1.2.398.3.10.1.3.1";
    public static final String DIGEST_GOST3411_GT = "1.2.643.2.2.9";
    public static final String DIGEST_GOST3411_2015_512 = "1.2.398.3.10.1.3.3";
}
