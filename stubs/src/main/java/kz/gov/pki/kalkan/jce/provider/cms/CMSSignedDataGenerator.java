// Stand-in for Kalkan's CMSSignedDataGenerator (no registry serves Kalkan): BouncyCastle's
// generator does the work.
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.cms.AttributeTable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Builds CMS SignedData; the signed attributes are signed exactly as given.
 */
public class CMSSignedDataGenerator extends CMSSignedGenerator {

    private final org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();

    /**
     * Adds a signer whose signature uses the given digest with the key's own algorithm.
     */
    public void addSigner(PrivateKey key, X509Certificate cert, String digestOID, AttributeTable signedAttributes,
            AttributeTable unsignedAttributes) throws Exception {
        String digest = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(digestOID));
        // SimpleAttributeTableGenerator signs the table as given and adds no content type, message
        // digest or signing time; Kalkan's addSigner, like older BouncyCastle, adds these.
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new SimpleAttributeTableGenerator(signedAttributes));
        if (unsignedAttributes != null) {
            builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(unsignedAttributes));
        }
        generator.addSignerInfoGenerator(builder.build(new JcaContentSignerBuilder(digest + "WITH" + key.getAlgorithm()).build(key), cert));
    }

    public void addCertificatesAndCRLs(CertStore certStore) throws Exception {
        generator.addCertificates(new JcaCertStore(certStore.getCertificates(null)));
    }

    /**
     * Signs the content; it is carried in the message only when encapsulate is true.
     */
    public CMSSignedData generate(CMSProcessableByteArray content, boolean encapsulate, String provider) throws Exception {
        // The provider argument is ignored here, while Kalkan's generator signs through the named
        // provider.
        return new CMSSignedData(generator.generate(content, encapsulate));
    }
}
