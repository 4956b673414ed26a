package com.newland.k21controller;

/**
 * Thrown when K21 can't be connected, or a transaction can't begin or end; carries the K21Status.
 */
public class ControllerException extends Exception {

	private static final long serialVersionUID = 3133229287383091066L;
	private K21Status status;

	/**
	 * The status is shown in brackets before the message, so it must not be null.
	 */
	public ControllerException(K21Status status, String msg, Throwable cause) {
		super(msg, cause);
		this.status = status;
	}

	public ControllerException(K21Status status, String msg) {
		super(msg);
		this.status = status;
	}

	public K21Status getK21Status() {
		return status;
	}

	@Override
	public String getLocalizedMessage() {
		// Gives e.g. "[BUSY]" followed by the message; a null message appears as "null".
		return new StringBuilder("[").append(status.name()).append("]")
				.append(super.getLocalizedMessage()).toString();
	}

}
