// Stand-in for Kalkan's CMS Attribute (no registry serves Kalkan): BouncyCastle's class does the work.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DERSet;

/**
 * CMS attribute of the Kalkan API, over BouncyCastle.
 */
public class Attribute extends org.bouncycastle.asn1.cms.Attribute {

    public Attribute(DERObjectIdentifier type, DERSet values) {
        super(type, values);
    }
}
