// Stand-in for Kalkan's OCSPResp (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.io.InputStream;

/**
 * An OCSP response, read from the responder's answer.
 */
public class OCSPResp extends org.bouncycastle.cert.ocsp.OCSPResp {

    public OCSPResp(InputStream in) throws IOException {
        super(in);
    }
}
