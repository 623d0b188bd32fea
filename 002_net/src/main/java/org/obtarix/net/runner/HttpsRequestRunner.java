/*
 * Runs the same requests as HttpRequestRunner but builds https URLs and target hosts, so an unset
 * port falls back to 443.
 */
package org.obtarix.net.runner;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;

public class HttpsRequestRunner<M> extends HttpRequestRunner<M> {

    public HttpsRequestRunner(AuthScope authScope) {
        super(authScope, null);
    }

    public HttpsRequestRunner(AuthScope authScope, UsernamePasswordCredentials credentials) {
        super(authScope, credentials);
    }

    @Override
    protected String getScheme() {
        return "https";
    }
}
