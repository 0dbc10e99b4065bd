// Stand-in for the provider utilities (no registry serves them): CAdES signing and time-stamping,
// done by BouncyCastle.
package kz.gov.pki.provider.utils;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

/**
 * CAdES helpers.
 */
public class CMSUtil {

    /**
     * CAdES-BES: signed with the entity's key under its certificate's signature algorithm, with the
     * signing-certificate-v2 attribute and the chain's certificates; the data is attached when asked.
     */
    public static CMSSignedData createCAdES(SigningEntity entity, byte[] data, boolean attach, Provider provider) throws Exception {
        X509Certificate cert = entity.getCertificateChain().get(0);
        byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        AttributeTable signed = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash)))));

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed))
                .build(new JcaContentSignerBuilder(cert.getSigAlgName()).setProvider(provider).build(entity.getKey()), cert));
        generator.addCertificates(new JcaCertStore(entity.getCertificateChain()));
        return new CMSSignedData(generator.generate(new CMSProcessableByteArray(data), attach));
    }

    /**
     * CAdES-T: each signature value is time-stamped by the TSA at the system property knca.tspURL
     * and the token added as the signature-time-stamp unsigned attribute. A TSA failure throws.
     */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity entity, TSAProfile profile, Provider provider) throws Exception {
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            ASN1EncodableVector unsigned = signer.getUnsignedAttributes() == null ? new ASN1EncodableVector()
                    : signer.getUnsignedAttributes().toASN1EncodableVector();
            TimeStampToken token = timeStamp(signer.getSignature(), profile, provider);
            unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(token.toCMSSignedData().toASN1Structure())));
            signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsigned)));
        }
        return new CMSSignedData(org.bouncycastle.cms.CMSSignedData.replaceSigners(cms, new SignerInformationStore(signers)));
    }

    private static TimeStampToken timeStamp(byte[] signature, TSAProfile profile, Provider provider) throws Exception {
        String hashOid = profile.getHashAlgorithm().getOid();
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setReqPolicy(new ASN1ObjectIdentifier(profile.getTsaPolicy().getPolicyId()));
        requestGenerator.setCertReq(true);
        TimeStampRequest request = requestGenerator.generate(new ASN1ObjectIdentifier(hashOid),
                MessageDigest.getInstance(hashOid, provider).digest(signature), BigInteger.valueOf(System.nanoTime()));

        // GET form: the DER request in base64 after a '/', as in OCSP's GET requests.
        String encoded = URLEncoder.encode(Base64.toBase64String(request.getEncoded()), StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("knca.tspURL") + "/" + encoded).openConnection();
        connection.setRequestMethod(profile.getRequestMethod().name());
        try (InputStream in = connection.getInputStream()) {
            TimeStampResponse response = new TimeStampResponse(in);
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new TSPException("TSA refused: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } finally {
            connection.disconnect();
        }
    }
}
