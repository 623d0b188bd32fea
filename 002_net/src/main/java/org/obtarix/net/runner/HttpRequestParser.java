/*
 * Splits a request pattern into a resource and a list of parameter names. The resource is the text
 * before the first question mark. Names are found by dropping every & and = and then splitting on
 * ?, so "/r?a=?b=" gives resource "/r" and names [a, b].
 */
package org.obtarix.net.runner;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class HttpRequestParser {

    private Logger log = Logger.getLogger(getClass());

    private String resource;
    private List<String> parameters;

    private void setResource(String request) {
        String[] split = request.split("\\?");
        resource = split[0];
        log.info("Resource=\"" + resource + "\"");
    }

    private void setParameters(String request) {
        parameters = new ArrayList<String>();
        // Because & is removed rather than split on, "/r?a=&b=" yields the single name "ab".
        request = request.replace("&", "");
        request = request.replace("=", "");
        String[] split = request.split("\\?");
        for (int i = 1; i < split.length; i++) {
            log.info("Add parameter name=\"" + split[i] + "\"");
            parameters.add(split[i]);
        }
    }

    public HttpRequestParser(String request) {
        setResource(request);
        setParameters(request);
    }

    public String getResource() {
        return resource;
    }

    public List<String> getParameters() {
        return parameters;
    }
}
