// Stand-in for Kalkan's OCSPReqGenerator (no registry serves Kalkan): BouncyCastle's builder does
// the work.
package kz.gov.pki.kalkan.ocsp;

import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

/**
 * Builds an unsigned OCSP request.
 */
public class OCSPReqGenerator {

    private final OCSPReqBuilder builder = new OCSPReqBuilder();

    public void addRequest(CertificateID certificateID) {
        builder.addRequest(certificateID);
    }

    public OCSPReq generate() throws Exception {
        return new OCSPReq(builder.build().getEncoded());
    }
}
