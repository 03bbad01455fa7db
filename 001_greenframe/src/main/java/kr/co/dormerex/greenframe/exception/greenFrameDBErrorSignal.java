/*
 * Subclass of greenFrameErrorSignal for database failures. Its three constructors pass code,
 * detail message and cause straight to the parent, and OrmStandardEngine throws it with code
 * DBError.
 */
package kr.co.dormerex.greenframe.exception;

/**
 * greenFrame database error signal, thrown by the data access services.
 */
public class greenFrameDBErrorSignal extends greenFrameErrorSignal {
	static final long serialVersionUID = 4180369231763580471L;

	public greenFrameDBErrorSignal(String aErrorCode, Throwable exception) {
		super(aErrorCode, exception);
	}

	public greenFrameDBErrorSignal(String aErrorCode, String detailMessage) {
		super(aErrorCode, detailMessage);
	}

	public greenFrameDBErrorSignal(String aErrorCode, String detailMessage, Throwable exception) {
		super(aErrorCode, detailMessage, exception);
	}
}
