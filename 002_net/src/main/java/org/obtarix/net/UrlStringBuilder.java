package org.obtarix.net;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A set of method to build a HTTP address String.
 *
 */
public class UrlStringBuilder {
    /**
     * The bundle is named after this class and must hold the keys "unsupportedEncoding" and
     * "malformedUrl".
     */
    private static final ResourceBundle rb = ResourceBundle.getBundle(UrlStringBuilder.class.getName());

    /**
     * Holds the URL text built so far; every name-value append leaves a trailing '&'.
     */
    private StringBuilder sp = new StringBuilder();

    /**
     * Format the properties.
     * 
     * @param key
     *            The key.
     * @param args
     *            A list of parameter objects.
     * @return The formatted property.
     */
    private static String getString(String key, Object... args) {
        String pattern = rb.getString(key);
        if (args.length > 0) {
            pattern = MessageFormat.format(pattern, args);
        }
        return pattern;
    }

    /**
     * Encode the string.
     * 
     * @param value
     *            String to encode.
     * @return The encoded string.
     */
    private String encode(String value) {
        try {
            // Form encoding turns a space into '+' and percent-escapes reserved characters, so "a
            // b&c" becomes "a+b%26c". Every Java platform supports UTF-8, so the catch is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(getString("unsupportedEncoding"));
        }
    }

    /**
     * Default constructor.
     */
    public UrlStringBuilder() {
    }

    /**
     * Base the builder on an existing Url.
     * 
     * @param url
     *            The base URL.
     */
    public UrlStringBuilder(URL url) {
        this();

        String s = url.toString();
        sp.append(s);
        if (s.indexOf('?') < 0) {
            sp.append('?');
        } else {
            if (s.charAt(s.length() - 1) != '&') {
                sp.append('&');
            }
        }
    }

    /**
     * Generate the URL.
     * 
     * @return The Url.
     */
    public URL toUrl() {
        try {
            return new URL(sp.toString());
        } catch (MalformedURLException e) {
            // Turns the checked exception into an unchecked one that carries the text that failed
            // to parse.
            throw new RuntimeException(getString("malformedUrl", sp.toString()));
        }
    }

    /*
     * NOTE ON THESE METHODS: These method basically pertain to a GET call.
     * String and Object values are UTF-8 encoded; names and primitive values
     * are appended as they are.
     */

    /**
     * Add a name-value pairing. The value is assumed to be of the double type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, double value) {
        // Neither the name nor a primitive value is encoded. Java's decimal form is used, so 1e10
        // gives "x=1.0E10&".
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the int type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, int value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the short type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, short value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the boolean type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, boolean value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the char type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, char value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the byte type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, byte value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the long type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, long value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the float type.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, float value) {
        sp.append(name);
        sp.append("=");
        sp.append(value);
        sp.append("&");
    }

    /**
     * Add a name-value pairing. The value is assumed to be of the String type.
     * A UTF-8 Encoding of the value is appended to the URL String.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, String value) {
        // A null value drops the whole pair, name included, rather than writing "name=".
        if (value == null) {
            // Ignore this segment.
        } else {
            sp.append(name);
            sp.append("=");
            sp.append(encode(value));
            sp.append("&");
        }
    }

    /**
     * Add a name-value pairing. A UTF-8 Encoding of the value's string form is
     * appended to the URL String.
     * 
     * @param name
     *            The name.
     * @param value
     *            The value.
     */
    public void append(String name, Object value) {
        if (value == null) {
            // Ignore this segment.
        } else {
            sp.append(name);
            sp.append("=");
            // The value's toString is encoded, so a File contributes its encoded path.
            sp.append(encode(value.toString()));
            sp.append("&");
        }
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(boolean value) {
        // Raw appends add no separator and no encoding. They are meant for the scheme, host, port,
        // path and '?'.
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(char value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(byte value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(short value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(int value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(long value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(float value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(double value) {
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(String value) {
        // A null String appends the text "null".
        sp.append(value);
    }

    /**
     * Add a value.
     * 
     * @param value
     *            A value.
     */
    public void append(Object value) {
        sp.append(value);
    }

    /**
     * Create a String containing the fully qualified URL.
     */
    @Override
    public String toString() {
        return sp.toString();
    }
}
