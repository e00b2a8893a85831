/*
 * Integration tests of the plug-in: the static initializer starts an in-memory server on a free
 * port and an Equinox host whose plug-in is set to reach it, then starts a repeating SWT timer
 * that answers credential dialogs from the answers queue. Calls that may prompt go through run,
 * which executes them on a worker thread while this thread dispatches events so the timer can
 * fire. Plug-in classes are reached by reflection and proxies. Server state, stored credentials
 * and preferences are shared by all tests, so preference changes are undone in finally blocks.
 */
package com.vd.cc.eclipse.client.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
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
import java.util.concurrent.TimeUnit;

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

/** The jobs, run in Eclipse's runtime; this thread is the UI thread and answers the dialogs. */
public class PluginTest {

	/**
	 * Created during class initialization, so the loading thread owns it; SWT allows widget access
	 * only there, so respond and the loop in run must stay on it.
	 */
	private static final Display display = new Display();
	/**
	 * Each entry holds a user name, a password and an optional third element whose mere presence
	 * ticks the save box; respond takes one per dialog.
	 */
	private static final Deque<String[]> answers = new ArrayDeque<>();
	private static int dialogs;
	private static final HttpServer server;
	private static final Bundle plugin;

	static {
		try {
			// The server numbers projects from 1 in the order given, hence the expected "{1=Shop,
			// 2=Billing}".
			server = CloudConnectorServer.start(0, "alice", "secret", "Shop", "Billing");
			plugin = EclipseHost.start(Files.createTempDirectory("workspace").toFile(), "protocol=http", "host=localhost", "port=" + server.getAddress().getPort());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// respond reschedules itself, but SWT timers fire only while this thread reads and
		// dispatches events.
		respond();
	}

	/** Fills each open dialog with the next answer (user name, password, "save"), or cancels it. */
	private static void respond() {
		// A shell with exactly two text fields is taken as the credentials dialog; other shells
		// are left alone.
		for (Shell shell : display.getShells()) {
			final List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			final List<Text> texts = new ArrayList<>();
			controls.stream().filter(Text.class::isInstance).forEach(text -> texts.add((Text) text));
			if (texts.size() == 2) {
				dialogs++;
				final String[] answer = answers.poll();
				if (answer != null) {
					texts.get(0).setText(answer[0]);
					texts.get(1).setText(answer[1]);
					// Sets every check box: {"alice", "secret", "save"} ticks it, {"alice",
					// "secret"} clears it.
					controls.stream().filter(control -> (control.getStyle() & SWT.CHECK) != 0).forEach(check -> ((Button) check).setSelection(answer.length > 2));
				}
				// An empty queue cancels the dialog, which is how
				// asksAgainForAnEmptyPasswordAndFailsOnCancel makes the call fail.
				final Integer button = answer == null ? IDialogConstants.CANCEL_ID : IDialogConstants.OK_ID;
				// JFace keeps each button's id as its widget data; firing Selection on that button
				// acts as a click and closes the dialog.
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

	/** Runs the call on another thread, dispatching UI events for 30 seconds at most. */
	private static <T> T run(final Callable<T> call) throws Exception {
		// Runs on the worker thread when the call ends; waking the display lets the sleep below
		// return at once.
		final FutureTask<T> task = new FutureTask<>(call) {
			@Override
			protected void done() {
				display.wake();
			}
		};
		new Thread(task).start();
		final long end = System.currentTimeMillis() + 30000;
		while (!task.isDone() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		try {
			// After 30 seconds a still-running call makes the zero wait throw TimeoutException;
			// the worker thread keeps running.
			return task.get(0, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapped so assertThrows sees the call's own exception, such as the
			// SocketTimeoutException in appliesChangedPreferences.
			throw (Exception) e.getCause();
		}
	}

	/** Sees an object of the plug-in through this side's interface. */
	private static <T> T view(final Object target, final Class<T> type) {
		// The bundle may hold its own copy of a library type, a different Class, so each call is
		// forwarded by name and parameter types to the bundle's copy; interface results are
		// wrapped again, so ISecurePreferences.node gives another proxy.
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

	/** A new client as the maker's tooling creates it. */
	private static CloudConnectorI newClient() throws Exception {
		// The cast works because EclipseHost boot-delegates com.vd.cc.api, so both sides share one
		// CloudConnectorI.
		return (CloudConnectorI) plugin.loadClass(CloudConnectorRestClient.class.getName()).getConstructor().newInstance();
	}

	/** A new client, with the right credentials stored. */
	private static CloudConnectorI client() throws Exception {
		storedCredentials().put("username", "alice", false);
		storedCredentials().put("password", "secret", true);
		return newClient();
	}

	/** Changes a preference on another thread, since the listeners of earlier clients may ask for credentials. */
	private static void setPreference(final String name, final int value) throws Exception {
		run(() -> {
			preferences().setValue(Activator.PLUGIN_ID + name, value);
			return null;
		});
	}

	/**
	 * The text form lets appliesChangedPreferences show that "1500" stored as a string still takes
	 * effect.
	 */
	private static void setPreference(final String name, final String value) throws Exception {
		run(() -> {
			preferences().setValue(Activator.PLUGIN_ID + name, value);
			return null;
		});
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

	@Test
	public void malformedAddressFails() throws Exception {
		final CloudConnectorI client = client();
		setPreference(".protocol", "not a scheme");
		try {
			assertTrue(assertThrows(IOException.class, client::getProjects).getMessage().startsWith(message("CloudConnectorRestClient_16")));
		} finally {
			setPreference(".protocol", "http");
		}
	}

	@Test
	public void asksForMissingOrRejectedCredentialsAndKeepsSavedOnes() throws Exception {
		storedCredentials().removeNode();
		dialogs = 0;
		// The wrong password is rejected and prompts again; the second answer is right and ticks
		// save, so two dialogs in all.
		answers.add(new String[] {"alice", "wrong"});
		answers.add(new String[] {"alice", "secret", "save"});
		final CloudConnectorI client = newClient();
		assertEquals("{1=Shop, 2=Billing}", run(client::getProjects).toString());
		assertEquals(2, dialogs);
		// A new client finds the saved credentials, so the count stays at 2.
		final CloudConnectorI next = newClient();
		assertEquals("{1=Shop, 2=Billing}", run(next::getProjects).toString());
		assertEquals(2, dialogs);
	}

	@Test
	public void asksAgainForAnEmptyPasswordAndFailsOnCancel() throws Exception {
		storedCredentials().removeNode();
		dialogs = 0;
		// An empty password prompts again; with the queue then empty the second dialog is
		// cancelled and the call fails.
		answers.add(new String[] {"alice", ""});
		final CloudConnectorI client = newClient();
		assertEquals(message("CloudConnectorRestClient_7"), assertThrows(RuntimeException.class, () -> run(client::getProjects)).getMessage());
		assertEquals(2, dialogs);
	}

	@Test
	public void sendsTheModelAndOldContentAgainAfterARejection() throws Exception {
		client();
		storedCredentials().put("password", "wrong", true);
		// One answer for each call below, neither ticking save.
		answers.add(new String[] {"alice", "secret"});
		answers.add(new String[] {"alice", "secret"});
		// A model lost after the rejection would arrive empty and plan no target, so [Order.txt]
		// shows it was sent again.
		assertEquals("[Order.txt]", run(() -> newClient().load(2L, 9L, model("Order"))).toString());
		// The old content equals what the server generates, so no warning is recorded; had it been
		// resent empty, the server would record a differs warning.
		run(() -> newClient().transform(2L, 9L, new URI("Order.txt"), new TransformationRequest(), model("Generator 9 generated Order\n")));
		assertEquals("[]", client().getWarnings(2L, 9L).toString());
	}

	@Test
	public void runsAGenerationSession() throws Exception {
		final CloudConnectorI client = client();
		assertEquals("{1=Shop, 2=Billing}", client.getProjects().toString());
		client.startTransaction(1L);
		// Blank lines are skipped and the others trimmed, giving Order.txt and Customer.txt.
		final LoadResultList targets = client.load(1L, 7L, model("Order\n\n Customer\n"));
		assertEquals("[Order.txt, Customer.txt]", targets.toString());
		final URI order = targets.get(0);
		assertEquals("Generator 7 generated Order\n", client.transform(1L, 7L, order, new TransformationRequest(), model("old")).content);
		assertEquals("Generator 7 generated Order\n", new String(client.getTargetContent(1L, 7L, order).readAllBytes(), UTF_8));
		assertTrue(client.load(1L, 8L, model(" \n")).isEmpty());
		// Target queries match the key exactly, so "2 targets", recorded for generator 7 as a
		// whole, shows only from the next query on; the project query also picks up generator 8's
		// empty-model error.
		assertEquals("[] [The old content of Order.txt differs] [Generated Order.txt]", client.getErrors(1L, 7L, order) + " " + client.getWarnings(1L, 7L, order) + " " + client.getInfos(1L, 7L, order));
		assertEquals("[] [The old content of Order.txt differs] [2 targets, Generated Order.txt]", client.getErrors(1L, 7L) + " " + client.getWarnings(1L, 7L) + " " + client.getInfos(1L, 7L));
		assertEquals("[The model is empty] [The old content of Order.txt differs] [2 targets, Generated Order.txt]", client.getErrors(1L) + " " + client.getWarnings(1L) + " " + client.getInfos(1L));
		assertThrows(TargetNotCachedException.class, () -> client.transform(1L, 7L, new URI("Invoice.txt"), new TransformationRequest(), null));
		client.startTransaction(1L);
		assertEquals("[]", client.getInfos(1L).toString());
		client.load(1L, 7L, model("Order"));
		// reset forgets all server state, so Order.txt, planned again just above, is no longer
		// cached.
		client.reset();
		assertThrows(TargetNotCachedException.class, () -> client.transform(1L, 7L, order, new TransformationRequest(), null));
	}

	@Test
	public void appliesChangedPreferences() throws Exception {
		final CloudConnectorI client = client();
		final HttpServer other = CloudConnectorServer.start(0, "alice", "secret", "Other");
		final int port = other.getAddress().getPort();
		try {
			assertEquals("{1=Shop, 2=Billing}", client.getProjects().toString());
			setPreference(".port", port);
			assertEquals("{1=Other}", client.getProjects().toString());
			setPreference(".read.timeout", 500);
			// The ServerSocket below takes the freed port, accepts connections into its backlog
			// and never answers, so reads hit the timeout.
			other.stop(0);
			try (ServerSocket silent = new ServerSocket(port)) {
				assertThrows(SocketTimeoutException.class, () -> run(client::getProjects));
				setPreference(".read.timeout", "1500");
				final long start = System.currentTimeMillis();
				assertThrows(SocketTimeoutException.class, () -> run(client::getProjects));
				// At least 1500 ms shows the new timeout applies, not the earlier 500.
				assertTrue(System.currentTimeMillis() - start >= 1500);
			}
		} finally {
			// Set back whatever happens, so later tests reach the main server.
			setPreference(".read.timeout", 0);
			setPreference(".port", server.getAddress().getPort());
		}
	}
}
