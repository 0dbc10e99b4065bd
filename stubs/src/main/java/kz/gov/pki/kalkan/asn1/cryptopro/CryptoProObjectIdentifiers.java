// Stand-in for Kalkan's CryptoPro OIDs (no registry serves Kalkan): only the names the services use.
package kz.gov.pki.kalkan.asn1.cryptopro;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

/**
 * CryptoPro GOST signature algorithm identifiers.
 */
public interface CryptoProObjectIdentifiers {

    DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = new DERObjectIdentifier("1.2.643.2.2.3");
}
