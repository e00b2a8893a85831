// Stand-in for the maker's exception, which no registry serves: a call the cloud connector failed.
package com.vd.communication.exception;

public class CloudConnectorException extends Exception {
	private static final long serialVersionUID = 1L;

	public CloudConnectorException(final String message) {
		super(message);
	}
}
