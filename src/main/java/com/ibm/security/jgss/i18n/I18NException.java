/*
 * Raises exceptions whose message text comes from a key and arguments through the shared
 * PropertyResource. Every method throws and none returns normally, which is why callers follow a
 * call with a return that never runs.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws the exception of the type and code asked for, with the message that
 * the key and its arguments make.
 */
public class I18NException {

    /**
     * All messages go through the single general PropertyResource instance.
     */
    private static String text(String key, Object[] args) {
        return PropertyResource.getGeneralInstance().getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    /**
     * The major and minor codes go straight into the GSSException; only its message comes from the
     * key.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, text(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(text(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(text(key, args));
    }

    public static void throwRuntimeException(String key) {
        throw new RuntimeException(text(key, null));
    }
}
