// Stand-in for Kalkan's OCSPReq (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;

/**
 * An OCSP request.
 */
public class OCSPReq extends org.bouncycastle.cert.ocsp.OCSPReq {

    public OCSPReq(byte[] encoded) throws IOException {
        super(encoded);
    }
}
