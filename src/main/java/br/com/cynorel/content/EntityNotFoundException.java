/*
 * Checked exception raised by DatabaseFacade.getId when a query matches no row;
 * getFavoriteByEntity catches it and returns null instead.
 */
package br.com.cynorel.content;

public class EntityNotFoundException extends Exception {

	private static final long serialVersionUID = 157928410017561124L;

	public EntityNotFoundException() {
		super();
	}

	public EntityNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public EntityNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public EntityNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
