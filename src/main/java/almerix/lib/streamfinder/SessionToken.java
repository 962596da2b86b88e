package almerix.lib.streamfinder;

/**
 * The outcome of one login: the session id, access token and cookie the server gave, or the error
 * that stopped it.
 */
public final class SessionToken {

    final String sessionId;
    final String accessToken;
    final String cookie;
    final String error;

    public SessionToken(String sessionId, String accessToken, String cookie, String error) {
        this.sessionId = sessionId;
        this.accessToken = accessToken;
        this.cookie = cookie;
        this.error = error;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCookie() {
        return cookie;
    }

    public String getError() {
        return error;
    }

    /**
     * Needs both a session id and an access token.
     */
    public boolean isAuthenticated() {
        // Both strings must be non-null; an empty string counts as absent, so a token without a
        // session id is not authenticated.
        return !sessionId.isEmpty() && !accessToken.isEmpty();
    }
}
