package br.com.cynorel.content.model;

/**
 * Error of the REST layer. Its message is meant to be shown to the user.
 */
public class ModelException extends Exception {

	/**
	 * A fixed value keeps the serialized form compatible across builds, since exceptions are
	 * Serializable.
	 */
	private static final long serialVersionUID = 3640226381127245213L;

	public ModelException() {
		super();
	}

	public ModelException(String detailMessage) {
		super(detailMessage);
	}

	public ModelException(Throwable throwable) {
		super(throwable);
	}

	public ModelException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
