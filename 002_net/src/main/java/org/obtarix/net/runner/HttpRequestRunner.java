/*
 * Runs one HTTP GET or POST per call against the host and port of an AuthScope, and hands the
 * response body to an HttpResponseHandler that turns it into a list. The parser splits a request
 * string into a resource and parameter names, and the values added earlier through addParameter
 * are paired with those names by position. ExecutionContext then builds the URL, target host,
 * client, local context and request in a fixed order. The cookie store and parameter list are
 * shared by all calls of one runner, while each call gets its own client, which is shut down once
 * the handler returns.
 */
package org.obtarix.net.runner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;
import org.obtarix.net.NetException;
import org.obtarix.net.NetExceptionCode;
import org.obtarix.net.UrlStringBuilder;

/**
 * A 'running' wrapper for an HTTP call.
 * 
 */
public class HttpRequestRunner<M> {

    /**
     * Shared by every runner in the JVM. When it is set, it and proxyCredentials are registered on
     * each new client that uses a proxy taken from the http.proxyHost and http.proxyPort system
     * properties.
     */
    public static AuthScope proxyAuthScope;

    /**
     * Read only when proxyAuthScope is non-null, so setting this alone has no effect.
     */
    public static Credentials proxyCredentials;

    /**
     * The scope for authentication.
     */
    private AuthScope authScope;

    /**
     * Null when the one-argument constructor is used; a null value skips both the credentials
     * provider entry and the pre-emptive BASIC auth cache.
     */
    private UsernamePasswordCredentials credentials;

    /**
     * Values are kept in the order added, and a request pairs its i-th parameter name with the
     * i-th value. Nothing in this class removes values, so they stay for later calls.
     */
    private List<Object> parameterValues;

    /**
     * @return the authScope
     */
    private AuthScope getAuthScope() {
        return authScope;
    }

    /**
     * @param authScope
     *            the authScope to set
     */
    private void setAuthScope(AuthScope authScope) {
        this.authScope = authScope;
        log.info("Host=\"" + authScope.getHost() + "\"");
        log.info("Port=\"" + authScope.getPort() + "\"");
        log.info("Realm=\"" + authScope.getRealm() + "\"");
        log.info("Scheme=\"" + authScope.getScheme() + "\"");
    }

    /**
     * @return the credentials
     */
    private UsernamePasswordCredentials getCredentials() {
        return credentials;
    }

    /**
     * @param credentials
     *            the credentials to set
     */
    private void setCredentials(UsernamePasswordCredentials credentials) {
        this.credentials = credentials;
        log.info("Username=" + (credentials != null ? "\"" + credentials.getUserName() + "\"" : "IS NULL"));
    }

    /**
     * @return the parameterValues
     */
    private List<Object> getParameterValues() {
        // Created lazily, so callers that never add parameters still get an empty list rather than
        // null.
        if (parameterValues == null) {
            parameterValues = new ArrayList<Object>();
        }
        return parameterValues;
    }

