// Stand-in for the cloud connector server, which can't be had here: in memory, one user, every
// answer computed from what it was sent. Start: CloudConnectorServer PORT USER PASSWORD PROJECT...
package com.vd.cc.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudConnectorServer {

	private static final String BASE = "/ccdelegate/1.0/jaxrs/";

	private final String authorization;
	private final ProjectList projects = new ProjectList();
	/** The model element of each target that a load planned, by "project/generator/target". */
	private final Map<String, String> planned = new HashMap<>();
	private final Map<String, String> contents = new HashMap<>();
	/** Each recorded message: its kind, key and text. */
	private final List<String[]> messages = new ArrayList<>();

	private CloudConnectorServer(final String user, final String password, final String... projectNames) {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
		for (String name : projectNames) {
			projects.put(projects.size() + 1L, name);
		}
	}

	/** Starts a server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(final int port, final String user, final String password, final String... projectNames) throws IOException {
		final CloudConnectorServer connector = new CloudConnectorServer(user, password, projectNames);
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, connector::handle);
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("Cloud connector stand-in listening on http://localhost:" + server.getAddress().getPort() + BASE);
	}

	private synchronized void handle(final HttpExchange exchange) throws IOException {
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "Unauthorized".getBytes(UTF_8));
			return;
		}
		final Map<String, String> query = new HashMap<>();
		final String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String parameter : (rawQuery == null ? "" : rawQuery).split("&")) {
			final String[] pair = parameter.split("=", 2);
			if (pair.length == 2) {
				query.put(pair[0], URLDecoder.decode(pair[1], UTF_8));
			}
		}
		final String project = query.get("project");
		final String generator = query.get("generator");
		final String target = query.get("target");
		final String key = project + "/" + (generator == null ? "" : generator + "/" + (target == null ? "" : target));
		final String call = exchange.getRequestURI().getPath().substring(BASE.length());
		try {
			if (project != null && !projects.containsKey(Long.valueOf(project))) {
				send(exchange, 400, ("Unknown project " + project).getBytes(UTF_8));
				return;
			}
			final byte[] body = exchange.getRequestBody().readAllBytes();
			switch (call) {
			case "projects":
				answer(exchange, projects);
				break;
			case "transaction":
				forget(key);
				send(exchange, 200, body);
				break;
			case "reset":
				forget("");
				send(exchange, 200, body);
				break;
			case "load":
				planned.keySet().removeIf(planning -> planning.startsWith(key));
				final LoadResultList targets = new LoadResultList();
				for (String line : new String(body, UTF_8).split("\\R")) {
					if (!line.isBlank()) {
						final URI planning = new URI(null, line.trim() + ".txt", null);
						targets.add(planning);
						planned.put(key + planning, line.trim());
					}
				}
				messages.add(targets.isEmpty() ? new String[] {"errors", key, "The model is empty"} : new String[] {"infos", key, targets.size() + " targets"});
				answer(exchange, targets);
				break;
			case "transform":
				final String element = planned.get(key);
				if (element == null) {
					send(exchange, 404, ("Target not cached: " + target).getBytes(UTF_8));
					break;
				}
				final ObjectInputStream request = new ObjectInputStream(new ByteArrayInputStream(body));
				request.readObject();
				final byte[] oldContent = (byte[]) request.readObject();
				final String content = "Generator " + generator + " generated " + element + "\n";
				contents.put(key, content);
				messages.add(new String[] {"infos", key, "Generated " + target});
				if (oldContent != null && !content.equals(new String(oldContent, UTF_8))) {
					messages.add(new String[] {"warnings", key, "The old content of " + target + " differs"});
				}
				answer(exchange, new TransformationResult(content));
				break;
			case "content":
				final String generated = contents.get(key);
				send(exchange, generated == null ? 400 : 200, (generated == null ? "Not generated: " + target : generated).getBytes(UTF_8));
				break;
			case "errors":
			case "warnings":
			case "infos":
				final Messages found = new Messages();
				for (String[] message : messages) {
					if (message[0].equals(call) && (target == null ? message[1].startsWith(key) : message[1].equals(key))) {
						found.add(message[2]);
					}
				}
				answer(exchange, found);
				break;
			default:
				send(exchange, 404, "Unknown call".getBytes(UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 400, e.toString().getBytes(UTF_8));
		}
	}

	/** Forgets what was planned, generated and recorded under the key, all of it for "". */
	private void forget(final String key) {
		planned.keySet().removeIf(planning -> planning.startsWith(key));
		contents.keySet().removeIf(generated -> generated.startsWith(key));
		messages.removeIf(message -> message[1].startsWith(key));
	}

	private static void answer(final HttpExchange exchange, final Object value) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(value);
		}
		send(exchange, 200, body.toByteArray());
	}

	private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
