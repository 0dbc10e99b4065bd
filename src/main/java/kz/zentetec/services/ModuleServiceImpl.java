/*
 * Dispatches a JSON signing request by its method field after the user picks a key container in a
 * JavaFX dialog. process shows the dialog on the FX application thread and blocks the calling
 * thread on a latch for up to two minutes. It then checks that a container path was written into
 * the shared StorageInfo and hands the request to the matching signing service. Errors after the
 * initial JSON parse come back as a small JSON object with code and message.
 */
package kz.zentetec.services;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.zentetec.common.BundleLog;
import kz.zentetec.form.CertificateChooser;
import kz.zentetec.model.StorageInfo;

import org.json.JSONObject;

public class ModuleServiceImpl implements ModuleService {

    private static final String SIGN_CMS = "signCMS";
    private static final String BATCH_SIGN_CMS = "batchSignCMS";
    private static final String SIGN_ESEDO = "signEsedo";
    private static final long DIALOG_TIMEOUT_SECONDS = 120;
    private static final AtomicBoolean FX_INITIALIZED = new AtomicBoolean(false);


    /**
     * A missing method field gives an empty string, which falls to the default branch only after
     * the dialog has already been shown.
     */
    @Override
    public String process(String jsonString, String jsonAddInfo) {
        String jsonMethod;

        JSONObject jsonObj = new JSONObject(jsonString);
        jsonMethod = jsonObj.optString("method");

        final StorageInfo storageInfo = new StorageInfo();
        final CertificateChooser certificateChooser = new CertificateChooser();

        try {
            // The dialog fills storageInfo; false means the two-minute wait ran out.
            boolean chosen = showCertificateDialogAndWait(certificateChooser, storageInfo);
            if (!chosen) {
                return errorResponse("500", "Certificate was not selected (timeout or dialog closed)");
            }
        } catch (Exception e) {
            BundleLog.LOG.error("Error showing certificate dialog", e);
            return errorResponse("500", e.getMessage());
        }

        // This also catches a dialog that failed with an exception, because the latch is still
        // released then and chosen comes back true.
        if (storageInfo.getContainer() == null || storageInfo.getContainer().isEmpty()) {
            return errorResponse("500", "Certificate container was not provided");
        }

        try {
            switch (jsonMethod) {
                case SIGN_CMS:
                    return new CmsWithDataService().trySignCMS(jsonObj.toString(), storageInfo);

                case BATCH_SIGN_CMS:
                    return new CmsWithDataService().CmsBatchSign(jsonObj.toString(), storageInfo);

                // Only this branch receives the original request string; the CMS branches get the
                // JSON object serialized again.
                case SIGN_ESEDO:
                    return new EsedoSignService().process(jsonString, storageInfo);

                default:
                    return errorResponse("500", "method not found [" + jsonMethod + "]");
            }
        } catch (Exception e) {
            BundleLog.LOG.error("Error processing method " + jsonMethod, e);
            return errorResponse("500", e.getMessage());
        }
    }

    /**
     * runLater queues the dialog on the FX application thread while this thread waits. The finally
     * block releases the latch whether createDialog returns or throws, so await returns false only
     * on timeout.
     */
    private boolean showCertificateDialogAndWait(CertificateChooser certChooser, StorageInfo storageInfo) throws InterruptedException {
        ensureFxToolkitInitialized();
        final CountDownLatch doneLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                certChooser.createDialog(storageInfo);
            } catch (Exception e) {
                BundleLog.LOG.error("Exception in certificate dialog", e);
            } finally {
                doneLatch.countDown();
            }
        });
        return doneLatch.await(DIALOG_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private static synchronized void ensureFxToolkitInitialized() {
        // compareAndSet lets exactly one caller attempt startup; being synchronized, the method
        // holds back other callers until that startup has returned.
        if (FX_INITIALIZED.compareAndSet(false, true)) {
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already
                // running in this JVM, so that case is logged and treated as ready.
                Platform.startup(() -> {
                });
            } catch (IllegalStateException alreadyStarted) {
                BundleLog.LOG.info("JavaFX toolkit already initialized: " + alreadyStarted.getMessage());
            }
            // Without this, closing the last FX window would shut the toolkit down, and because
            // the flag stays true no later call would start it again.
            Platform.setImplicitExit(false);
        }
    }

    /**
     * These replies carry no uuid, unlike the ones EsedoSignService builds.
     */
    private static String errorResponse(String code, String message) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        return result.toString();
    }
}
