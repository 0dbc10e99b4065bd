// Stand-in for Kalkan's CMSProcessableByteArray (no registry serves Kalkan): BouncyCastle's class
// does the work.
package kz.gov.pki.kalkan.jce.provider.cms;

/**
 * Content to be signed, held in memory.
 */
public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray {

    public CMSProcessableByteArray(byte[] bytes) {
        super(bytes);
    }
}
