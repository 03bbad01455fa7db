package kr.co.dormerex.greenframe.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * greenFrame Error signal class
 * Provide constructors for frame errors
 */
public class greenFrameErrorSignal extends RuntimeException {
    /**
     * Fixed value keeps serialized instances compatible while the class layout stays the same.
     */
    static final long serialVersionUID = 9023275698421312312L;

    // -------------------------------------------------------------------------
    // MEMBER VARIABLES
    // -------------------------------------------------------------------------
    protected Log log = LogFactory.getLog( getClass() );
    private String errorCode;

    // -------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------
    /**
     * Construct a <code>greenFrameErrorSignal</code> with the specified error code and the message of the given exception.
     * @param aErrorCode error code
     * @param exception exception
     */
    public greenFrameErrorSignal(String aErrorCode, Throwable exception) {
        // The cause is not attached here, unlike the three-argument constructor; a null message
        // gives "code: null", and a null exception throws NullPointerException.
        super(makeMessage(aErrorCode, exception.getMessage()));
        this.errorCode = aErrorCode;
        // Every construction logs its full message at debug level.
        if (log.isDebugEnabled() == true) {
            log.debug(super.getMessage());
        }
    }

    /**
     * Construct a <code>greenFrameErrorSignal</code> with the specified error code and detail message.
     * @param aErrorCode error code
     * @param detailMessage detail message
     */
    public greenFrameErrorSignal(String aErrorCode, String detailMessage) {
        super(makeMessage(aErrorCode, detailMessage));
        this.errorCode = aErrorCode;
        if (log.isDebugEnabled() == true) {
            log.debug(super.getMessage());
        }
    }

    /**
     * Construct a <code>greenFrameErrorSignal</code> with the specified detail message and nested exception and specified error code. 
     * @param aErrorCode error code
     * @param detailMessage detail message
     * @param exception exception
     */
    public greenFrameErrorSignal(String aErrorCode, String detailMessage, Throwable exception) {
        // Keeps the cause so its stack trace is still reachable.
        super(makeMessage(aErrorCode, detailMessage), exception);
        this.errorCode = aErrorCode;
        if (log.isDebugEnabled() == true) {
            log.debug(super.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // METHOD
    // -------------------------------------------------------------------------
    /**
     * Returns error code.
     * @return error code
     */
    public String getErrorCode() {
        // Returned as passed in, not parsed back out of the message.
        return errorCode;
    }

    /**
     * Make exception message format[errorCode: detailMessage].
     * @param aErrorCode error code
     * @param detailMessage detail message
     * @return message format 
     */
    public static String makeMessage(String aErrorCode, String detailMessage) {
        // For example, ("E100", "timeout") gives "E100: timeout"; null arguments print as "null".
        return String.format("%s: %s", aErrorCode, detailMessage);
    }

}
