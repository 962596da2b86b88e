/*
 * Logs users in over HTTP and turns their sessions into tickets, keeping one login stage per
 * username, password and endpoint in a shared map. getSession starts or reuses a login, and a
 * completion callback drops stages that failed. makeAuthContent chains loopQuerySession and
 * loopQueryTicket, which retry after retryDelay whenever handleNetworkError maps a failure to
 * null. makeTicket instead needs an existing session and does not retry. Every method that reads
 * or writes the map is synchronized on this instance.
 */
package almerix.lib.streamfinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.net.ConnectException;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.streamfinder.internal.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.WSClient;
import play.libs.ws.WSCookie;
import play.libs.ws.WSRequest;
import play.libs.ws.WSResponse;

@Singleton
public class SessionFactory {

    /**
     * Pause between retry attempts in loopQuerySession and loopQueryTicket; it starts at
     * HTTP_TIMEOUT_MS, so 5 seconds, and setRetryDelay can change it.
     */
    Duration retryDelay;
    final Utils util;
    final WSClient httpClient;
    /**
     * Caches the login stage itself, not its result, so callers arriving while a login is still
     * running share that same pending stage.
     */
    final Map<UserCredential, CompletionStage<SessionToken>> sessions;

    /**
     * Per-request timeout for the login and ticket calls, and also the starting value of
     * retryDelay.
     */
    static final int HTTP_TIMEOUT_MS = 5000;

    @Inject
    public
    SessionFactory(
            @Named(StreamfinderModule.SF_HTTP_CLIENT) WSClient httpClient,
            Utils util) {
        this.httpClient = httpClient;
        this.sessions = new HashMap<>();
        this.retryDelay = Duration.ofMillis(HTTP_TIMEOUT_MS);
        this.util = util;
    }

    public synchronized
    CompletionStage<SessionToken> getSession(String username, String password, String url) {
        if (username == null) {
            throw new IllegalArgumentException("Username cannot be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password cannot be null");
        }
        URI endpoint = Utils.parseUri(url);
        UserCredential user = new UserCredential(username, password, endpoint);
        // doLogin runs only when no stage is cached for this key; it returns a pending stage at
        // once, so holding the lock here does not wait on the network.
        CompletionStage<SessionToken> session = sessions.computeIfAbsent(user, this::doLogin);
        // whenComplete gives the caller a new stage that completes the same way as the cached one;
        // its callback removes a failed stage, so the next call logs in again, while this caller
        // still sees the failure.
        return session.whenComplete((token, error) -> purgeUnauthToken(token, error, user, session));
    }

    public synchronized boolean hasSession(String username, String password, String url) {
        if (username == null) {
            throw new IllegalArgumentException("Username cannot be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password cannot be null");
        }
        URI endpoint = Utils.parseUri(url);
        UserCredential user = new UserCredential(username, password, endpoint);
        // True while any stage is cached, including one still pending; a later failure can remove
        // it.
        return sessions.containsKey(user);
    }

    /**
     * The password goes out as the accessToken query parameter on a POST with an empty body to the
     * endpoint plus "/auth/login"; an AuthenticationException from parseLoginResponse fails the
     * returned stage.
     */
    CompletionStage<SessionToken> doLogin(UserCredential user) {
        log.debug("Logging in " + user.getUsername() + ", " + user.getUrl());
        WSRequest query = httpClient
                .url(user.getUrl().toString() + "/auth/login")
                .setRequestTimeout(HTTP_TIMEOUT_MS)
                .setQueryParameter("username", user.getUsername())
                .setQueryParameter("accessToken", user.getPassword());
        CompletionStage<WSResponse> request = Utils.post(query, "");
        return request.thenApply(SessionFactory::parseLoginResponse);
    }

    /**
     * Runs when the login stage completes; it may run on an HTTP callback thread, which is why
     * it is synchronized. Only that stage is removed, never a newer login for the same user.
     */
    synchronized SessionToken purgeUnauthToken(SessionToken token, Throwable error, UserCredential user,
                                               CompletionStage<SessionToken> session) {
        if (error != null) {
            sessions.remove(user, session);
        } else if (token != null && !token.isAuthenticated()) {
            sessions.remove(user, session);
        }
        return token;
    }

