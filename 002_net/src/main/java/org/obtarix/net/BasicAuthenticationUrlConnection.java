/*
 * Opens a URL connection that carries an HTTP BASIC Authorization header and keeps its input
 * stream. The constructor sets the URL, encodes the credentials, opens the connection with the
 * header and then asks for the stream. The request is therefore sent during construction, and any
 * IOException comes from the constructor.
 */
package org.obtarix.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class BasicAuthenticationUrlConnection {
    private Logger log = Logger.getLogger(getClass());

    private URL url;
    private String credentials;
    private URLConnection connection;
    private InputStream is;

    private void setUrl(URL url) {
        log.info("URL=" + url.toString());
        this.url = url;
    }

    private URL getUrl() {
        return url;
    }

    private void setCredentials(String username, String clearTextPassword) {
        this.credentials = username + ":" + clearTextPassword;
        // The stored value is the Base64 form of "username:password", taken from the bytes in the
        // platform default charset.
        this.credentials = new String(new Base64().encode(this.credentials.getBytes()));
    }

    private String getCredentials() {
        return this.credentials;
    }

    private void setConnection() throws IOException {
        connection = getUrl().openConnection();
        // The header has to be set here, before setInputStream connects, because a URLConnection
        // rejects request properties once it is connected.
        connection.setRequestProperty("Authorization", "Basic " + getCredentials());
    }

    private void setInputStream() throws IOException {
        is = getUrlConnection().getInputStream();
    }

    public BasicAuthenticationUrlConnection(URL url, String username, String clearTextPassword) throws IOException {
        setUrl(url);
        setCredentials(username, clearTextPassword);
        setConnection();
        setInputStream();
    }

    public URLConnection getUrlConnection() {
        return connection;
    }

    public InputStream getInputStream() {
        return is;
    }

    public void close() {
        url = null;
        credentials = null;
        connection = null;
        // A failure on closing is ignored, and the fields are nulled, so both getters return null
        // afterwards.
        try {
            is.close();
        } catch (Throwable t) {
            // Ignore.
        } finally {
            is = null;
        }
    }
}
