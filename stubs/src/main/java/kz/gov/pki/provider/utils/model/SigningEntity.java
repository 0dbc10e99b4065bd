// Stand-in for the provider utilities (no registry serves them): a signer's key and chain.
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A signing key with its certificate chain, the signer's certificate first.
 */
public class SigningEntity {

    private final PrivateKey key;
    private final List<X509Certificate> certificateChain;

    public SigningEntity(PrivateKey key, List<X509Certificate> certificateChain) {
        this.key = key;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getKey() {
        return key;
    }

    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }
}