    public synchronized void invalidate(String username, String password, String url) {
        if (username == null) {
            throw new IllegalArgumentException("Username cannot be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password cannot be null");
        }
        URI endpoint = Utils.parseUri(url);
        // Removes whatever stage is cached, finished or pending; when a removed pending login
        // later completes, purgeUnauthToken's two-argument remove finds a missing or newer entry
        // and leaves it alone.
        sessions.remove(new UserCredential(username, password, endpoint));
    }

    @Deprecated
    public synchronized
    CompletionStage<String> makeTicket(String username, String password, String url, String clientId) {
        if (username == null) {
            throw new IllegalArgumentException("Username cannot be null");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password cannot be null");
        }
        if (clientId == null) {
            throw new IllegalArgumentException("ClientId cannot be null");
        }
        // Thrown directly to the caller, not through the returned stage, so callers must call
        // getSession first.
        if (!hasSession(username, password, url)) {
            throw new AuthenticationException("No session found for " + username + ". Call getSession first");
        }
        URI endpoint = Utils.parseUri(url);
        CompletionStage<SessionToken> session = sessions.get(new UserCredential(username, password, endpoint));
        return session
                .thenCompose(token -> {
                    // A token carrying a non-empty error fails the returned stage with
                    // AuthenticationException; nothing here retries, unlike makeAuthContent.
                    if (!token.getError().isEmpty()) {
                        throw new AuthenticationException(token.getError());
                    }
                    return sendMakeTicket(token, url, clientId);
                })
                .thenApply(SessionTicket::getTicket);
    }

    public
    CompletionStage<SessionTicket> makeAuthContent(String username, String password, String url, String clientId) {
        if (clientId == null) {
            throw new IllegalArgumentException("ClientId cannot be null");
        }
        // Needs no prior getSession: it logs in as needed and keeps retrying until it gets a
        // non-empty ticket or a failure that is not retryable; null username or password throws
        // directly from getSession.
        return loopQueryTicket(username, password, url, clientId);
    }

    public Duration getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(Duration retryDelay) {
        // Read on each wait, so a change affects the next retry of loops already running.
        this.retryDelay = retryDelay;
    }

    /**
     * On a null ticket, meaning a refused connection, a 401 or an empty ticket, it drops the
     * cached session so the next pass logs in again, waits retryDelay and starts over; no retry
     * count is kept. Example: a 401 becomes SessionException, then null, then invalidate, a 5 s
     * wait, a fresh login and a second ticket request.
     */
    CompletionStage<SessionTicket> loopQueryTicket(String username, String password, String url, String clientId) {
        return loopQuerySession(username, password, url)
                .thenCompose(token -> {
                    return sendMakeTicket(token, url, clientId);
                })
                .thenCompose(SessionFactory::checkTicket)
                .handle(SessionFactory::handleNetworkError)
                .thenCompose(Function.identity())
                .thenCompose(ticket -> {
                    if (ticket == null) {
                        invalidate(username, password, url);
                        return util.waitFor(retryDelay)
                                .thenCompose(nil -> loopQueryTicket(username, password, url, clientId));
                    }
                    return CompletableFuture.completedFuture(ticket);
                });
    }

    static
    CompletionStage<SessionTicket> checkTicket(SessionTicket ticket) {
        // An empty ticket becomes SessionException so handleNetworkError treats it like a rejected
        // session and the loop retries.
        if (ticket.getTicket().isEmpty()) {
            CompletableFuture<SessionTicket> check = new CompletableFuture<>();
            check.completeExceptionally(new SessionException("Cannot make ticket"));
            return check;
        }
        return CompletableFuture.completedFuture(ticket);
    }

