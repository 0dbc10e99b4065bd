/*
 * Creates CMS signatures from a PKCS#12 container through the NCALayerService provider and returns
 * JSON strings with code "200" or "500". Both public methods parse a JSON object whose args array
 * holds Base64 data and pass the data to signCMS. signCMS loads the key store, refuses certain
 * certificates and requests an OCSP response. It then builds the signer chain, creates a CAdES
 * signature and adds a timestamp. The key store and alias are instance fields rewritten on every
 * call, while the CA certificates are loaded once per instance and reused.
 */
package kz.zentetec.services;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPReq;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.PKIXUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.TSAPolicy;
import kz.zentetec.common.BundleLog;
import kz.zentetec.common.BundleProvider;
import kz.zentetec.model.StorageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CMS signing with attached data
 */
public class CmsWithDataService {

    /**
     * Reassigned on every signCMS call, so it always holds the container loaded most recently.
     */
    private KeyStore _keyStore = null;
    private String _alias = null;
    /**
     * Lazily built by ensureCaCertsMap and keyed by subject DN string, so an issuer's certificate
     * can be found from a certificate's issuer DN. _caCerts holds the same certificates as a list
     * for chain building.
     */
    private Map<String, X509Certificate> _caCertsMap = null;
    private List<X509Certificate> _caCerts = null;
    /**
     * Fixed when the object is constructed, from the knca.ocspresponderURL system property if set,
     * otherwise from a built-in default. Later changes to the property don't affect this instance.
     */
    private String OCSP_URL = System.getProperty("knca.ocspresponderURL") == null ? "http://ocsp.pki.gov.kz"
            : System.getProperty("knca.ocspresponderURL");

    /**
     * Batch sign CMS data
     */
    public String CmsBatchSign(String jsonData, StorageInfo storageInfo) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray args = jsonObject.getJSONArray("args");

            JSONObject jsonResponseObject = new JSONObject();
            JSONArray jsonResultArray = new JSONArray();

            // Each element is turned into text with toString and decoded as Base64. Results are
            // added in input order.
            for (Object o : args) {
                try {
                    CMSSignedData cmsdata = signCMS(o.toString(), storageInfo);
                    if (cmsdata == null) {
                        throw new Exception("CMS data is null");
                    }
                    byte[] encodedResult = cmsdata.getEncoded();
                    String encodedData = new String(Base64.getEncoder().encode(encodedResult));
                    jsonResultArray.put(encodedData);
                } catch (Exception e) {
                    JSONObject result = new JSONObject();
                    result.put("code", "500");
                    result.put("message", "action canceled: " + e.getMessage());
                    return result.toString();
                }
            }

