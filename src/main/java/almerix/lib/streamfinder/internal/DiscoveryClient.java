/*
 * Talks to the discovery server for one user and keeps that user's current set of advertised
 * streams. makeProtectedRequest chains login, an authentication check, a JSON POST and a status
 * check. If any step fails it drops the cached session, so the next request logs in again. Changes
 * to the advertisements go through synchronized methods that replace the immutable Advertisement
 * held in adverts.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletionStage;

import almerix.lib.streamfinder.AuthenticationException;
import almerix.lib.streamfinder.SessionFactory;
import almerix.lib.streamfinder.SessionToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;
import play.libs.ws.WSResponse;

public class DiscoveryClient {
	/**
	 * Set on each request, so every POST has 5 s to complete.
	 */
	final static int HTTP_TIMEOUT_MS = 5000;
	final static Logger log = LoggerFactory.getLogger(DiscoveryClient.class);

	Advertisement adverts;

	final String username;
	final String password;
	final String discoveryUrl;
	final WSClient httpClient;
	final ObjectMapper jsonMapper;
	final SessionFactory sessionFactory;

	@Inject
	public DiscoveryClient(@Assisted("username") String username,
						   @Assisted("password") String password,
						   @Assisted("url") String discoveryUrl,
						   @Named("SF_HTTP_CLIENT") WSClient httpClient,
						   SessionFactory sessionFactory)
	{
		if(username == null) {
			throw new IllegalArgumentException("Username cannot be null");
		}
		if(password == null) {
			throw new IllegalArgumentException("Password cannot be null");
		}
		if(discoveryUrl == null || discoveryUrl.isEmpty()) {
			throw new IllegalArgumentException("Streamfinder server URL is not valid");
		}

		// The parsed result is not kept; requests are built from the string form.
		Utils.parseUri(discoveryUrl); // throws an exception on invalid Uri
		if(httpClient == null) {
			throw new IllegalArgumentException("Http client cannot be null");
		}
		this.username    = username;
		this.password    = password;
		this.discoveryUrl= discoveryUrl;
		this.adverts     = new Advertisement();
		this.httpClient  = httpClient;
		this.sessionFactory = sessionFactory;

		// configure json mapper
		jsonMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addSerializer(URI.class, new UriSerializer());
		module.addDeserializer(URI.class, new UriDeserializer());
		jsonMapper.registerModule(module);
	}

	public CompletionStage<SessionToken> doLogin() {
		return sessionFactory.getSession(username, password, discoveryUrl);
	}

	public void forceLogout() {
		sessionFactory.invalidate(username, password, discoveryUrl);
	}

	public WSRequest makeUserRequest(String method, SessionToken token) {
		// Appends method directly to the base URL, so the separating slash must come from one of
		// the two. The session cookie authenticates the call.
		return httpClient.url(discoveryUrl + method)
				.setRequestTimeout(HTTP_TIMEOUT_MS)
				.setHeader("Cookie", token.getCookie());
	}

	/**
	 * The steps run in order, and a failure at any one skips the rest. A token that is not
	 * authenticated, or any status other than 200, becomes an AuthenticationException.
	 * whenComplete runs after the status check, so failed logins, network errors and non-200
	 * replies all invalidate the session. The returned stage still fails with the same error.
	 */
	public <T> CompletionStage<WSResponse> makeProtectedRequest(String method, T data)  {
		CompletionStage<SessionToken> loginRequest = doLogin().thenApply(this::throwAuthFailAsError);

		CompletionStage<WSResponse> protectedRequest = loginRequest
				.thenCompose(token -> Utils.post(makeUserRequest(method, token), data));
		CompletionStage<WSResponse> request = protectedRequest.thenApply(this::throwRequestFailAsError);
		return request.whenComplete(this::logoutIfFailure);
	}

	/**
	 * The signature matches whenComplete; the response itself is ignored.
	 */
	void logoutIfFailure(WSResponse res, Throwable error) {
		if(error != null) {
			forceLogout();
		}
	}

	WSResponse throwRequestFailAsError(WSResponse response) {
		int status = response.getStatus();
		String body = response.getBody();
		// Any status other than 200 counts as a failure, 201 and 204 included.
		if(status != 200) {
			throw new AuthenticationException("Failed to complete request ("+status+"): " + body);
		}
		return response;
	}

	SessionToken throwAuthFailAsError(SessionToken token) {
		if(!token.isAuthenticated()) {
			throw new AuthenticationException("Unable to login: " + token.getError());
		}
		return token;
	}

	// thread safe
	public synchronized void advertise(String group, String stream) {
		this.adverts = adverts.advertise(group, stream);
	}

	public synchronized void advertise(String group, String stream, int level) {
		this.adverts   = adverts.advertise(group, stream, level);
	}

	public synchronized void remove(String group) {
		this.adverts   = adverts.remove(group);
	}

	public synchronized void remove(String group, String stream) {
		this.adverts   = adverts.remove(group, stream);
	}

	public synchronized void clear() {
		this.adverts = adverts.clear();
	}

	/**
	 * Returns a fresh list, so callers can iterate it without holding this lock.
	 */
	public synchronized List<StreamJson> getAdvertisements() {
		return adverts.getAdvertisements();
	}
	// getters
	public ObjectMapper getJsonMapper() {
		return jsonMapper;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Returns the immutable Advertisement itself; later changes replace the field and leave this
	 * object as it was.
	 */
	public Advertisement getAdverts() {
		return adverts;
	}

	public String getPassword() {
		return password;
	}

	public String getDiscoveryUrl() {
		return discoveryUrl;
	}
}
