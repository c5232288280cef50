// Stand-in for the vivo ad SDK's result of saving the store's plugin files.
package com.vivo.mobilead.appstorePlugin;

public class FileStreamResult {
    public final boolean success;
    public final String message;

    public FileStreamResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
