/*
 * Runs the bundle end to end. PkiServer on a free local port serves the /tsp and /ocsp URLs. A
 * temporary CA issues a signing certificate and a clientAuth certificate, both stored as PKCS#12
 * files. NCALayerHost loads the built bundle jar. Each test sends a JSON request through call,
 * which polls the JavaFX windows from another thread until the certificate dialog shows, fills it,
 * presses OK and then waits for the JSON answer. start must finish before any test runs. The tests
 * share one host, and startAndStop builds its own.
 */
package kz.zentetec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import kz.gov.pki.osgi.layer.api.ModuleService;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.sun.net.httpserver.HttpServer;

import standin.NCALayerHost;
import standin.PkiServer;

/**
 * Start, stop and each method of the bundle, through the NCALayer stand-in, the built bundle jar
 * and the PKI stand-in; each request's certificate dialog is answered as a user would.
 */
class SignBundleIT {

    /**
     * Symbolic name of the bundle and the module value of every request; startAndStop filters
     * ModuleService registrations by it.
     */
    private static final String MODULE = "kz.zentetec.SignBundle";
    /**
     * Protects both PKCS#12 files and their key entries; errorAnswers passes a different one to
     * get a failure.
     */
    private static final String PASSWORD = "secret";

    private static HttpServer pki;
    private static NCALayerHost host;
    private static X509Certificate caCert;
    private static X509Certificate signerCert;
    private static String signer;
    /**
     * Path of a container whose certificate has only the clientAuth extended key usage; the bundle
     * refuses it for signing.
     */
    private static String clientAuth;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the next line.
        pki = PkiServer.start(0);
        String pkiAddress = "http://127.0.0.1:" + pki.getAddress().getPort();
        // The host is created only at the end of start, after every knca property is set.
        System.setProperty("knca.tspURL", pkiAddress + "/tsp");
        System.setProperty("knca.ocspresponderURL", pkiAddress + "/ocsp");

        File dir = Files.createTempDirectory("sign").toFile();
        KeyPair caKeys = keys();
        // Self-signed: subject equals issuer and it signs with its own key, so certificate marks
        // it as a CA.
        caCert = certificate("CN=Test CA", "CN=Test CA", caKeys, caKeys, null);
        File caFile = new File(dir, "ca.pem");
        try (JcaPEMWriter writer = new JcaPEMWriter(Files.newBufferedWriter(caFile.toPath()))) {
            writer.writeObject(caCert);
        }
        // Path of the PEM file holding the CA certificate.
        System.setProperty("knca.cacerts", caFile.getPath());

        KeyPair signerKeys = keys();
        signerCert = certificate("CN=Signer,O=ZenteTec", "CN=Test CA", signerKeys, caKeys, null);
        // container puts the CA certificate after the signer's in the chain, which is why signCMS
        // expects two certificates in the CMS.
        signer = container(dir, "signer.p12", signerKeys, signerCert);
        KeyPair clientKeys = keys();
        clientAuth = container(dir, "client.p12", clientKeys,
                certificate("CN=Client", "CN=Test CA", clientKeys, caKeys, KeyPurposeId.id_kp_clientAuth));

