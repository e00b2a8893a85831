// Stand-in for the maker's data value, which no registry serves: the texts of errors, warnings or infos.
package com.vd.communication.data;

import java.util.ArrayList;

public class Messages extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
}
