/*
 * Single shared holder, the enum constant KALKAN, for the NCALayerService and its JCA Provider,
 * used across the bundle. discoverProviderService opens a ServiceTracker whose callbacks set both
 * fields when a matching service is added and clear them when one is removed. It also reads the
 * service once straight after opening, in case the service was already registered. Both getters
 * throw IllegalStateException while their field is null, so callers can check isAvailable first.
 */
package kz.zentetec.common;

import java.security.Provider;

import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Provider holder for NCALayerService
 */
public enum BundleProvider {
    KALKAN;

    /**
     * Kept so that the tracker's addingService callback can fetch the service object through it.
     */
    private BundleContext context;
    private NCALayerService ncaLayerService;
    private Provider provider;

    public void discoverProviderService() throws InvalidSyntaxException {
        // Resolved on each start, since the context of an earlier start is invalid once the
        // bundle has stopped.
        context = FrameworkUtil.getBundle(BundleProvider.class).getBundleContext();
        // Matches any service registered under the NCALayerService interface name. createFilter
        // throws InvalidSyntaxException for a malformed filter, and that exception is passed to
        // the caller.
        String serviceFilter = "(objectClass=" + NCALayerService.class.getName() + ")";
        
        ServiceTracker<NCALayerService, NCALayerService> serviceTracker = new ServiceTracker<NCALayerService, NCALayerService>(
                context,
                context.createFilter(serviceFilter),
                new ServiceTrackerCustomizer<NCALayerService, NCALayerService>() {
                    @Override
                    public NCALayerService addingService(ServiceReference<NCALayerService> serviceReference) {
                        NCALayerService service = context.getService(serviceReference);
                        // getService returns null when the service has already gone. In that case
                        // the fields stay unchanged, and returning null tells the tracker not to
                        // track that reference.
                        if (service != null) {
                            ncaLayerService = service;
                            provider = service.getProvider();
                            BundleLog.LOG.info("NCALayerService added");
                        }
                        return service;
                    }

                    @Override
                    public void modifiedService(ServiceReference<NCALayerService> sr, NCALayerService service) {
                        // Not implemented
                    }

                    @Override
                    public void removedService(ServiceReference<NCALayerService> sr, NCALayerService t) {
                        // Both fields are cleared whichever reference was removed, so isAvailable
                        // is false until another service is added.
                        ncaLayerService = null;
                        provider = null;
                        BundleLog.LOG.info("NCALayerService removed");
                    }
                });

        // The tracker must be opened before getService is called; on an unopened tracker it
        // returns null.
        serviceTracker.open();
        
        // Try to get service immediately
        ncaLayerService = serviceTracker.getService();
        if (ncaLayerService != null) {
            provider = ncaLayerService.getProvider();
            BundleLog.LOG.info("NCALayerService found on load");
        }
    }

    public Provider getProvider() {
        if (provider == null) {
            throw new IllegalStateException("NCALayerService not available");
        }
        return provider;
    }

    public NCALayerService getNCALayerService() {
        if (ncaLayerService == null) {
            throw new IllegalStateException("NCALayerService not available");
        }
        return ncaLayerService;
    }

    public boolean isAvailable() {
        // True only after both the service and its provider have been set.
        return ncaLayerService != null && provider != null;
    }
}
