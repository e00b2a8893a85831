// The example: plays the host's part for one generation session through the plug-in's client.
// Start: Example HOST PORT MODEL (the workspace is ./workspace).
package com.vd.cc.stub;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public final class Example {

	public static void main(final String[] args) throws Exception {
		final Display display = new Display();
		final Bundle plugin = EclipseHost.start(new File("workspace"), "protocol=http", "host=" + args[0], "port=" + args[1]);
		final CloudConnectorI client = (CloudConnectorI) plugin.loadClass("com.vd.cc.eclipse.client.rest.CloudConnectorRestClient").getConstructor().newInstance();
		final Thread session = new Thread(() -> {
			try {
				generate(client, Path.of(args[2]));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				display.wake();
			}
		});
		session.start();
		while (session.isAlive()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		EclipseHost.stop();
	}

	private static void generate(final CloudConnectorI client, final Path model) throws Exception {
		final Long generator = 1L;
		final ProjectList projects = client.getProjects();
		System.out.println("Projects: " + projects);
		final Long project = projects.keySet().iterator().next();
		client.startTransaction(project);
		System.out.println("Transaction started on project " + project);
		final LoadResultList targets;
		try (InputStream in = new FileInputStream(model.toFile())) {
			targets = client.load(project, generator, in);
		}
		System.out.println("Targets: " + targets);
		for (URI target : targets) {
			final File previous = model.resolveSibling(target.getPath()).toFile();
			try (InputStream oldContent = previous.isFile() ? new FileInputStream(previous) : null) {
				System.out.println("Transformed " + target + ": " + client.transform(project, generator, target, new TransformationRequest(), oldContent).content.trim());
			}
			try (InputStream content = client.getTargetContent(project, generator, target)) {
				System.out.print("Content of " + target + ": " + new String(content.readAllBytes(), StandardCharsets.UTF_8));
			}
			System.out.println("Target " + target + " errors " + client.getErrors(project, generator, target) + ", warnings " + client.getWarnings(project, generator, target) + ", infos " + client.getInfos(project, generator, target));
		}
		System.out.println("Generator errors " + client.getErrors(project, generator) + ", warnings " + client.getWarnings(project, generator) + ", infos " + client.getInfos(project, generator));
		System.out.println("Project errors " + client.getErrors(project) + ", warnings " + client.getWarnings(project) + ", infos " + client.getInfos(project));
		client.reset();
		System.out.println("Reset");
	}
}
