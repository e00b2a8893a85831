package com.vd.cc.eclipse.client.rest;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of this plug-in, read from messages.properties beside this class.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.messages"; //$NON-NLS-1$

	public static String CloudConnectorRestClient_3;

	public static String CloudConnectorRestClient_7;

	public static String CloudConnectorRestClient_16;

	static {
		// Fills each public static String field below from the property of the same name in
		// messages.properties.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
