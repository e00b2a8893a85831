package com.vd.cc.eclipse.client.rest;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * The plug-in ID of the plug-in
	 */
	public static final String PLUGIN_ID = "com.vd.jenerateit-eclipse-client-rest"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	
	// The secure encoded storage for the credentials
    private ISecurePreferences serverNode = null;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
    public void start(BundleContext context) throws Exception {
		super.start(context);
		
        plugin = this;
		
        // The node is created once per plug-in start; CloudConnectorRestClient reads it through
        // getCredentialsNode, so the client must be constructed after start has run.
        this.serverNode = SecurePreferencesFactory.getDefault().node("cc/server");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
    public void stop(BundleContext context) throws Exception {
		// Clearing the shared instance before super.stop makes getDefault return null to late
		// callers instead of a stopping plug-in.
		plugin = null;
		this.serverNode = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Returns null before start and after stop.
		return plugin;
	}

	/**
	 * the encoded storage for the credentials
	 * @return the secure preferences node holding the server credentials
	 */
    public final ISecurePreferences getCredentialsNode() {
        return serverNode;
    }

}
