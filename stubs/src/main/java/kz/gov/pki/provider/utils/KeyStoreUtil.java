// Stand-in for the provider utilities (no registry serves them): the default CA certificates.
package kz.gov.pki.provider.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Key store helpers.
 */
public class KeyStoreUtil {

    /**
     * The certificates of the PEM file named by the system property knca.cacerts; none when it is
     * unset.
     */
    public static List<X509Certificate> getDefaultCACerts() throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        String file = System.getProperty("knca.cacerts");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    certificates.add((X509Certificate) certificate);
                }
            }
        }
        return certificates;
    }
}
