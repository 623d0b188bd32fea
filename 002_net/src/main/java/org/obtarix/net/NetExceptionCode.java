package org.obtarix.net;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception codes and resourcebundle entries for the net module.
 */
public enum NetExceptionCode {

    /**
     * Each constant passes its own name as the bundle key, so a new constant needs a matching
     * entry in the properties bundle.
     */
    NET00001 {
        @Override
        public String getMessage(Object... messageParams) {
            return getString("NET00001", messageParams);
        }
    },
    NET00002 {
        @Override
        public String getMessage(Object... messageParams) {
            return getString("NET00002", messageParams);
        }
    },
    NET00003 {
        @Override
        public String getMessage(Object... messageParams) {
            return getString("NET00003", messageParams);
        }
    },
    NET00004 {
        @Override
        public String getMessage(Object... messageParams) {
            return getString("NET00004", messageParams);
        }
    },
    NET00005 {
        @Override
        public String getMessage(Object... messageParams) {
            return getString("NET00005", messageParams);
        }
    },
    NET00006 {
        @Override
        public String getMessage(Object... messageParams) {
            return getString("NET00006", messageParams);
        }
    };

    /**
     * Loaded once at class initialization from a bundle named after this class; if that bundle is
     * missing, no constant can be used.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle(NetExceptionCode.class.getName());

    /**
     * The getMessage method.
     * 
     * @param messageParams
     *            An optional list of message parameters.
     * @return The message to be attached to an exception.
     */
    public abstract String getMessage(Object... messageParams);

    /**
     * Format the properties.
     * 
     * @param key
     *            The key.
     * @param args
     *            A list of optional parameters.
     * @return The formatted property.
     */
    private static String getString(String key, Object... args) {
        String pattern = rb.getString(key);
        // With no arguments the raw pattern is returned, so quotes and braces stay literal. With
        // arguments, MessageFormat treats single quotes as escapes.
        if (args.length > 0) {
            pattern = MessageFormat.format(pattern, args);
        }
        return pattern;
    }
}
