// Stand-in for the NCALayer host API (no registry serves it): the host's crypto provider service.
package kz.gov.pki.osgi.layer.api;

import java.security.Provider;

/**
 * Gives modules the host's crypto provider.
 */
public interface NCALayerService {

    Provider getProvider();
}
