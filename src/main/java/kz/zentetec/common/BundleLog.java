/*
 * Keeps the one LogService this bundle writes through, found by a ServiceTracker opened on the
 * bundle's own context. The tracker's callbacks set and clear the shared logService field as
 * services come and go, and info, debug and error read that field on every call. When the field is
 * null they fall back to the console. discoverLogService must run while the bundle is starting or
 * active, because getBundleContext gives null at other times; until it has run, every message
 * takes the fallback.
 */
package kz.zentetec.common;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Log holder for the host's LogService
 */
public enum BundleLog {
    /**
     * Single enum constant, used as the one shared holder of the LogService.
     */
    LOG;

    /**
     * Context from the latest discoverLogService call; addingService gets the service object
     * through it.
     */
    private BundleContext context;
    /**
     * Written by the tracker's callbacks and read by log on whatever thread logs; null means no
     * service is held.
     */
    private LogService logService;

    /**
     * Tracks LogService by objectClass, so the field follows the service as it comes and goes.
     */
    public void discoverLogService() throws InvalidSyntaxException {
        // Resolved on each start, since the context of an earlier start is invalid once the
        // bundle has stopped.
        context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        // Gives (objectClass=org.osgi.service.log.LogService), which matches every service
        // registered under that interface name.
        String serviceFilter = "(objectClass=" + LogService.class.getName() + ")";

        ServiceTracker<LogService, LogService> serviceTracker = new ServiceTracker<LogService, LogService>(
                context,
                context.createFilter(serviceFilter),
                new ServiceTrackerCustomizer<LogService, LogService>() {
                    @Override
                    public LogService addingService(ServiceReference<LogService> serviceReference) {
                        LogService service = context.getService(serviceReference);
                        if (service != null) {
                            // With several LogServices registered, the field holds the last one
                            // added.
                            logService = service;
                        }
                        // Returning null tells the tracker not to track this reference, so
                        // removedService is never called for it.
                        return service;
                    }

                    @Override
                    public void modifiedService(ServiceReference<LogService> sr, LogService service) {
                        // Not implemented
                    }

                    @Override
                    public void removedService(ServiceReference<LogService> sr, LogService service) {
                        // Any removal clears the field, even while another tracked LogService
                        // remains, so logging falls back to the console until one is added again.
                        logService = null;
                    }
                });

        // open calls addingService for each LogService already registered before it returns, so
        // the field is set on return if any exists.
        serviceTracker.open();
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void debug(String message) {
        log(LogService.LOG_DEBUG, message, null);
    }

    public void error(String message, Throwable e) {
        log(LogService.LOG_ERROR, message, e);
    }

    /**
     * Writes through the LogService; while there is none, errors go to standard error and the
     * rest to standard output.
     */
    private void log(int level, String message, Throwable e) {
        // Read once into a local, so a removal between the check and the call cannot make it null.
        LogService service = logService;
        if (service != null) {
            service.log(level, message, e);
        } else if (level == LogService.LOG_ERROR) {
            System.err.println(message);
            if (e != null) {
                // The stack trace also goes to standard error.
                e.printStackTrace();
            }
        } else {
            System.out.println(message);
        }
    }
}
