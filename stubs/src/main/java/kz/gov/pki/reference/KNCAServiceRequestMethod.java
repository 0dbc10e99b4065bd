// Stand-in for the provider utilities' reference enums (no registry serves them).
package kz.gov.pki.reference;

/**
 * HTTP method used to reach a PKI service.
 */
public enum KNCAServiceRequestMethod {
    /**
     * The DER request in base64 after a '/' of the service's address.
     */
    GET
}
