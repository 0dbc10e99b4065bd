// Stand-in for the provider utilities (no registry serves them): certificate path building with
// the JDK's PKIX builder.
package kz.gov.pki.provider.utils;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds and validates a certificate's path to the self-signed ones among the CA certificates.
 */
public class PKIXUtil {

    private final X509Certificate certificate;
    private final List<X509Certificate> caCerts;
    private Date date;
    private List<X509Certificate> certificateChain;

    public PKIXUtil(X509Certificate certificate, List<X509Certificate> caCerts) {
        this.certificate = certificate;
        this.caCerts = caCerts;
    }

    /**
     * Validates at a date inside the certificate's validity instead of now.
     */
    public void allowExpired() {
        date = new Date((certificate.getNotBefore().getTime() + certificate.getNotAfter().getTime()) / 2);
    }

    /**
     * Builds the path, revocation not checked; throws when there is none.
     */
    public void validate() throws Exception {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate ca : caCerts) {
            if (ca.getSubjectX500Principal().equals(ca.getIssuerX500Principal())) {
                anchors.add(new TrustAnchor(ca, null));
            }
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(certificate);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
        parameters.setRevocationEnabled(false);
        parameters.setDate(date);
        List<Certificate> known = new ArrayList<>(caCerts);
        known.add(certificate);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(known)));

        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
        List<X509Certificate> chain = new ArrayList<>();
        for (Certificate element : result.getCertPath().getCertificates()) {
            chain.add((X509Certificate) element);
        }
        chain.add(result.getTrustAnchor().getTrustedCert());
        certificateChain = chain;
    }

    /**
     * The validated chain, the certificate first and the trust anchor last.
     */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
