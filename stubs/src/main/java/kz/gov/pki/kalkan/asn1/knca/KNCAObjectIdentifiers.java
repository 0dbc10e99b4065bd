// Stand-in for Kalkan's KNCA OIDs (no registry serves Kalkan): only the names the services use.
package kz.gov.pki.kalkan.asn1.knca;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/**
 * Kazakh GOST signature algorithm identifiers.
 */
public interface KNCAObjectIdentifiers {

    DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.2.398.3.10.1.1.1.2");
    DERObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new DERObjectIdentifier("1.2.398.3.10.1.1.2.3.2");
}
