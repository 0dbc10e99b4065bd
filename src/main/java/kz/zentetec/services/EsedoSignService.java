/*
 * Signs Base64-encoded data from a JSON request with the key in a PKCS12 container and returns a
 * JSON reply that carries a Base64 CMS signature. process loads the default CA certificates into a
 * map keyed by subject name and opens the key store. It then fetches an OCSP response for the
 * signer certificate before signing. getOcspTicket reads the CA map and signCMS reads the key
 * store and alias from fields, so process must set them first, and signCMS clears the key store
 * when it finishes. The signature carries custom signed attributes: a data hash, the signing time,
 * file names, the OCSP response, the signer DN, a content type and a description.
 */
package kz.zentetec.services;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.ASN1EncodableVector;
import kz.gov.pki.kalkan.asn1.DERGeneralizedTime;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERPrintableString;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.DERUTF8String;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedGenerator;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPReq;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.zentetec.common.BundleLog;
import kz.zentetec.common.BundleProvider;
import kz.zentetec.model.EsedoConsts;
import kz.zentetec.model.ResponseJson;
import kz.zentetec.model.ResultWrapper;
import kz.zentetec.model.StorageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class EsedoSignService {

    /**
     * The responder address comes from the knca.ocspresponderURL system property when it is set,
     * otherwise from the built-in default; it is read once for each instance.
     */
    final String OCSP_URL = System.getProperty("knca.ocspresponderURL") == null ? "http://ocsp.pki.gov.kz"
            : System.getProperty("knca.ocspresponderURL");

    /**
     * Set by process and read by signCMS; signCMS sets it back to null in its finally block, so
     * each signing needs process to load the store again.
     */
    KeyStore _keyStore = null;
    String _alias = null;

    /**
     * Maps each default CA certificate's subject DN string to the certificate, so getOcspTicket
     * can find the issuer by the signer's issuer DN; it is rebuilt on each process call.
     */
    Map<String, X509Certificate> _caCertsMap;

    /**
     * Expects args[0] to be the Base64 data and args[1] the file-name string, and returns a JSON
     * string with code, message, responseObject and the request's uuid echoed back. Failures
     * caught here, including JSON and key store errors, are reported as code 500 with the
     * exception text.
     */
    public String process(String jsonString, StorageInfo storageInfo) throws Exception {
        String resultObjectStr = null;
        ResponseJson<String> responseForJS = new ResponseJson<>("500");
        ResultWrapper result;
        String uuid = "";

        try {
            responseForJS.setResponseObject(null);
            responseForJS.setCode("500");
            JSONObject jsonObject = new JSONObject(jsonString);
            // optString leaves uuid empty when the key is absent; it is read right after parsing,
            // so error replies for anything that fails later still echo it.
            uuid = jsonObject.optString("uuid");

            JSONArray args = jsonObject.getJSONArray("args");
            String dataToSign = args.get(0).toString();
            String signFileNames = args.get(1).toString();

            List<X509Certificate> caCerts = KeyStoreUtil.getDefaultCACerts();
            _caCertsMap = new HashMap<>();
            for (X509Certificate x509Certificate : caCerts) {
                _caCertsMap.put(x509Certificate.getSubjectX500Principal().getName(), x509Certificate);
            }
            _keyStore = KeyStore.getInstance("PKCS12", BundleProvider.KALKAN.getProvider().getName());
            try (InputStream inputStream = new FileInputStream(storageInfo.getContainer())) {
                _keyStore.load(inputStream, storageInfo.getPassword().toCharArray());
            }
            // The loop keeps the last alias enumerated, so a container with several entries is
            // signed with whichever entry comes last.
            Enumeration<String> als = _keyStore.aliases();
            while (als.hasMoreElements()) {
                _alias = als.nextElement();
            }
            X509Certificate cert = (X509Certificate) _keyStore.getCertificate(_alias);
            // May be null when the OCSP lookup fails; signing still goes ahead and then leaves out
            // the OCSP attribute.
            byte[] ocspResponse = getOcspTicket(cert);
            try {
                // signCMS catches its own errors and returns null, so a null result stands for any
                // signing failure and is reported with the fixed key-usage message. This failure
                // can come from an unsupported algorithm or from a client-authentication key. The
                // inner catch sees errors raised outside signCMS, such as Base64 decoding of the
                // data.
                result = signCMS(
                        Base64.decode(dataToSign),
                        storageInfo.getPassword(),
                        signFileNames,
                        ocspResponse);
                if (result != null) {
                    responseForJS.setCode("200");
                    responseForJS.setMessage(result.getMsg());
                    responseForJS.setResponseObject(result.getResult());
                    // JSONObject.wrap turns the response bean into a JSON object through its
                    // getters, and the uuid is then added beside those fields.
                    JSONObject resultObject = (JSONObject) JSONObject.wrap(responseForJS);
                    resultObjectStr = resultObject.put("uuid", uuid).toString();
                } else {
                    responseForJS.setCode("500");
                    responseForJS.setMessage("Необходимо использовать ключ для подписи!");
                    JSONObject resultObject = (JSONObject) JSONObject.wrap(responseForJS);
                    resultObjectStr = resultObject.put("uuid", uuid).toString();
                }
            } catch (Exception ex) {
                responseForJS.setCode("500");
                responseForJS.setMessage(ex.toString());
                JSONObject resultObject = (JSONObject) JSONObject.wrap(responseForJS);
                resultObjectStr = resultObject.put("uuid", uuid).toString();
            }
        } catch (Exception e) {
            responseForJS.setCode("500");
            responseForJS.setMessage(e.toString());
            JSONObject resultObject = (JSONObject) JSONObject.wrap(responseForJS);
            resultObjectStr = resultObject.put("uuid", uuid).toString();
        }

        return resultObjectStr;
    }

    /**
     * Builds the signed attribute table, picks the CMS digest from the certificate's signature
     * algorithm OID and produces a signature encoded in Base64. Any exception is logged and turns
     * into a null return.
     */
    private ResultWrapper signCMS(byte[] data, String password, String signFileNames, byte[] ocspResponse) {
        ResultWrapper rw = null;

        try {

            PrivateKey privateKey = (PrivateKey) _keyStore.getKey(_alias, password.toCharArray());
            X509Certificate x509Certificate = (X509Certificate) _keyStore.getCertificate(_alias);
            String providerName = BundleProvider.KALKAN.getProvider().getName();

            MessageDigest messageDigest;
            // The hash in the custom hash attribute uses the 512-bit GOST 34.11-2015 digest only
            // for certificates with the matching GOST 2015 signature algorithm; every other
            // certificate, RSA ones included, gets GOST3411.
            if (x509Certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId()))
                messageDigest = MessageDigest.getInstance("GOST3411-2015-512",providerName);
            else
                messageDigest=MessageDigest.getInstance("GOST3411",providerName);
            messageDigest.reset();

                List<String> keyusage = x509Certificate.getExtendedKeyUsage();
                // client authentication keys must not be used for signing
                if (keyusage != null && keyusage.contains("1.3.6.1.5.5.7.3.2")) {
                    throw new Exception("Необходимо использовать ключ для подписи!");
                }
                ASN1EncodableVector attr = new ASN1EncodableVector();


               // The digest covers the raw decoded data and is independent of the digest chosen
               // below for the signer.
               byte[] hash = messageDigest.digest(data);
                attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGN_HASH),
                        new DERSet(new DEROctetString(hash))));

                Date currentdate = new Date();
                attr.add(
                        new Attribute(
                                new DERObjectIdentifier(EsedoConsts.OID_SIGN_DATE),
                                new DERSet(new DERGeneralizedTime(currentdate))
                        )
                );

                // Omitted when null; the names are stored as one UTF-8 string, exactly as
                // received.
                if (signFileNames != null) {
                    attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGNED_FILE_NAMES),
                            new DERSet(new DERUTF8String(signFileNames))));
                }

                // Present only when the OCSP fetch succeeded; the bytes are the full encoded OCSP
                // response.
                if(ocspResponse != null){
                    attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_OCSP_RESPONSE),
                            new DERSet(new DEROctetString(ocspResponse))));
                }

                // DN
                attr.add(
                        new Attribute(
                                new DERObjectIdentifier(EsedoConsts.OID_DN_NAME),
                                new DERSet(new X509Name(x509Certificate.getSubjectX500Principal().getName()))
                        )
                );



                // id-content-type
                attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_CONTENT_TYPE),
                        new DERSet(new DERObjectIdentifier(EsedoConsts.OID_SIGNED_CONTENT_TYPE))));


                // description is stored with a trailing zero byte
                String descStr = "ESEDO";
                // For example, ESEDO has length 5, so the array has 6 bytes and descr[5] keeps its
                // default value of 0.
                byte[] descr= new byte[descStr.length()+1];
                System.arraycopy(descStr.getBytes(),0,descr,0,descStr.length());
                attr.add(new Attribute(new DERObjectIdentifier(EsedoConsts.OID_SIGNING_DESCRIPTION),
                        new DERSet(new DERPrintableString(descr))));

                AttributeTable attributeTable = new AttributeTable(attr);

                // Only the signer certificate goes into the store, so the CMS output carries no
                // issuer certificates.
                CertStore chainStore = CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters(Arrays.asList(
                                new X509Certificate[]{x509Certificate})), providerName);

                CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

                // Each supported OID maps to one CMS digest constant; any other algorithm throws,
                // and the catch below turns that into a null result.
                String sigAlgOID = x509Certificate.getSigAlgOID();
                if(sigAlgOID.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
                    generator.addSigner(privateKey, x509Certificate, CMSSignedGenerator.DIGEST_SHA1,
                            attributeTable, null);
                }
                else if(sigAlgOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
                    generator.addSigner(privateKey, x509Certificate, CMSSignedGenerator.DIGEST_SHA256,
                            attributeTable, null);
                }
                else if(sigAlgOID.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
                    generator.addSigner(privateKey, x509Certificate, CMSSignedGenerator.DIGEST_GOST34311_95,
                            attributeTable, null);
                }
                else if(sigAlgOID.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
                    generator.addSigner(privateKey, x509Certificate, CMSSignedGenerator.DIGEST_GOST3411_GT,
                            attributeTable, null);
                }
                else if(sigAlgOID.equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
                    generator.addSigner(privateKey, x509Certificate, CMSSignedGenerator.DIGEST_GOST3411_2015_512,
                            attributeTable, null);
                }
                else {
                    throw new Exception("Unsupported signature algorithm: " + sigAlgOID);
                }

                generator.addCertificatesAndCRLs(chainStore);
                CMSProcessableByteArray content = new CMSProcessableByteArray(data);
                // The false flag asks for a detached signature, so the encoded CMS holds the
                // signer info and certificate but not the data, and a verifier needs the original
                // bytes.
                CMSSignedData signedData = generator.generate(content, false, providerName);
                byte[] signedDataEncoded = signedData.getEncoded();

                    rw = new ResultWrapper();
                    rw.setResult(new String(Base64.encode(signedDataEncoded)));

            } catch (Exception e) {
                   BundleLog.LOG.error("Error signing CMS", e);
                   rw = null;
            } finally {
                // Runs on success and on failure alike, so the loaded key store is no longer held
                // by the instance after signing.
                _keyStore = null;
            }
        return rw;
    }

    /**
     * Resolves the issuer through _caCertsMap and sends an OCSP request for the certificate's
     * serial number. It returns the DER-encoded response, or null after logging if any step
     * throws.
     */
    private byte[] getOcspTicket(X509Certificate certificate) {

    
        byte[] ocspTicketArray = null;

        try{

            X509Certificate caCert = _caCertsMap.get(certificate.getIssuerX500Principal().getName());
            byte[] ocspReq = getOcspPackage(certificate.getSerialNumber(), caCert, CertificateID.HASH_SHA256);
            String b64Req = new String(Base64.encode(ocspReq));
            String getUrl = OCSP_URL +"/"+ b64Req;
            URL url;
            HttpURLConnection con;
            OCSPResp response;
            if (getUrl.length() <= 2) {
                url = new URL(getUrl);
                con = (HttpURLConnection)url.openConnection();
            } else {
                // The request is sent as a POST of the raw DER bytes, with the
                // application/ocsp-request content type, to the responder's base address.
                url = new URL(OCSP_URL);
                con = (HttpURLConnection)url.openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/ocsp-request");
                try(OutputStream os = con.getOutputStream()){
                    os.write(ocspReq);
                }
            }

            try(InputStream inputStream = con.getInputStream()){
                 // Parsing into OCSPResp checks that the reply is a well-formed OCSP response
                 // structure before it is encoded again.
                 response = new OCSPResp(inputStream);
                 ocspTicketArray = response.getEncoded();
            }
            con.disconnect();

        } catch (Exception e) {
            BundleLog.LOG.error("Error getting OCSP ticket", e);
            ocspTicketArray = null;
        }

        return ocspTicketArray;
    }

    /**
     * Builds an unsigned OCSP request holding one CertificateID, whose issuer name and key hashes
     * are computed with hashAlg; getOcspTicket passes SHA-256.
     */
    private byte[] getOcspPackage(BigInteger serialNr, Certificate cacert, String hashAlg) throws Exception{
        OCSPReqGenerator gen = new OCSPReqGenerator();
        CertificateID certId = new CertificateID(
                hashAlg,
                (X509Certificate) cacert,
                serialNr,
                BundleProvider.KALKAN.getProvider().getName()
        );
        gen.addRequest(certId);
        OCSPReq req = gen.generate();
        return req.getEncoded();
    }


}
