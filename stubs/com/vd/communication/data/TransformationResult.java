// Stand-in for the maker's data value, which no registry serves: the content that a transform generated.
package com.vd.communication.data;

import java.io.Serializable;

public class TransformationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String content;

	public TransformationResult(final String content) {
		this.content = content;
	}
}
