// Stand-in for the provider utilities' reference enums (no registry serves them).
package kz.gov.pki.reference;

/**
 * Time-stamp policies a TSA request may ask for, by OID.
 */
public enum TSAPolicy {
    TSA_RSA("1.2.398.3.3.2.6.2");

    private final String policyId;

    TSAPolicy(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyId() {
        return policyId;
    }
}
