// Stand-in for the national PKI services (the TSA and the OCSP responder, which can't be reached
// here): one small HTTP server on 127.0.0.1 whose answers BouncyCastle makes and signs.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * TSA at /tsp (RFC 3161, POST body or GET with the base64 request after a '/') and OCSP responder
 * at /ocsp (POST body; every certificate asked about is good). Keys and certificates are made at
 * start.
 */
public class PkiServer {

    /**
     * Policy of the tokens whose request names none.
     */
    private static final ASN1ObjectIdentifier DEFAULT_POLICY = new ASN1ObjectIdentifier("1.2.398.3.3.2.6.2");

    /**
     * Work done on one request's DER bytes, giving the answer's DER bytes.
     */
    private interface Responder {
        byte[] answer(byte[] request) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]));
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("PKI stand-in: TSA " + address + "/tsp, OCSP " + address + "/ocsp");
    }

    /**
     * Starts the server on 127.0.0.1 at the port (0 for any free one).
     */
    public static HttpServer start(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair tsaKeys = generator.generateKeyPair();
        KeyPair ocspKeys = generator.generateKeyPair();
        X509Certificate tsaCert = certificate("CN=TSA stand-in", tsaKeys, KeyPurposeId.id_kp_timeStamping);
        X509Certificate ocspCert = certificate("CN=OCSP stand-in", ocspKeys, KeyPurposeId.id_kp_OCSPSigning);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        AlgorithmIdentifier sha1 = RespID.HASH_SHA1;

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
                digests.get(sha1), DEFAULT_POLICY);
        tokens.addCertificates(new JcaCertStore(List.of(tsaCert)));
        TimeStampResponseGenerator tsa = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        ContentSigner ocspSigner = new JcaContentSignerBuilder("SHA256withRSA").build(ocspKeys.getPrivate());
        X509CertificateHolder[] ocspChain = { new X509CertificateHolder(ocspCert.getEncoded()) };
        AtomicLong serial = new AtomicLong();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tsp", exchange -> respond(exchange, "application/timestamp-reply",
                request -> tsa.generate(new TimeStampRequest(request), BigInteger.valueOf(serial.incrementAndGet()), new Date())
                        .getEncoded()));
        server.createContext("/ocsp", exchange -> respond(exchange, "application/ocsp-response", request -> {
            BasicOCSPRespBuilder response = new JcaBasicOCSPRespBuilder(ocspKeys.getPublic(), digests.get(sha1));
            for (Req one : new OCSPReq(request).getRequestList()) {
                // Each certificate is answered as good without any lookup, unlike a real OCSP
                // responder, which answers revoked for a certificate it has revoked and can answer
                // unknown for one it does not know.
                response.addResponse(one.getCertID(), CertificateStatus.GOOD);
            }
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, response.build(ocspSigner, ocspChain, new Date()))
                    .getEncoded();
        }));
        server.start();
        return server;
    }

    /**
     * Reads the request (GET: base64 after the context's path and a '/'; else the body) and sends
     * the answer, or 400 when it can't be read.
     */
    private static void respond(HttpExchange exchange, String contentType, Responder responder) throws IOException {
        byte[] answer;
        try (InputStream body = exchange.getRequestBody()) {
            byte[] request = "GET".equals(exchange.getRequestMethod())
                    ? Base64.getDecoder().decode(exchange.getRequestURI().getPath()
                            .substring(exchange.getHttpContext().getPath().length() + 1))
                    : body.readAllBytes();
            answer = responder.answer(request);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static X509Certificate certificate(String name, KeyPair keys, KeyPurposeId purpose) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name(name);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new Date(now - 3_600_000L), new Date(now + 3_650L * 86_400_000L), subject, keys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
