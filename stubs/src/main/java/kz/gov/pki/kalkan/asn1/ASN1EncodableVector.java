// Stand-in for Kalkan's ASN1EncodableVector (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle.
 */
public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector {
}
