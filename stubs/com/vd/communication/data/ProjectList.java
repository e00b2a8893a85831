// Stand-in for the maker's data value, which no registry serves: the projects by id.
package com.vd.communication.data;

import java.util.LinkedHashMap;

public class ProjectList extends LinkedHashMap<Long, String> {
	private static final long serialVersionUID = 1L;
}
