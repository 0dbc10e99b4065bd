// Stand-in for the NCALayer host API (no registry serves it): the service a module registers.
package kz.gov.pki.osgi.layer.api;

/**
 * A module's entry point: the host hands it each JSON request meant for it.
 */
public interface ModuleService {

    String process(String json, String addInfo);
}
