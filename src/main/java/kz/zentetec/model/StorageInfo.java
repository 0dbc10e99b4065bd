/*
 * Plain holder that the certificate dialog fills on OK. Both fields stay null until then, so
 * readers must allow for null.
 */
package kz.zentetec.model;

/**
 * The container chosen by the user: path of the PKCS#12 file and its password
 */
public class StorageInfo {

    private String container;
    private String password;

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