    /**
     * Retries only failures that handleNetworkError maps to null; an AuthenticationException for
     * bad credentials passes through and ends the loop. No invalidate is needed, because
     * purgeUnauthToken already removed the failed stage.
     */
    CompletionStage<SessionToken> loopQuerySession(String username, String password, String url) {
        return getSession(username, password, url)
                .handle(SessionFactory::handleNetworkError)
                .thenCompose(Function.identity())
                .thenCompose(token -> {
                    if (token == null) {
                        return util.waitFor(retryDelay)
                                .thenCompose(nil -> loopQuerySession(username, password, url));
                    }
                    return CompletableFuture.completedFuture(token);
                });
    }

    /**
     * A non-null value passes through unchanged; otherwise one level of cause is unwrapped, since
     * exceptions thrown inside thenApply or thenCompose arrive wrapped. ConnectException and
     * SessionException become a null value that signals a retry, and any other error fails the
     * stage with the unwrapped throwable.
     */
    static
    <T> CompletionStage<T> handleNetworkError(T in, Throwable error) {
        if (in != null) {
            return CompletableFuture.completedFuture(in);
        }
        try {
            Throwable c = error.getCause();
            if (c != null)
                throw c;
            throw error;
        } catch (ConnectException | SessionException e) {
            return CompletableFuture.completedFuture(null);
        } catch (Throwable e) {
            CompletableFuture<T> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    static
    SessionToken parseLoginResponse(WSResponse httpResponse) {
        if (httpResponse == null) {
            // A missing response gives a token with all four fields empty instead of failing.
            return new SessionToken("", "", "", "");
        }
        JsonNode response = httpResponse.asJson();
        // Jackson's path() yields a missing node whose asText() is empty, so an absent status
        // counts as failure and does not throw.
        boolean isAuthenticated = response.path("status").asText().equals("SUCCESS");
        String cookieHeader = parseCookies(httpResponse);
        if (isAuthenticated) {
            return new SessionToken(response.path("sessionId").asText(), response.path("accessToken").asText(), cookieHeader, "");
        } else {
            // Thrown inside thenApply, so it fails the login stage; purgeUnauthToken then removes
            // it, and the loops pass it on without retrying.
            throw new AuthenticationException("Cannot authenticate user. Check username and password");
        }
    }

    static
    String parseCookies(WSResponse httpResponse) {
        List<WSCookie> cookies = httpResponse.getCookies();
        // Example: cookies a=1 and b=2 give "a=1;b=2", and no cookies give an empty string.
        return cookies.stream()
                .map(cookie -> (cookie.getName() + "=" + cookie.getValue()))
                .collect(Collectors.joining(";"));
    }

    /**
     * Authenticates by sending the login cookies back as the Cookie header; it uses the url string
     * as given, not the parsed endpoint, and posts {"clientId": ...}.
     */
    CompletionStage<SessionTicket> sendMakeTicket(SessionToken token, String url, String clientId) {
        JsonNode params = makeTicketRequest(clientId);
        CompletionStage<WSResponse> request = Utils.post(httpClient
                .url(url + "/auth/makeTicket")
                .setRequestTimeout(HTTP_TIMEOUT_MS)
                .setHeader("Cookie", token.getCookie()), params);
        return request.thenApply(response -> parseTicketResponse(response, token));
    }

    static
    SessionTicket parseTicketResponse(WSResponse httpResponse, SessionToken token) {
        // A 401 means the cached session is no longer accepted; SessionException makes
        // loopQueryTicket invalidate it and log in again.
        if (httpResponse.getStatus() == 401) {
            throw new SessionException("Invalid session token");
        }
        JsonNode response = httpResponse.asJson();
        JsonNode ticketField = response.path("ticket");
        // Without a ticket field the result carries an empty ticket, which checkTicket turns into
        // a retry.
        if (!ticketField.isMissingNode()) {
            return new SessionTicket(token, ticketField.asText());
        } else {
            log.error("Unable to parse ticket response " + response);
            return new SessionTicket(token, "");
        }
    }

    static
    JsonNode makeTicketRequest(String clientId) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("clientId", clientId);
        return root;
    }

    static final Logger log = LoggerFactory.getLogger(SessionFactory.class);
}
