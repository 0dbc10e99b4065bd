// Stand-in for Kalkan's DERGeneralizedTime (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1;

import java.util.Date;

/**
 * ASN.1 type of the Kalkan API, over BouncyCastle.
 */
public class DERGeneralizedTime extends org.bouncycastle.asn1.DERGeneralizedTime {

    public DERGeneralizedTime(Date time) {
        super(time);
    }
}