            jsonResponseObject.put("code", "200");
            jsonResponseObject.put("responseObject", jsonResultArray);
            return jsonResponseObject.toString();
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("code", "500");
            result.put("message", e.getMessage());
            return result.toString();
        }
    }

    /**
     * Try to sign CMS data
     */
    public String trySignCMS(String jsonString, StorageInfo storageInfo) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("args");

            // Only the first element is signed and any further elements are ignored. An empty
            // array makes getString throw, which gives a 500 response.
            String dataToSign = jsonArray.getString(0);
            CMSSignedData cmsSignedData = signCMS(dataToSign, storageInfo);
            if (cmsSignedData == null) {
                throw new Exception("Failed to create CMS signature");
            }
            byte[] encodedResult = cmsSignedData.getEncoded();
            String encodedData = new String(Base64.getEncoder().encode(encodedResult));

            JSONObject result = new JSONObject();
            result.put("code", "200");
            result.put("responseObject", encodedData);
            return result.toString();
        } catch (Exception e) {
            BundleLog.LOG.error("Error signing CMS", e);
            JSONObject result = new JSONObject();
            result.put("code", "500");
            result.put("message", e.getMessage());
            return result.toString();
        }
    }

    /**
     * Build a CMSSignedData message
     */
    private CMSSignedData signCMS(String b64data, StorageInfo storageInfo) throws Exception {
        // Uses the basic Base64 decoder, which throws IllegalArgumentException for URL-safe or
        // line-wrapped input. This happens outside the try, so the error reaches the caller
        // without being logged here.
        byte[] filebytes = Base64.getDecoder().decode(b64data);

        try (InputStream inputStream = new FileInputStream(storageInfo.getContainer())) {
            // Throws IllegalStateException while NCALayerService is absent, which ends in the
            // catch below.
            String providerName = BundleProvider.KALKAN.getProvider().getName();
            _keyStore = KeyStore.getInstance("PKCS12", providerName);

            _keyStore.load(inputStream, storageInfo.getPassword().toCharArray());

            // Leaves _alias at the last alias in enumeration order, so a container with several
            // entries is signed with that last one.
            Enumeration<String> als = _keyStore.aliases();
            while (als.hasMoreElements()) {
                _alias = als.nextElement();
            }

            X509Certificate cert = (X509Certificate) _keyStore.getCertificate(_alias);

            // getCertificate returns null when the alias has no certificate.
            if (cert == null) {
                throw new Exception("Неверный пароль или сертификат не найден");
            }

            List<String> keyusage = cert.getExtendedKeyUsage();

            // getExtendedKeyUsage returns null when the extension is absent, and such a
            // certificate passes. Only a list that contains this identifier is refused.
            if (keyusage != null && keyusage.contains("1.3.6.1.5.5.7.3.2")) {
                throw new Exception("Необходимо использовать ключ для подписи!");
            }

            ensureCaCertsMap();

            // Failures inside getOcspTicket return null rather than throwing, so signing continues
            // either way.
            getOcspTicket(cert);

            SigningEntity signingEntity = getSigningEntity(_keyStore, _alias, storageInfo.getPassword().toCharArray());

            CMSSignedData cmsSignedData = CMSUtil.createCAdES(
                    signingEntity,
                    filebytes,
                    true,
                    BundleProvider.KALKAN.getProvider());

            // Add timestamp
            TSAProfile tsaProfile = new TSAProfile();
            tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_SHA256);
            tsaProfile.setRequestMethod(KNCAServiceRequestMethod.GET);
            tsaProfile.setTsaPolicy(TSAPolicy.TSA_RSA);

            // applyCAdEST returns a new object, and reassigning makes the timestamped version the
            // result.
            cmsSignedData = CMSUtil.applyCAdEST(
                    cmsSignedData,
                    signingEntity,
                    tsaProfile,
                    BundleProvider.KALKAN.getProvider());

            return cmsSignedData;

        } catch (Exception e) {
            BundleLog.LOG.error("Error signing CMS", e);
            throw new Exception(e.getMessage());
        }
    }

    private void ensureCaCertsMap() throws Exception {
        // Built only on first use, after which the same map and list are reused for the life of
        // the instance.
        if (_caCertsMap == null) {
            _caCerts = KeyStoreUtil.getDefaultCACerts();
            _caCertsMap = new HashMap<>();

            for (X509Certificate x509Certificate : _caCerts) {
                // If two CA certificates share a subject DN, the one later in the list replaces
                // the earlier one.
                _caCertsMap.put(x509Certificate.getSubjectX500Principal().getName(), x509Certificate);
            }
        }
    }

    private byte[] getOcspTicket(X509Certificate certificate) {
        try {
            // Both sides use getName(), so the issuer DN must produce exactly the same string as
            // the CA's subject DN.
            X509Certificate caCert = _caCertsMap.get(certificate.getIssuerX500Principal().getName());

            if (caCert == null) {
                BundleLog.LOG.debug("CA certificate not found for issuer: " + certificate.getIssuerX500Principal().getName());
                return null;
            }

            // Builds a request for this serial number under the issuer's certificate, using
            // SHA-256 for the certificate identifier.
            byte[] ocspReq = getOcspPackage(certificate.getSerialNumber(), caCert, CertificateID.HASH_SHA256);
            String b64Req = new String(Base64.getEncoder().encode(ocspReq));
            String getUrl = OCSP_URL + "/" + b64Req;

            HttpURLConnection con;
            if (getUrl.length() <= 2) {
                URL url = new URL(getUrl);
                con = (HttpURLConnection) url.openConnection();
            } else {
                // The request bytes are posted to OCSP_URL itself as the body, with the
                // application/ocsp-request content type.
                URL url = new URL(OCSP_URL);
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/ocsp-request");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(ocspReq);
                }
            }

            // getInputStream throws on an HTTP error status, which leads to the catch and a null
            // result.
            try (InputStream inputStream = con.getInputStream()) {
                OCSPResp response = new OCSPResp(inputStream);

                byte[] ocspTicketArray = response.getEncoded();

                con.disconnect();

                return ocspTicketArray;
            }
        } catch (Exception e) {
            BundleLog.LOG.error("Error getting OCSP ticket", e);
            return null;
        }
    }

    private byte[] getOcspPackage(BigInteger serialNr, Certificate cacert, String hashAlg) throws Exception {
        OCSPReqGenerator gen = new OCSPReqGenerator();
        // CertificateID needs the provider's name, so this step also throws once NCALayerService
        // has gone.
        CertificateID certId = new CertificateID(hashAlg, (X509Certificate) cacert, serialNr,
                BundleProvider.KALKAN.getProvider().getName());
        gen.addRequest(certId);

        OCSPReq req = gen.generate();
        return req.getEncoded();
    }

    /**
     * Returns the library's SigningEntity, not kz.zentetec.model.SigningEntity.
     */
    private SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password) throws Exception {
        // The store password also opens the key. If the alias has no key entry, getKey returns
        // null and that null goes into the SigningEntity.
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

        List<X509Certificate> certChain = new ArrayList<>();
        // Starts with the signer certificate alone, so a failed chain build still leaves a
        // one-element chain.
        certChain.add(cert);

        // Try to build full certificate chain
        try {
            ensureCaCertsMap();
            PKIXUtil pkixUtil = new PKIXUtil(cert, _caCerts);
            // Expired certificates are accepted. Any other validation failure is caught below, and
            // the one-element chain is kept.
            pkixUtil.allowExpired();
            pkixUtil.validate();
            // On success, replaces the list with the chain that PKIXUtil built.
            certChain = pkixUtil.getCertificateChain();
        } catch (Exception e) {
            BundleLog.LOG.debug("Could not build full certificate chain, using single certificate: " + e.getMessage());
        }

        return new SigningEntity(key, certChain);
    }
}
