// Stand-in for the Eclipse IDE, which is not served as a runnable program: starts Equinox
// in-process with the bundles on the class path, and installs and starts the plug-in in it.
package com.vd.cc.stub;

import com.vd.cc.eclipse.client.rest.Activator;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class EclipseHost {

	/** Starts Eclipse on the workspace with the plug-in's preferences ("host=localhost"); gives the plug-in. */
	public static Bundle start(final File workspace, final String... preferences) throws Exception {
		final File metadata = new File(workspace, ".metadata");
		final File settings = new File(metadata, ".plugins/org.eclipse.core.runtime/.settings");
		settings.mkdirs();
		final StringBuilder lines = new StringBuilder();
		for (String preference : preferences) {
			lines.append(Activator.PLUGIN_ID).append('.').append(preference).append('\n');
		}
		Files.writeString(new File(settings, Activator.PLUGIN_ID + ".prefs").toPath(), lines);
		final File masterPassword = new File(metadata, "secure_storage_password");
		if (!masterPassword.exists()) {
			Files.writeString(masterPassword.toPath(), UUID.randomUUID().toString());
		}

		final StringBuilder bundles = new StringBuilder();
		final Set<String> names = new HashSet<>(Set.of("org.eclipse.osgi"));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(entry)) {
					final Manifest manifest = jar.getManifest();
					final String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
					if (name != null && names.add(name.split(";")[0].trim())) {
						bundles.append(",reference:").append(new File(entry).getAbsoluteFile().toURI()).append("@start");
					}
				}
			}
		}
		final Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.substring(1));
		properties.put("osgi.configuration.area", Files.createTempDirectory("configuration").toUri().toString());
		properties.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		// No application is run, unlike the Eclipse IDE, which runs its workbench application;
		// only the bundles are started.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "org.eclipse.swt.*,com.vd.cc.api,com.vd.communication.*,org.apache.http.*");
		EclipseStarter.setInitialProperties(properties);
		final BundleContext context = EclipseStarter.startup(new String[] {
				"-eclipse.keyring", new File(metadata, "secure_storage").getAbsolutePath(),
				"-eclipse.password", masterPassword.getAbsolutePath() }, null);
		final Bundle plugin = context.installBundle("reference:" + EclipseHost.class.getProtectionDomain().getCodeSource().getLocation());
		plugin.start();
		return plugin;
	}

	public static void stop() throws Exception {
		EclipseStarter.shutdown();
	}
}
