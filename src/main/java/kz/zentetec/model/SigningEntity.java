/*
 * Pairs a private key with its certificate chain and gives the pair value equality: equals and
 * hashCode both use the two fields and tolerate nulls. The list is stored as given, not copied, so
 * later changes to it show through getCertificateChain, equals and hashCode.
 */
package kz.zentetec.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Signing entity containing private key and certificate chain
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

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof SigningEntity))
            return false;
        SigningEntity other = (SigningEntity) o;
        // Null on both sides counts as equal, while null on only one side makes the entities
        // unequal. The chain uses the same rule on the next check.
        if (getKey() == null ? other.getKey() != null : !getKey().equals(other.getKey()))
            return false;
        if (getCertificateChain() == null ? other.getCertificateChain() != null : !getCertificateChain().equals(other.getCertificateChain()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // With both fields null the hash is (1*59+43)*59+43 = 6061.
        result = result * PRIME + (getKey() == null ? 43 : getKey().hashCode());
        result = result * PRIME + (getCertificateChain() == null ? 43 : getCertificateChain().hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SigningEntity(key=" + getKey() + ", certificateChain=" + getCertificateChain() + ")";
    }
}
