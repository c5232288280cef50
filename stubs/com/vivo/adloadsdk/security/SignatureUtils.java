// Stand-in for the vivo plugin framework's signature check: the file's MD5 against the expected one.
package com.vivo.adloadsdk.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureUtils {
    private SignatureUtils() {
    }

    public static String getSignature(File file) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static boolean verify(String signature, String md5) {
        return signature != null && signature.equalsIgnoreCase(md5);
    }
}
