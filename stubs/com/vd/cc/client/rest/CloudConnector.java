// Stand-in for the maker's REST client of the cloud connector, which no registry serves: a plain
// java.net HTTP client of the stand-in server (com.vd.cc.stub.CloudConnectorServer).
package com.vd.cc.client.rest;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.vd.cc.api.CloudConnectorI;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.Messages;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.TransformationRequest;
import com.vd.communication.data.TransformationResult;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.TargetNotCachedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Base64;

import org.apache.http.auth.Credentials;

public class CloudConnector implements CloudConnectorI {

	private static final byte[] NO_BODY = new byte[0];

	private final URI base;
	private final Credentials credentials;
	private int connectionTimeout;
	private int readTimeout;

	public CloudConnector(final URI base, final int connectionTimeout, final int readTimeout, final Credentials credentials) {
		this.base = base;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.credentials = credentials;
	}

	public void setConnectionTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(final int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/** Sends one call, a POST where a body is given, and gives the answer's body. */
	private InputStream call(final String operation, final Long projectId, final Long generatorId, final URI target, final byte[] body) throws CloudConnectorException, IOException {
		final StringBuilder query = new StringBuilder(operation).append('?');
		if (projectId != null) {
			query.append("project=").append(projectId);
		}
		if (generatorId != null) {
			query.append("&generator=").append(generatorId);
		}
		if (target != null) {
			query.append("&target=").append(URLEncoder.encode(target.toString(), UTF_8));
		}
		final HttpURLConnection connection = (HttpURLConnection) base.resolve(query.toString()).toURL().openConnection();
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);
		final Principal user = credentials.getUserPrincipal();
		final String login = (user == null ? "" : user.getName()) + ":" + credentials.getPassword();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(UTF_8)));
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		final int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new SecurityException("The cloud connector rejected the credentials");
		}
		if (status != HttpURLConnection.HTTP_OK) {
			final String text = new String(connection.getErrorStream().readAllBytes(), UTF_8);
			throw status == HttpURLConnection.HTTP_NOT_FOUND && "transform".equals(operation) ? new TargetNotCachedException(text) : new CloudConnectorException(text);
		}
		return connection.getInputStream();
	}

	private Object read(final InputStream answer) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(answer)) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void reset() throws CloudConnectorException, IOException {
		call("reset", null, null, null, NO_BODY).close();
	}

	@Override
	public ProjectList getProjects() throws CloudConnectorException, IOException {
		return (ProjectList) read(call("projects", null, null, null, null));
	}

	@Override
	public void startTransaction(final Long projectId) throws CloudConnectorException, IOException {
		call("transaction", projectId, null, null, NO_BODY).close();
	}

	@Override
	public LoadResultList load(final Long projectId, final Long generatorId, final InputStream model) throws CloudConnectorException, IOException {
		return (LoadResultList) read(call("load", projectId, generatorId, null, model.readAllBytes()));
	}

	@Override
	public TransformationResult transform(final Long projectId, final Long generatorId, final URI target, final TransformationRequest request, final InputStream oldContent) throws CloudConnectorException, IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(request);
			out.writeObject(oldContent == null ? null : oldContent.readAllBytes());
		}
		return (TransformationResult) read(call("transform", projectId, generatorId, target, body.toByteArray()));
	}

	@Override
	public InputStream getTargetContent(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return call("content", projectId, generatorId, target, null);
	}

	@Override
	public Messages getErrors(final Long projectId) throws CloudConnectorException, IOException {
		return getErrors(projectId, null, null);
	}

	@Override
	public Messages getWarnings(final Long projectId) throws CloudConnectorException, IOException {
		return getWarnings(projectId, null, null);
	}

	@Override
	public Messages getInfos(final Long projectId) throws CloudConnectorException, IOException {
		return getInfos(projectId, null, null);
	}

	@Override
	public Messages getErrors(final Long projectId, final Long generatorId) throws CloudConnectorException, IOException {
		return getErrors(projectId, generatorId, null);
	}

	@Override
	public Messages getWarnings(final Long projectId, final Long generatorId) throws CloudConnectorException, IOException {
		return getWarnings(projectId, generatorId, null);
	}

	@Override
	public Messages getInfos(final Long projectId, final Long generatorId) throws CloudConnectorException, IOException {
		return getInfos(projectId, generatorId, null);
	}

	@Override
	public Messages getErrors(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return (Messages) read(call("errors", projectId, generatorId, target, null));
	}

	@Override
	public Messages getWarnings(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return (Messages) read(call("warnings", projectId, generatorId, target, null));
	}

	@Override
	public Messages getInfos(final Long projectId, final Long generatorId, final URI target) throws CloudConnectorException, IOException {
		return (Messages) read(call("infos", projectId, generatorId, target, null));
	}
}
