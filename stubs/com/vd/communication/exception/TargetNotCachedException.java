// Stand-in for the maker's exception, which no registry serves: a target that the last load did not plan.
package com.vd.communication.exception;

public class TargetNotCachedException extends CloudConnectorException {
	private static final long serialVersionUID = 1L;

	public TargetNotCachedException(final String message) {
		super(message);
	}
}
