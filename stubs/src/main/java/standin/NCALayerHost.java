// Stand-in for the NCALayer host program (no registry serves it): an Apache Felix framework
// in-process that gives modules what the host gives them, starts the bundle and hands it JSON
// requests read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.FrameworkFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

/**
 * The host: exports the API packages, registers an NCALayerService (BouncyCastle) and a
 * LogService, installs and starts the module bundle.
 */
public class NCALayerHost {

    /**
     * Packages the host exports to its modules.
     */
    private static final String EXPORTS = String.join(",",
            "kz.gov.pki.osgi.layer.api", "kz.gov.pki.kalkan.asn1", "kz.gov.pki.kalkan.asn1.cms",
            "kz.gov.pki.kalkan.asn1.cryptopro", "kz.gov.pki.kalkan.asn1.knca", "kz.gov.pki.kalkan.asn1.pkcs",
            "kz.gov.pki.kalkan.asn1.x509", "kz.gov.pki.kalkan.jce.provider.cms", "kz.gov.pki.kalkan.ocsp",
            "kz.gov.pki.kalkan.util.encoders", "kz.gov.pki.provider.utils", "kz.gov.pki.provider.utils.model",
            "kz.gov.pki.reference", "org.bouncycastle.asn1;version=1.87", "org.json;version=20260814",
            "org.osgi.service.log;version=1.3.0", "javafx.application",
            "javafx.collections", "javafx.event", "javafx.scene", "javafx.scene.control", "javafx.scene.layout",
            "javafx.stage");

    private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

    private final Framework framework;
    private final ServiceRegistration<NCALayerService> providerRegistration;

    /**
     * Starts the framework with the host's services, then installs and starts the bundle jar.
     */
    public NCALayerHost(String bundleJar) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();

        BundleContext context = framework.getBundleContext();
        providerRegistration = context.registerService(NCALayerService.class, () -> provider, null);
        context.registerService(LogService.class, new LogService() {
            @Override
            public void log(int level, String message) {
                log(level, message, null);
            }

            @Override
            public void log(int level, String message, Throwable exception) {
                System.out.println("[" + LEVELS[level] + "] " + message + (exception == null ? "" : ": " + exception));
            }

            @Override
            @SuppressWarnings("rawtypes")
            public void log(ServiceReference reference, int level, String message) {
                log(level, message, null);
            }

            @Override
            @SuppressWarnings("rawtypes")
            public void log(ServiceReference reference, int level, String message, Throwable exception) {
                log(level, message, exception);
            }
        }, null);
        context.installBundle(new File(bundleJar).toURI().toString()).start();
    }

    public Framework getFramework() {
        return framework;
    }

    public ServiceRegistration<NCALayerService> getProviderRegistration() {
        return providerRegistration;
    }

    /**
     * Hands the request to the ModuleService whose module property is the request's module.
     */
    public String process(String request) throws Exception {
        String module = new JSONObject(request).optString("module");
        BundleContext context = framework.getBundleContext();
        for (ServiceReference<ModuleService> reference : context.getServiceReferences(ModuleService.class, null)) {
            if (module.equals(reference.getProperty("module"))) {
                return context.getService(reference).process(request, "{}");
            }
        }
        return new JSONObject().put("code", "500").put("message", "module not found [" + module + "]").toString();
    }

    /**
     * Stops the framework, and with it the bundle.
     */
    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10_000);
    }

    /**
     * Starts the host with the bundle jar given, answers each request line on one line, and stops
     * at the end of input.
     */
    public static void main(String[] args) throws Exception {
        NCALayerHost host = new NCALayerHost(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    System.out.println(host.process(line));
                } catch (Exception e) {
                    System.out.println(new JSONObject().put("code", "500").put("message", e.toString()));
                }
            }
        }
        host.stop();
        // The JavaFX thread the module started would keep the JVM running.
        System.exit(0);
    }
}
