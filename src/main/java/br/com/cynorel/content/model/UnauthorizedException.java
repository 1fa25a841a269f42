/*
 * Subtype of ModelException; UserAccountLoader raises it when no auth token comes back, and every
 * constructor here forwards straight to the matching superclass constructor.
 */
package br.com.cynorel.content.model;

/**
 * Exception signalling that the user is not authorized.
 */
public class UnauthorizedException extends ModelException {

	private static final long serialVersionUID = -1070580559623413305L;

	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

	public UnauthorizedException(Throwable throwable) {
		super(throwable);
	}

	public UnauthorizedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
