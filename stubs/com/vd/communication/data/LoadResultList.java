// Stand-in for the maker's data value, which no registry serves: the targets that a loaded model plans.
package com.vd.communication.data;

import java.net.URI;
import java.util.ArrayList;

public class LoadResultList extends ArrayList<URI> {
	private static final long serialVersionUID = 1L;
}
