// Stand-in for the maker's data value, which no registry serves: a transform's request, with no
// member that this plug-in calls.
package com.vd.communication.data;

import java.io.Serializable;

public class TransformationRequest implements Serializable {
	private static final long serialVersionUID = 1L;
}
