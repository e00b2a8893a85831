/*
 * Implements CloudConnectorI by forwarding each call to a CloudConnector built for the host
 * currently set in the plug-in preference store, with one connector cached per host name. Each
 * host's credentials are read from a child of the Activator's secure storage node; when they are
 * missing, or when a call throws SecurityException, a dialog on the UI thread asks for them and
 * can save them. A preference listener pushes timeout changes into the cached connectors, and on
 * any other change resets and drops them so the next call builds new ones. The listener and
 * getCloudConnector share the instance lock that guards the map.
 */
package com.vd.cc.eclipse.client.rest;

import com.gs.vd.eclipse.core.dialog.CredentialsDialog;
import com.vd.cc.api.CloudConnectorI;
import com.vd.cc.client.rest.CloudConnector;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.auth.Credentials;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;
import org.jenerateit.util.StringTools;

/**
 * The class CloudConnectorRestClient.
 * This class is derived from CloudConnectorI. It delegates to a cloud connector per configured host
 * and requests the user credentials in a plug-in of eclipse when they are missing or rejected.
 *
 * @see CloudConnectorI
 */
public class CloudConnectorRestClient implements CloudConnectorI {

	/**
	 * Credentials handed to the connector for one host; the user name and password are read from
	 * secure storage once, and the dialog is opened lazily on the first getter call that finds
	 * either value empty.
	 */
	private class CCCredentials implements Credentials {

        /**
         * Replaced by the dialog's values on OK, whether or not the user chose to save them, so
         * the rest of the session reuses what was typed.
         */
        private String userName = null;
		private String password = null;
		final String host;
		
		/**
		 * Reads "username" and "password" from the host's child node; on a StorageException the
		 * error is logged and the fields stay null, so the first getter call opens the dialog.
		 */
		public CCCredentials(final String host) {
		    this.host = host;
		    try {
    		    userName = getHostNode().get("username", null);
    		    password = getHostNode().get("password", null);
		    } catch (final StorageException e) {
	            Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while read secure preference", e)); //$NON-NLS-1$
		    }
		}

        @Override
		public Principal getUserPrincipal() {
			// Prompts first if either value is missing; after an OK with an empty user name this
			// still returns null rather than a principal.
			requestUserCredentialsIfNotPresent();
			return StringTools.isText(userName) ? new Principal() {
				@Override
				public String getName() {
					return userName;
				}
			} : null;
		}
    
		@Override
		public String getPassword() {
			// Uses the same check as getUserPrincipal, so whichever getter the connector calls
			// first is the one that may block on the dialog.
			requestUserCredentialsIfNotPresent();
			return password;
		}

		/** request user credentials if not already set (by the constructor or {@link CCCredentials#requestUserCredentials()}) 
		 *
		 */
		private void requestUserCredentialsIfNotPresent() {
			// One missing value is enough to prompt: a stored name without a stored password opens
			// the dialog, pre-filled with that name.
			if (!StringTools.isText(userName) || !StringTools.isText(password)) {
				requestUserCredentials();
			}
		}
		
		/**
		 * Opens the dialog unconditionally; the request methods call this directly after a
		 * SecurityException, because the values they already hold were rejected.
		 */
		private void requestUserCredentials() {
			UIJob job = new UIJob(Display.getDefault(), Messages.CloudConnectorRestClient_3) {
				@Override
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					try {
						// The dialog is pre-filled with the host and the current values, which may
						// be null.
						CredentialsDialog cd = new CredentialsDialog(Display.getDefault().getActiveShell(), host, userName, password);
						if (cd.open() == Dialog.OK) {
							CCCredentials.this.userName = cd.getUserName();
							CCCredentials.this.password = cd.getPassword();
							// With save checked, the user name is stored unencrypted and the
							// password encrypted, as set by the last argument of put.
							if (cd.isSave()) {
							    getHostNode().put("username", cd.getUserName(), false);
							    getHostNode().put("password", cd.getPassword(), true);
							}							
							return Status.OK_STATUS;
						}
					} catch (StorageException se) {
			            // The in-memory values are already updated, so a failed save is only
			            // logged and the job still reports OK, letting the request go on.
			            Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while write to secure preferences", se)); //$NON-NLS-1$
			            return Status.OK_STATUS;
					}
					// Any close other than OK leads here, and the waiting caller turns it into a
					// RuntimeException.
					return Status.CANCEL_STATUS;
				}
			};
			// The job runs on the UI thread while join blocks the calling thread until the dialog
			// is closed.
			job.schedule();
			try {
				job.join();
				// A cancel becomes an unchecked exception; it escapes the request method and ends
				// its retry recursion.
				if (!job.getResult().isOK()) {
					throw new RuntimeException(Messages.CloudConnectorRestClient_7);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the call as a cancel does.
				Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while wait for user input", e)); //$NON-NLS-1$
				// Restores the interrupt flag that join cleared by throwing.
				Thread.currentThread().interrupt();
				throw new RuntimeException(Messages.CloudConnectorRestClient_7, e);
			}
		}

