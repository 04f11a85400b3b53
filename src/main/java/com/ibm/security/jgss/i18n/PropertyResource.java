/*
 * Turns a key and optional arguments into message text through one shared instance.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * Formats messages: a key's pattern with its arguments. Where a key holds no
 * pattern, the arguments are given as they are.
 */
public class PropertyResource {

    private static final PropertyResource general = new PropertyResource();

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getFormattedString(String key, Object[] args) {
        if (key == null)
            key = "";
        // With no arguments the key itself is the message.
        if (args == null || args.length == 0)
            return key;
        // A key holding a {0 placeholder is used as a MessageFormat pattern: "bad length {0}" with
        // [5] gives "bad length 5".
        if (key.contains("{0"))
            return MessageFormat.format(key, args);
        // Otherwise the arguments are appended, space-separated: "bad length" with [5, 8] gives
        // "bad length 5 8", and a null key with [3, 9] gives "3 9".
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args)
            sb.append(sb.length() > 0 ? " " : "").append(a);
        return sb.toString();
    }
}
