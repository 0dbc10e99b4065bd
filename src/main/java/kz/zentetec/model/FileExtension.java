/*
 * File-type filters, each pairing a display description with glob patterns. The all constant has
 * an empty pattern array.
 */
package kz.zentetec.model;

/**
 * File extension enum for file selection
 */
public enum FileExtension {
    all("All files", new String[] {}),
    pkcs12("pkcs12 files (*.p12, *.pfx, *.jks)", new String[] { "*.p12", "*.pfx", "*.jks" }),
    cert("cert files (*.crt, *.cer)", new String[] { "*.crt", "*.cer" }),
    cms("cms", new String[] { "*.cms" });

    private String[] exts;
    private String desc;

    /**
     * Returns the stored array itself, so changing an element changes it for every later use of
     * that constant.
     */
    public String[] getExts() {
        return exts;
    }

    public String getDesc() {
        return desc;
    }

    FileExtension(String desc, String[] exts) {
        this.exts = exts;
        this.desc = desc;
    }
}
