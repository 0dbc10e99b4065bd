// Stand-in for Kalkan's CMSSignedData (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.jce.provider.cms;

import org.bouncycastle.cms.CMSException;

/**
 * A CMS SignedData message.
 */
public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

    public CMSSignedData(org.bouncycastle.cms.CMSSignedData signedData) throws CMSException {
        super(signedData.toASN1Structure());
    }
}
