// Stand-in for Kalkan's CMS AttributeTable (no registry serves Kalkan): BouncyCastle's class does
// the work.
package kz.gov.pki.kalkan.asn1.cms;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;

/**
 * CMS attribute table of the Kalkan API, over BouncyCastle.
 */
public class AttributeTable extends org.bouncycastle.asn1.cms.AttributeTable {

    public AttributeTable(ASN1EncodableVector attributes) {
        super(attributes);
    }
}
