/*
 * On start, asks BundleProvider to find the NCALayerService and BundleLog to find a log service,
 * then registers a ModuleServiceImpl as a ModuleService. On stop, it withdraws that registration.
 * Any failure during start is logged and rethrown, so the framework sees the start as failed.
 */
package kz.zentetec.activator;

import java.util.Hashtable;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.zentetec.common.BundleLog;
import kz.zentetec.common.BundleProvider;
import kz.zentetec.services.ModuleServiceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator for ZenteTec Sign Bundle
 */
public class Activator implements BundleActivator {

    /**
     * Set only when registration succeeds in start; null means there is nothing to withdraw.
     */
    private ServiceRegistration<ModuleService> registration;

    @Override
    public void start(BundleContext context) throws Exception {
        System.out.println("==========================================");
        System.out.println("Starting ZenteTec Sign Bundle...");
        System.out.println("==========================================");

        try {
            // Discover NCALayerService
            BundleProvider.KALKAN.discoverProviderService();
            
            // Discover LogService
            BundleLog.LOG.discoverLogService();

            // Register ModuleService
            Hashtable<String, String> props = new Hashtable<String, String>();
            // Service lookups can filter on this "module" property to pick out this bundle's
            // registration.
            props.put("module", "kz.zentetec.SignBundle");
            
            ModuleServiceImpl service = new ModuleServiceImpl();
            registration = context.registerService(ModuleService.class, service, props);

            BundleLog.LOG.info("ZenteTec Sign Bundle started successfully!");

        } catch (Exception e) {
            // The error is logged before it is rethrown. The new Exception keeps the cause, and
            // throwing from start makes the framework treat the bundle as not started.
            BundleLog.LOG.error("Can not start bundle ZenteTec Sign Bundle!", e);
            throw new Exception("Can not start bundle ZenteTec Sign Bundle!", e);
        }

        System.out.println("==========================================");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The null check makes stop do nothing after a failed start. Clearing the field keeps a
        // repeated stop from calling unregister twice, which would throw IllegalStateException.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        System.out.println("ZenteTec Sign Bundle stopped");
    }
}
