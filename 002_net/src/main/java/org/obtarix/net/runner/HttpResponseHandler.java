package org.obtarix.net.runner;

import java.io.InputStream;
import java.util.List;

/**
 * A response handler interface.
 * 
 * @param <M>
 *            The type to return. The type can be specialized by the
 *            implementation of the interface.
 */
public interface HttpResponseHandler<M> {

    /**
     * Create a List object from the HTTP response.
     * 
     * @param inputStream
     *            The InputStream from the HTTP response.
     * @return A List object translated based on the inputStream type.
     */
    List<M> response(InputStream inputStream);
}