    /**
     * Created once per runner and attached to every request's context, so cookies set by one
     * response are sent with later requests.
     */
    private CookieStore getCookieStore() {
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
        }
        return cookieStore;
    }

    /**
     * The scheme for the URL.
     * 
     * @return The string representation of the SCHEME.
     */
    protected String getScheme() {
        return "http";
    }

    /**
     * Get the host name.
     * 
     * @return A host name.
     */
    protected String getHost() {
        return getAuthScope().getHost();
    }

    /**
     * Get the port to execute the call.
     * 
     * @return A port number for the host.
     */
    protected int getPort() {
        // Any port not above zero maps to -1. setUrl then leaves the port out of the URL, and
        // HttpHost uses the scheme's default port.
        int p = getAuthScope().getPort();
        if (p > 0) {
            return p;
        }
        return -1;
    }

    /**
     * Logging for this class.
     */
    private Logger log = Logger.getLogger(getClass());

    /**
     * Cookies sent with and received from the requests.
     */
    private CookieStore cookieStore;

    public HttpRequestRunner(AuthScope authScope) {
        this(authScope, null);
    }

    /**
     * setAuthScope dereferences authScope for logging, so a null scope fails here with a
     * NullPointerException.
     */
    public HttpRequestRunner(AuthScope authScope, UsernamePasswordCredentials credentials) {
        setAuthScope(authScope);
        setCredentials(credentials);
    }

    private String cookiePolicy;

    public void setCookiePolicy(String cookiePolicy) {
        this.cookiePolicy = cookiePolicy;
    }

    public String getCookiePolicy() {
        // Without a policy set, RFC 2109 is used. The value is read whenever a client is built, so
        // a change applies from the next get or post.
        return cookiePolicy == null ? CookiePolicy.RFC_2109 : cookiePolicy;
    }

    public void addCookie(String name, String content, String domain, String path) {
        BasicClientCookie cookie = new BasicClientCookie(name == null ? "" : name, content == null ? "" : content);
        cookie.setVersion(0);
        cookie.setDomain(domain == null ? "" : domain);
        cookie.setPath(path == null ? "" : path);
        log.info("Add cookie = [" + cookie.toString() + "]");
        getCookieStore().addCookie(cookie);
    }

    public void addParameter(String parameter) {
        log.info("Add parameter value (String)=\"" + parameter + "\"");
        getParameterValues().add(parameter);
    }

    public void addParameter(File parameter) {
        log.info("Add parameter value (File)=\"" + parameter + "\"");
        getParameterValues().add(parameter);
    }

    public void addParameters(String[] parameters) {
        // A null array adds nothing. Each element goes through addParameter, so null elements are
        // kept as values and later drop their name-value pair.
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                addParameter(parameters[i]);
            }
        }
    }

    public void addParameters(File[] parameters) {
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                addParameter(parameters[i]);
            }
        }
    }

    /**
     * Hold all the execution context data.
     * 
     */
    abstract class ExecutionContext {

        /**
         * Filled by the constructor in dependency order and read by setHttpRequestBase and
         * execute; they serve one request only.
         */
        String request;
        HttpRequestParser parser;
        URL url;
        DefaultHttpClient httpClient;
        HttpHost targetHost;
        HttpRequestBase httpRequestBase;
        BasicHttpContext localContext;

        /**
         * Constructor.
         * 
         * @param _request
         *            A request as defined by the Resource pattern.
         */
        ExecutionContext(String _request) {
            // The order matters: the parser needs the request, the URL needs the parser's names,
            // and the auth cache in the local context needs targetHost. setHttpRequestBase runs
            // last because it needs url and parser. Since it is called from this constructor, an
            // override must not rely on fields declared in its own subclass.
            setRequest(_request);
            setParser();
            setUrl();
            setTargetHost();
            setHttpClient();
            setLocalContext();
            setHttpRequestBase();
        }

        public abstract void setHttpRequestBase();

        /**
         * Set the request Resrouce pattern.
         * 
         * @param _request
         *            A request as defined by the Resource pattern.
         */
        private void setRequest(String _request) {
            if (log.isInfoEnabled()) {
                log.info(String.format("Set Request!"));
            }
            request = _request;
        }

        /**
         * Set the parser.
         */
        private void setParser() {
            if (log.isInfoEnabled()) {
                log.info(String.format("Set Parser!"));
            }
            parser = new HttpRequestParser(request);
        }

        /**
         * Set the URL.
         */
        private void setUrl() {
            if (log.isInfoEnabled()) {
                log.info(String.format("Set Url!"));
            }

            String resource = parser.getResource();
            List<String> parameterNames = parser.getParameters();

            UrlStringBuilder sp = new UrlStringBuilder();
            sp.append(getScheme());
            sp.append("://");
            sp.append(getHost());
            sp.append(getPort() > 0 ? String.format(":%d", getPort()) : "");
            sp.append(resource);
            // The query string is built for POST requests too, so POST parameter values also
            // appear in the URL.
            if (parameterNames != null && parameterNames.size() > 0) {
                sp.append("?");
                for (int i = 0; i < parameterNames.size(); i++) {
                    // getParameterValues returns Objects, so the Object overload is used: a null
                    // value skips its pair, and other values are UTF-8 encoded from toString, a
                    // File giving its path. There must be at least as many values as names, or get
                    // throws IndexOutOfBoundsException.
                    sp.append(parameterNames.get(i), getParameterValues().get(i));
                }
            }
            log.info(String.format("Url=\"%s\"", sp.toString()));

            // toUrl wraps a MalformedURLException in a RuntimeException, which aborts the context
            // before any client is created.
            url = sp.toUrl();
        }

        /**
         * The DefaultHttpClient
         */
        private void setHttpClient() {
            if (log.isInfoEnabled()) {
                log.info(String.format("Set HttpClient!"));
            }

            // Credentials are only set when a username/password was given.
            if (log.isInfoEnabled()) {
                log.info("new DefaultHttpClient()");
            }
            // A new client is built for each context, and execute shuts its connection manager
            // down, so no connections are reused between calls.
            httpClient = new DefaultHttpClient();
            if (getCredentials() != null) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("Set credentials for BASIC Authentication user=\"%s\", password=\"%s\"",
                            getCredentials().getUserName(), (getCredentials().getPassword() == null ? "NULL"
                                    : "NOT NULL")));
                }
                // Registered under the runner's own AuthScope, so the provider answers only
                // challenges that match that host, port, realm and scheme.
                httpClient.getCredentialsProvider().setCredentials(getAuthScope(), getCredentials());
            }
            if (log.isInfoEnabled()) {
                log.info(String.format("Set cookie policy to %s", getCookiePolicy()));
            }
            httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, getCookiePolicy());

            // Proxy settings come from JVM system properties, trimmed, with a missing property
            // treated as empty.
            String proxyHost = System.getProperty("http.proxyHost", "").trim();
            String proxyPort = System.getProperty("http.proxyPort", "").trim();
            // If both are empty, no proxy is used. If both are set, a proxy is configured. If only
            // one is set, NET00005 or NET00006 is thrown carrying the value that was given.
            if (proxyHost.isEmpty() && proxyPort.isEmpty()) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("No HTTP proxy host set - System properties \"http.proxyHost\" and "
                            + "\"http.proxyPort\" are empty."));
                }
            } else if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
                int proxyPortAsInt = -1;
                try {
                    // A non-numeric port such as "80x" throws NET00004 with the raw text.
                    proxyPortAsInt = Integer.parseInt(proxyPort);
                } catch (NumberFormatException e) {
                    throw new NetException(NetExceptionCode.NET00004, proxyPort);
                }
                if (log.isInfoEnabled()) {
                    log.info(String.format("Setting HTTP proxy host - System properties " + "http.proxyHost=\"%s\", "
                            + "http.proxyPort=\"%d\"", proxyHost, proxyPortAsInt));
                }
                HttpHost proxy = new HttpHost(proxyHost, proxyPortAsInt);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                // Proxy credentials are added only on this branch, so they are ignored when no
                // proxy is configured.
                if (proxyAuthScope != null) {
                    log.info("Credentials for proxy " + proxy.getHostName());
                    httpClient.getCredentialsProvider().setCredentials(proxyAuthScope, proxyCredentials);
                }
            } else {
                if (proxyHost.isEmpty()) {
                    throw new NetException(NetExceptionCode.NET00005, proxyPort);
                }
                if (proxyPort.isEmpty()) {
                    throw new NetException(NetExceptionCode.NET00006, proxyHost);
                }
            }

            // Follow redirects for all request methods.
            httpClient.setRedirectStrategy(new LaxRedirectStrategy());
        }

        /**
         * Set the local context with pre-emptive BASIC authentication (when
         * credentials are given) and the cookie store.
         */
        private void setLocalContext() {
            if (log.isInfoEnabled()) {
                log.info(String.format("Set LocalContext!"));
            }
            // A fresh context is made per request; only the cookie store below carries state
            // between calls.
            localContext = new BasicHttpContext();
            if (getCredentials() != null) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("Configure local context with pre-emptive BASIC http authentication"));
                }
                AuthCache authCache = new BasicAuthCache();
                BasicScheme basicAuth = new BasicScheme();
                // Caching a BasicScheme for targetHost makes the client send the Authorization
                // header on the first request instead of waiting for a 401 challenge. This depends
                // on targetHost having been set before this method runs.
                authCache.put(targetHost, basicAuth);
                // Add AuthCache to the execution context
                localContext.setAttribute(ClientContext.AUTH_CACHE, authCache);
            }
            if (log.isInfoEnabled()) {
                log.info(String.format("Configure local context with CookieStore"));
            }
            localContext.setAttribute(ClientContext.COOKIE_STORE, getCookieStore());
        }

        /**
         * Set the target host - bindable via an IP address or the host name.
         */
        private void setTargetHost() {
            if (log.isInfoEnabled()) {
                log.info(String.format("Set Target Host!"));
            }
            // getPort's -1 lets HttpHost fall back to the scheme's default port, 80 for http and
            // 443 for https.
            targetHost = new HttpHost(getHost(), getPort(), getScheme());
        }

        /**
         * Make the call.
         */
        List<M> execute(HttpResponseHandler<M> handler) {

            HttpResponse response;

            List<M> result;
            try {
                log.info(String.format("EXECUTING request: %s", httpRequestBase.getRequestLine()));
                log.info(String.format("EXECUTING target: %s", targetHost));
                List<Cookie> cookies = getCookieStore().getCookies();
                if (cookies == null || cookies.isEmpty()) {
                    log.info(String.format("EXECUTING cookies: %s", "empty"));
                } else {
                    for (Cookie cookie : cookies) {
                        log.info(String.format("EXECUTING cookie: %s", cookie.toString()));
                    }
                }

                // Get the content of the call and pass to an extension of
                // HttpResponseHandler,
                // which will return a 'converted' List of Object from the
                // InputStream of the
                // response content.
                log.info(String.format("EXECUTING go!"));
                // Passing localContext attaches the runner's cookie store and, when credentials
                // exist, the auth cache; the client follows redirects with the lax strategy.
                response = httpClient.execute(targetHost, httpRequestBase, localContext);

                // Read again because the client stores cookies from the response, including any
                // redirects, in the same store.
                cookies = getCookieStore().getCookies();
                if (cookies == null || cookies.isEmpty()) {
                    log.info(String.format("RESPONSE cookies: %s", "empty"));
                } else {
                    for (Cookie cookie : cookies) {
                        log.info(String.format("RESPONSE cookie: %s", cookie.toString()));
                    }
                }

                log.info("RESPONSE get stream to content");
                // The status code is not checked before the body stream is taken, so error
                // responses also reach the handler.
                InputStream io = response.getEntity().getContent();

                log.info("RESPONSE pass stream to handler");
                // The handler must read the stream fully before returning, because the finally
                // block shuts down the connection manager.
                result = handler.response(io);
            } catch (Throwable t) {
                // Every failure, including errors and exceptions thrown by the handler, is logged
                // and rethrown as a RuntimeException with the original as its cause.
                log.fatal(String.format("Problem making request [%s] to target host [%s]", httpRequestBase
                        .getRequestLine(), targetHost), t);
                throw new RuntimeException(t.getMessage(), t);
            } finally {
                // Runs after both success and failure. httpClient is then null, so a context can
                // execute only once.
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
            return result;
        }
    }

    /**
     * An execution class for HttpGet.
     * 
     */
    class ExecutionContextForGet extends ExecutionContext {

        ExecutionContextForGet(String _request) {
            super(_request);
        }

        @Override
        public void setHttpRequestBase() {
            try {
                // toURI throws URISyntaxException for a URL that is not a valid URI; this is
                // wrapped in a RuntimeException that aborts the constructor.
                httpRequestBase = new HttpGet(url.toURI());
            } catch (Throwable t) {
                log.fatal(String.format("Problem creating HttpGet object from URL \"%s\"", url.toString()), t);
                throw new RuntimeException(t.getMessage(), t);
            }
        }
    }

    /**
     * An execution class for HttpPost.
     * 
     */
    class ExecutionContextForPost extends ExecutionContext {

        ExecutionContextForPost(String _request) {
            super(_request);
        }

        @Override
        public void setHttpRequestBase() {
            try {
                HttpPost httpPost = new HttpPost(url.toURI());
                httpRequestBase = httpPost;

                // Set the paramaters if there are any to set.
                if (!getParameterValues().isEmpty()) {
                    // A multipart body is sent only when at least one value was added; with no
                    // values the POST has no body.
                    MultipartEntity reqEntity = new MultipartEntity();
                    // Names and values are matched by index. Values beyond the name count are
                    // ignored, and fewer values than names has already failed in setUrl.
                    String[] names = parser.getParameters().toArray(new String[0]);
                    Object[] values = getParameterValues().toArray();
                    for (int i = 0; i < names.length; i++) {
                        String name = names[i];
                        Object value = values[i];
                        if (value == null) {
                            // A null value drops its pair, as in the query string.
                        } else if (File.class.isAssignableFrom(value.getClass())) {
                            // A File becomes a file part with its content, and every other value
                            // is sent as text from String.valueOf.
                            FileBody bin = new FileBody((File) value);
                            reqEntity.addPart(name, bin);
                        } else {
                            reqEntity.addPart(name, new StringBody(String.valueOf(value)));
                        }
                    }
                    // Add the parmaters.
                    httpPost.setEntity(reqEntity);
                }
            } catch (Throwable t) {
                log.fatal(String.format("Problem creating HttpPost object from URL \"%s\"", url.toString()), t);
                throw new RuntimeException(t.getMessage(), t);
            }
        }
    }

    /**
     * If the response handler translates the object from the response, then the
     * type can be reset to be more specific.
     * 
     * @param request
     *            A request in the Resource pattern.
     * @param handler
     *            A handler the translated the InputStream from the result.
     * @return The object translated from the InputStream.
     */
    public List<M> get(String request, HttpResponseHandler<M> handler) {
        // Each call builds a new context and client, while reusing the runner's parameters and
        // cookies.
        return new ExecutionContextForGet(request).execute(handler);
    }

    /**
     * If the response handler translates the object from the response, then the
     * type can be reset to be more specific.
     * 
     * @param request
     *            A request in the Resource pattern.
     * @param handler
     *            A handler the translated the InputStream from the result.
     * @return The object translated from the InputStream.
     */
    public List<M> post(String request, HttpResponseHandler<M> handler) {
        // Works like get, but the values are also sent as a multipart body.
        return new ExecutionContextForPost(request).execute(handler);
    }
}