        host = new NCALayerHost(System.getProperty("bundle.jar"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        pki.stop(0);
    }

    @Test
    void startAndStop() throws Exception {
        // A host of its own, because this test unregisters the provider and stops the bundle,
        // which would break the shared host.
        NCALayerHost own = new NCALayerHost(System.getProperty("bundle.jar"));
        BundleContext context = own.getFramework().getBundleContext();
        String filter = "(module=" + MODULE + ")";
        // Exactly one ModuleService whose module property matches, for example the filter
        // (module=kz.zentetec.SignBundle).
        assertEquals(1, context.getServiceReferences(ModuleService.class, filter).size());

        // Without the provider registration the request ends in an error message, yet the dialog
        // still appears, since call asserts that it was answered.
        own.getProviderRegistration().unregister();
        JSONObject answer = new JSONObject(call(own, request("signCMS", "SGVsbG8="), signer, PASSWORD));
        assertEquals("NCALayerService not available", answer.getString("message"));

        Bundle module = null;
        for (Bundle bundle : context.getBundles()) {
            if (MODULE.equals(bundle.getSymbolicName())) {
                module = bundle;
            }
        }
        // If no bundle has the name, module stays null and the test fails here with
        // NullPointerException.
        module.stop();
        // Stopping must remove the ModuleService, and starting must register it again exactly
        // once.
        assertTrue(context.getServiceReferences(ModuleService.class, filter).isEmpty());
        module.start();
        assertEquals(1, context.getServiceReferences(ModuleService.class, filter).size());
        own.stop();
    }

    @Test
    void signCMS() throws Exception {
        // The content goes as base64, and the test checks below that it comes back as the bytes of
        // Hello.
        JSONObject answer = new JSONObject(call(host, request("signCMS", "SGVsbG8="), signer, PASSWORD));
        assertEquals("200", answer.getString("code"));

        // responseObject is the base64 DER of a CMS that carries the content inside it.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(answer.getString("responseObject")));
        assertArrayEquals("Hello".getBytes(), (byte[]) cms.getSignedContent().getContent());
        // getMatches(null) returns every certificate; two means the signer and the CA from the
        // container's chain.
        assertEquals(2, cms.getCertificates().getMatches(null).size(), "signer's chain with its CA");
        SignerInformation info = cms.getSignerInfos().getSigners().iterator().next();
        // Checks the signer info against the signer certificate's public key.
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)));

        // The timestamp token sits in the unsigned attributes under id_aa_signatureTimeStampToken,
        // and its first value is itself a CMS SignedData.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(info.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)
                .toASN1Primitive().getEncoded()));
        // The token must cover the SHA-256 of this exact signature value, so the timestamp was
        // requested after signing.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(info.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void batchSignCMS() throws Exception {
        // Two contents, Hello and World, give an array of two CMS in the same order.
        JSONObject answer = new JSONObject(call(host, request("batchSignCMS", "SGVsbG8=", "V29ybGQ="), signer, PASSWORD));
        assertEquals("200", answer.getString("code"));
        JSONArray signed = answer.getJSONArray("responseObject");
        assertEquals(2, signed.length());
        for (int i = 0; i < 2; i++) {
            CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(signed.getString(i)));
            assertArrayEquals((i == 0 ? "Hello" : "World").getBytes(), (byte[]) cms.getSignedContent().getContent());
        }

        // One entry that is not base64 fails the whole batch: code 500, a message that starts with
        // action canceled, and no partial results.
        answer = new JSONObject(call(host, request("batchSignCMS", "SGVsbG8=", "not base64!"), signer, PASSWORD));
        assertEquals("500", answer.getString("code"));
        assertTrue(answer.getString("message").startsWith("action canceled: "));
        // opt gives null only when the key is missing, so the answer has no responseObject key at
        // all.
        assertNull(answer.opt("responseObject"));
    }

    @Test
    void signEsedo() throws Exception {
        // The second argument is a string of file names; uuid is an extra request key that must
        // come back unchanged.
        JSONObject request = new JSONObject(request("signEsedo", "SGVsbG8=", "a.txt<>b.txt")).put("uuid", "u-1");
        JSONObject answer = new JSONObject(call(host, request.toString(), signer, PASSWORD));
        assertEquals("200", answer.getString("code"));
        assertEquals("u-1", answer.getString("uuid"));

        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(answer.getString("responseObject")));
        // A null signed content means the signature is detached.
        assertNull(cms.getSignedContent(), "detached");
        SignerInformation info = cms.getSignerInfos().getSigners().iterator().next();
        AttributeTable attributes = info.getSignedAttributes();
        // value reads the first value of the attribute with each OID. The attributes hold the file
        // names, the signer's subject, an OCSP response and a fixed ESEDO string ending in a NUL
        // character.
        assertEquals("a.txt<>b.txt", value(attributes, "1.2.840.113549.1.9.77").toString());
        // Both sides go through X500Name, so each is printed by BouncyCastle's formatting.
        assertEquals(new X500Name(signerCert.getSubjectX500Principal().getName()).toString(),
                X500Name.getInstance(value(attributes, "1.3.6.1.4.1.6801.2.8")).toString());
        byte[] ocsp = ((ASN1OctetString) value(attributes, "1.3.6.1.5.5.7.48.1.1")).getOctets();
        // The embedded OCSP response must have SUCCESSFUL status.
        assertEquals(OCSPResp.SUCCESSFUL, new OCSPResp(ocsp).getStatus());
        assertEquals("ESEDO\0", ((ASN1String) value(attributes, "1.2.840.113549.1.9.13")).getString());

        // Verifies the signature directly over the DER of the signed attributes with the signer's
        // RSA key, because the detached message carries no content.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(signerCert);
        signature.update(info.getEncodedSignedAttributes());
        assertTrue(signature.verify(info.getSignature()));
    }

    @Test
    void errorAnswers() throws Exception {
        String signCMS = request("signCMS", "SGVsbG8=");
        // An empty container path typed into the dialog gives this message.
        assertEquals("Certificate container was not provided",
                new JSONObject(call(host, signCMS, "", PASSWORD)).getString("message"));
        // For a wrong password only code 500 is checked, not the message.
        assertEquals("500", new JSONObject(call(host, signCMS, signer, "wrong")).getString("code"));
        // An unknown method is named in brackets in the message; the dialog still appears, as call
        // requires.
        assertEquals("method not found [signXML]",
                new JSONObject(call(host, request("signXML", "SGVsbG8="), signer, PASSWORD)).getString("message"));
        // The clientAuth-only certificate is refused with this exact Cyrillic message.
        assertEquals("Необходимо использовать ключ для подписи!",
                new JSONObject(call(host, signCMS, clientAuth, PASSWORD)).getString("message"));
    }

    /**
     * For example, request("signCMS", "SGVsbG8=") gives
     * {"module":"kz.zentetec.SignBundle","method":"signCMS","args":["SGVsbG8="]}, key order aside.
     */
    private static String request(String method, String... args) {
        return new JSONObject().put("module", MODULE).put("method", method).put("args", new JSONArray(args)).toString();
    }

    /**
     * Throws NullPointerException when the attribute is absent, which fails the calling test.
     */
    private static Object value(AttributeTable attributes, String oid) {
        return attributes.get(new ASN1ObjectIdentifier(oid)).getAttrValues().getObjectAt(0);
    }

    /**
     * Sends the request through the host and answers its certificate dialog with the container
     * and password, pressing OK.
     */
    private static String call(NCALayerHost target, String request, String container, String password) throws Exception {
        // process runs on a pool thread because it blocks until the dialog is answered; checked
        // exceptions are wrapped so supplyAsync accepts the lambda.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return target.process(request);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        boolean answered = false;
        // Up to 300 tries 100 ms apart, about 30 seconds, for the dialog to appear.
        for (int i = 0; i < 300 && !answered; i++) {
            Thread.sleep(100);
            // A new FutureTask on each try, since a FutureTask runs only once; get waits until the
            // FX thread has run it.
            FutureTask<Boolean> fill = new FutureTask<>(() -> fillDialog(container, password));
            try {
                Platform.runLater(fill);
                answered = fill.get();
            } catch (IllegalStateException toolkitNotStarted) {
                // The module starts JavaFX with its first request.
            }
        }
        // Fails if no dialog showed in time; otherwise waits up to 60 more seconds for the answer,
        // and an exception from process arrives wrapped in ExecutionException.
        assertTrue(answered, "certificate dialog shown");
        return answer.get(60, TimeUnit.SECONDS);
    }

    private static boolean fillDialog(String container, String password) {
        // Looks for the showing window whose scene holds a TextField with the id container, as
        // CertificateChooser sets it.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().lookup("#container") instanceof TextField path) {
                path.setText(container);
                ((TextField) window.getScene().lookup("#password")).setText(password);
                ((Button) ((DialogPane) window.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                return true;
            }
        }
        // False makes call try again after the next pause.
        return false;
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every key pair is 2048-bit RSA.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, String issuer, KeyPair subjectKeys, KeyPair issuerKeys,
            KeyPurposeId purpose) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. The certificate is valid from one day
        // before now to one day after, since 86_400_000 ms is 24 hours.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name(subject), subjectKeys.getPublic());
        // A critical basicConstraints that marks a CA only when the certificate is self-issued, as
        // with CN=Test CA issuing itself.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(subject.equals(issuer)));
        if (purpose != null) {
            // Added only when a purpose is given, so the signer certificate has no extended key
            // usage and the client certificate has only clientAuth.
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    private static String container(File dir, String name, KeyPair keys, X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store.
        store.load(null, null);
        // A single entry under the alias key. Key and file share PASSWORD, and the chain lists the
        // certificate before the CA.
        store.setKeyEntry("key", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert, caCert });
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        // The path that call types into the dialog.
        return file.getPath();
    }
}
