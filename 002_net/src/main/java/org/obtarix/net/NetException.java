package org.obtarix.net;

/**
 * An exception for the net module.
 *
 */
public class NetException extends RuntimeException {

    private static final long serialVersionUID = 79347556969894985L;

    private NetExceptionCode code;

    /**
     * General exception method.
     * 
     * @param code
     *            An exception code.
     * @param messageParams
     *            An optional list of message parameters.
     */
    public NetException(NetExceptionCode code, Object... messageParams) {
        // The message is resolved from the resource bundle here, so a null code or a missing key
        // fails when the exception is built, not when its message is read.
        super(code.getMessage(messageParams));
        this.code = code;
    }

    /**
     * General exception method.
     * 
     * @param code
     *            An exception code.
     * @param throwable
     *            A throwable the lead to this exception.
     * @param messageParams
     *            An optional list of message parameters.
     */
    public NetException(NetExceptionCode code, Throwable throwable, Object... messageParams) {
        super(code.getMessage(messageParams), throwable);
        this.code = code;
    }

    /**
     * Get the exception code.
     * 
     * @return The exception code.
     */
    public NetExceptionCode getCode() {
        return code;
    }
}