        /**
         * One child node per host under the Activator's node, so credentials saved for one host
         * are never offered for another.
         */
        private ISecurePreferences getHostNode() {
            return credentialsNode.node(host);
        }

	}

    /**
     * Keeps the connector together with the credentials object it uses, so a request method can
     * re-prompt exactly the credentials that were rejected.
     */
    private class CloudConnectorContainer {
        private final CCCredentials credentials;
        private final CloudConnector connector;

        public CloudConnectorContainer(final CCCredentials credentials, final CloudConnector connector) {
            this.credentials = credentials;
            this.connector = connector;
        }
        
    }
    
    /**
     * Kept in a field so the same listener instance registered in the constructor stays reachable.
     */
    private final IPropertyChangeListener propertyListener;

    /**
     * Read once when the client is created; Activator.getDefault() returns null before start, so
     * construction needs a started plug-in.
     */
    private final ISecurePreferences credentialsNode = Activator.getDefault().getCredentialsNode();

    /**
     * Keyed by the host preference string alone; protocol, port or path changes only take effect
     * because the listener clears the map.
     */
    private final Map<String, CloudConnectorContainer> connectors = new LinkedHashMap<String, CloudConnectorContainer>();

    /**
	 * Instantiates a new cloud connector rest client.
	 * The cloud connectors are created lazily and updated when the preferences change.
	 *
	 * @throws CoreException
	 *             the core exception
	 * @throws URISyntaxException
	 *             the URI syntax exception
	 * @throws IOException
	 *             the IO exception
	 */
    public CloudConnectorRestClient() throws CoreException, URISyntaxException, IOException {
        
        // Preference changes arrive on whichever thread set them, so the work is done under the
        // client's lock.
        this.propertyListener = new IPropertyChangeListener() {
            
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                // Same monitor as the synchronized getCloudConnector, so the map is never changed
                // while a connector is being looked up or created.
                synchronized (CloudConnectorRestClient.this) { // the lock of getCloudConnector
                    // Timeout changes are pushed into the existing connectors.
                    if (event.getProperty().compareTo(Activator.PLUGIN_ID + ".connect.timeout") == 0) { //$NON-NLS-1$
                        // The new value is read back from the store and pushed into each cached
                        // connector; nothing is rebuilt, so credentials typed in this session
                        // survive.
                        for (CloudConnectorContainer ccc : connectors.values()) {
                            ccc.connector.setConnectionTimeout(Activator.getDefault().getPreferenceStore().getInt(event.getProperty()));
                        }
                    } else if (event.getProperty().compareTo(Activator.PLUGIN_ID + ".read.timeout") == 0) { //$NON-NLS-1$
                        for (CloudConnectorContainer ccc : connectors.values()) {
                            ccc.connector.setReadTimeout(Activator.getDefault().getPreferenceStore().getInt(event.getProperty()));
                        }
                    } else {
                        // Any other property, such as host, protocol or port, resets every cached
                        // connector; a failed reset is logged and the loop continues so each one
                        // is tried.
                        for (CloudConnectorContainer ccc : connectors.values()) {
                            try {
                                ccc.connector.reset();
                            } catch (Exception e) {
                                Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Error while reset the Cloud-Connector instance", e)); //$NON-NLS-1$
                            }
                        }
                        // After clearing, the next request builds a new connector and new
                        // credentials from storage, so values typed in the dialog but not saved
                        // must be entered again.
                        connectors.clear();
                    }
                }
            }

        };
        // Registration with the plug-in store is what makes the cached connectors follow later
        // preference edits.
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this.propertyListener);
	}

    private synchronized CloudConnectorContainer getCloudConnector() throws IOException {
        // This one string is the map key, the URI host and the name of the secure storage child
        // node.
        final String host = Activator.getDefault().getPreferenceStore().getString(Activator.PLUGIN_ID + ".host"); // host for which we request a connector
        
        if (!this.connectors.containsKey(host)) {
            try {
                // The credentials only read storage here; a dialog opens later, when the connector
                // first asks for a user name or password.
                final CCCredentials credentials = new CCCredentials(host); // create new credentials
                final CloudConnector cc = new CloudConnector( // create cloud connector
                    new URI(
                            Activator.getDefault().getPreferenceStore().getString(Activator.PLUGIN_ID + ".protocol"), //$NON-NLS-1$
                            null,
                            Activator.getDefault().getPreferenceStore().getString(Activator.PLUGIN_ID + ".host"), //$NON-NLS-1$
                            Activator.getDefault().getPreferenceStore().getInt(Activator.PLUGIN_ID + ".port"), //$NON-NLS-1$
                            new StringBuilder()
                                    .append("/ccdelegate") //$NON-NLS-1$
                                    .append("/") //$NON-NLS-1$
                                    .append("1.0") //$NON-NLS-1$
                                    .append("/") //$NON-NLS-1$
                                    .append("jaxrs") //$NON-NLS-1$
                                    .append("/") //$NON-NLS-1$
                                    .toString(),
                            null,
                            null
                    ),
                    Activator.getDefault().getPreferenceStore().getInt(Activator.PLUGIN_ID + ".connect.timeout"), //$NON-NLS-1$
                    Activator.getDefault().getPreferenceStore().getInt(Activator.PLUGIN_ID + ".read.timeout"), //$NON-NLS-1$
                    credentials
                );
                // Only a connector built without error is cached, so a bad URI is retried on every
                // call until the preferences change.
                this.connectors.put(host, new CloudConnectorContainer(credentials, cc));
            } catch (URISyntaxException e) {
                 // A URISyntaxException from bad protocol or host values reaches callers as an
                 // IOException carrying the original message.
                 throw new IOException(Messages.CloudConnectorRestClient_16 + e.getMessage());
            }
        }
        return this.connectors.get(host);
    }
    
    /*
     * (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#reset()
     */
    @Override
    public void reset() throws CloudConnectorException, SecurityException, IOException {
        // Resets only the current host's connector and, unlike the other calls, has no credential
        // retry.
        getCloudConnector().connector.reset();
    }

    /*
     * (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getProjects()
     */
    @Override
    public ProjectList getProjects() throws CloudConnectorException, SecurityException, IOException {
        // Pattern shared by the request methods: on SecurityException ask for credentials, then
        // call again; this repeats until success, another exception, or a cancel that throws
        // RuntimeException.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getProjects();
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        // The recursive call runs getCloudConnector again, so it uses a new connector if a
        // preference change cleared the map during the dialog.
        return getProjects(); // if we come here, we requested new credentials
    }
    
    /*
     * (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#startTransaction(java.lang.Long)
     */
    @Override
    public void startTransaction(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            ccc.connector.startTransaction(projectId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
            // The retry is made inside the catch block; the effect is the same as in the methods
            // that retry after it.
            startTransaction(projectId);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#load(java.lang.Long, java.lang.Long, java.io.InputStream)
     */
    @Override
    public LoadResultList load(final Long projectId, final Long generatorId, final InputStream model) throws CloudConnectorException, SecurityException, IOException {
        final CloudConnectorContainer ccc = getCloudConnector();
        // The stream is read fully into memory because the first attempt consumes it; each attempt
        // gets a new ByteArrayInputStream over the same bytes.
        final byte[] data = model.readAllBytes(); // kept for a retry
        try {
            return ccc.connector.load(projectId, generatorId, new ByteArrayInputStream(data));
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return load(projectId, generatorId, new ByteArrayInputStream(data)); // if we come here, we requested new credentials
    }
    
    /*
     * (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#transform(java.lang.Long, java.lang.Long, java.net.URI, com.vd.communication.data.TransformationRequest, java.io.InputStream)
     */
    @Override
    public TransformationResult transform(final Long projectId, final Long generatorId, final URI target, final TransformationRequest request, final InputStream oldContent) throws CloudConnectorException, TargetNotCachedException, SecurityException, IOException {
        final CloudConnectorContainer ccc = getCloudConnector();
        // A null oldContent stays null on every attempt, and non-null content is buffered in the
        // same way as in load.
        final byte[] data = oldContent == null ? null : oldContent.readAllBytes(); // kept for a retry
        try {
            return ccc.connector.transform(projectId, generatorId, target, request, data == null ? null : new ByteArrayInputStream(data));
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return transform(projectId, generatorId, target, request, data == null ? null : new ByteArrayInputStream(data)); // if we come here, we requested new credentials
    }
    
    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getTargetContent(java.lang.Long, java.lang.Long, java.net.URI)
     */
    @Override
    public InputStream getTargetContent(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            // The stream comes straight from the connector and is handed to the caller unread.
            return ccc.connector.getTargetContent(projectId, generatorId, target);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getTargetContent(projectId, generatorId, target); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getErrors(java.lang.Long)
     */
    @Override
    public com.vd.communication.data.Messages getErrors(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
        // The return type is written fully qualified because plain Messages in this package is the
        // class holding the dialog texts used above.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getErrors(projectId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getErrors(projectId); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getWarnings(java.lang.Long)
     */
    @Override
    public com.vd.communication.data.Messages getWarnings(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
        // Same retry pattern as getErrors, for warnings of the whole project.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getWarnings(projectId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getWarnings(projectId); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getInfos(java.lang.Long)
     */
    @Override
    public com.vd.communication.data.Messages getInfos(final Long projectId) throws CloudConnectorException, SecurityException, IOException {
        // Same retry pattern, for infos of the whole project.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getInfos(projectId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getInfos(projectId); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getErrors(java.lang.Long, java.lang.Long)
     */
    @Override
    public com.vd.communication.data.Messages getErrors(final Long projectId, final Long generatorId) throws CloudConnectorException, SecurityException, IOException {
        // Narrows the messages to one generator of the project; the retry passes both ids on
        // unchanged.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getErrors(projectId, generatorId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getErrors(projectId, generatorId); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getWarnings(java.lang.Long, java.lang.Long)
     */
    @Override
    public com.vd.communication.data.Messages getWarnings(final Long projectId, final Long generatorId) throws CloudConnectorException, SecurityException, IOException {
        // Same retry pattern as the two-argument getErrors, for warnings.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getWarnings(projectId, generatorId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getWarnings(projectId, generatorId); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getInfos(java.lang.Long, java.lang.Long)
     */
    @Override
    public com.vd.communication.data.Messages getInfos(final Long projectId, final Long generatorId) throws CloudConnectorException, SecurityException, IOException {
        // Same retry pattern as the two-argument getErrors, for infos.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getInfos(projectId, generatorId);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getInfos(projectId, generatorId); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getErrors(java.lang.Long, java.lang.Long, java.net.URI)
     */
    @Override
    public com.vd.communication.data.Messages getErrors(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
        // Narrows the messages further to one target URI, which is passed on unchanged on each
        // retry.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getErrors(projectId, generatorId, target);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getErrors(projectId, generatorId, target); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getWarnings(java.lang.Long, java.lang.Long, java.net.URI)
     */
    @Override
    public com.vd.communication.data.Messages getWarnings(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
        // Same retry pattern as the three-argument getErrors, for warnings.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getWarnings(projectId, generatorId, target);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getWarnings(projectId, generatorId, target); // if we come here, we requested new credentials
    }

    /* (non-Javadoc)
     * @see com.vd.cc.api.CloudConnectorI#getInfos(java.lang.Long, java.lang.Long, java.net.URI)
     */
    @Override
    public com.vd.communication.data.Messages getInfos(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, SecurityException, IOException {
        // Same retry pattern as the three-argument getErrors, for infos; a cancel in the dialog
        // ends it with RuntimeException.
        final CloudConnectorContainer ccc = getCloudConnector();
        try {
            return ccc.connector.getInfos(projectId, generatorId, target);
        } catch (SecurityException e) {
            ccc.credentials.requestUserCredentials();
        }
        return getInfos(projectId, generatorId, target); // if we come here, we requested new credentials
    }
    
}
