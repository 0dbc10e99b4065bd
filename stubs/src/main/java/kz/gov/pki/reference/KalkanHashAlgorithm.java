// Stand-in for the provider utilities' reference enums (no registry serves them).
package kz.gov.pki.reference;

/**
 * Hash algorithms, by OID.
 */
public enum KalkanHashAlgorithm {
    HASH_SHA256("2.16.840.1.101.3.4.2.1");

    private final String oid;

    KalkanHashAlgorithm(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
