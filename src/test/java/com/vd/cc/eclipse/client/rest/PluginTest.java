package com.vd.cc.eclipse.client.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vd.cc.api.CloudConnectorI;
import com.vd.cc.stub.CloudConnectorServer;
import com.vd.cc.stub.EclipseHost;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The jobs of the plug-in, run inside Eclipse's runtime against the stand-in server. Calls that may
 * ask for credentials run on another thread while this one, the UI thread, answers the dialogs.
 */
public class PluginTest {

	private static final Display display = new Display();
	private static final Deque<String[]> answers = new ArrayDeque<>();
	private static int dialogs;
	private static final HttpServer server;
	private static final Bundle plugin;

	static {
		try {
			server = CloudConnectorServer.start(0, "alice", "secret", "Shop", "Billing");
			plugin = EclipseHost.start(Files.createTempDirectory("workspace").toFile(), "protocol=http", "host=localhost", "port=" + server.getAddress().getPort());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		respond();
	}

	/** Answers each open credentials dialog with the next answer (user name, password, and "save" to tick it), or cancels it where none is left. */
	private static void respond() {
		for (Shell shell : display.getShells()) {
			final List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			final List<Text> texts = new ArrayList<>();
			controls.stream().filter(Text.class::isInstance).forEach(text -> texts.add((Text) text));
			if (texts.size() == 2) {
				dialogs++;
				final String[] answer = answers.poll();
				for (Control control : controls) {
					if (answer != null && (control.getStyle() & SWT.CHECK) != 0) {
						((Button) control).setSelection(answer.length > 2);
					}
				}
				if (answer != null) {
					texts.get(0).setText(answer[0]);
					texts.get(1).setText(answer[1]);
				}
				final Integer button = answer == null ? IDialogConstants.CANCEL_ID : IDialogConstants.OK_ID;
				controls.stream().filter(control -> button.equals(control.getData())).findFirst().get().notifyListeners(SWT.Selection, null);
			}
		}
		display.timerExec(100, PluginTest::respond);
	}

	private static void collect(final Composite parent, final List<Control> controls) {
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				collect((Composite) control, controls);
			}
		}
	}

	/** Runs the call on another thread and dispatches the UI events until it is done. */
	private static <T> T run(final Callable<T> call) throws Exception {
		final FutureTask<T> task = new FutureTask<>(call) {
			@Override
			protected void done() {
				display.wake();
			}
		};
		new Thread(task).start();
		while (!task.isDone()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		try {
			return task.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Sees an object of the running plug-in through the same interface on this side of the framework. */
	private static <T> T view(final Object target, final Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			final Object result = plugin.loadClass(type.getName()).getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
			return method.getReturnType().isInterface() ? view(result, method.getReturnType()) : result;
		}));
	}

	private static Object activator(final String method) throws Exception {
		final Class<?> activator = plugin.loadClass(Activator.class.getName());
		return activator.getMethod(method).invoke(activator.getMethod("getDefault").invoke(null));
	}

	private static String message(final String key) throws Exception {
		return (String) plugin.loadClass(Messages.class.getName()).getField(key).get(null);
	}

	private static ISecurePreferences storedCredentials() throws Exception {
		return view(activator("getCredentialsNode"), ISecurePreferences.class).node("localhost");
	}

	private static IPreferenceStore preferences() throws Exception {
		return view(activator("getPreferenceStore"), IPreferenceStore.class);
	}

	/** A new client as the maker's tooling creates it, with the right credentials stored. */
	private static CloudConnectorI client() throws Exception {
		storedCredentials().put("username", "alice", false);
		storedCredentials().put("password", "secret", true);
		return (CloudConnectorI) plugin.loadClass(CloudConnectorRestClient.class.getName()).getConstructor().newInstance();
	}

	private static InputStream model(final String text) {
		return new ByteArrayInputStream(text.getBytes(UTF_8));
	}

	@Test
	public void eclipseStartsAndStopsThePlugin() throws Exception {
		assertEquals(Bundle.ACTIVE, plugin.getState());
		assertEquals("/cc/server", view(activator("getCredentialsNode"), ISecurePreferences.class).absolutePath());
		plugin.stop();
		assertNull(plugin.loadClass(Activator.class.getName()).getMethod("getDefault").invoke(null));
		plugin.start();
	}
}
