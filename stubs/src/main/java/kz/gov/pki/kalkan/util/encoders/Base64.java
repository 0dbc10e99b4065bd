// Stand-in for Kalkan's Base64 (no registry serves Kalkan): BouncyCastle's encode and decode.
package kz.gov.pki.kalkan.util.encoders;

/**
 * Base64 encoding, inherited from BouncyCastle.
 */
public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
