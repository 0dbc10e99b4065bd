// Stand-in for the provider utilities (no registry serves them): how to ask the TSA.
package kz.gov.pki.provider.utils.model;

import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;

/**
 * Hash, request method and policy of a time-stamp request.
 */
public class TSAProfile {

    private KalkanHashAlgorithm hashAlgorithm;
    private KNCAServiceRequestMethod requestMethod;
    private TSAPolicy tsaPolicy;

    public KalkanHashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(KalkanHashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public KNCAServiceRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(KNCAServiceRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public TSAPolicy getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(TSAPolicy tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }
}
