/*
 * Pairs a ticket string with the session token it was issued under, passing the token's session
 * id, access token, error and cookie through unchanged.
 */
package almerix.lib.streamfinder;

public final class SessionTicket {

    final SessionToken token;
    final String ticket;

    public SessionTicket(SessionToken token, String ticket) {
        this.token = token;
        this.ticket = ticket;
    }

    public String getTicket() {
        return ticket;
    }

    public String getSessionId() {
        return token.getSessionId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public String getError() {
        return token.getError();
    }

    public String getCookie() {
        return token.getCookie();
    }

    /**
     * True only when both session id and access token are non-empty; the ticket string plays no
     * part.
     */
    public boolean isAuthenticated() {
        return !getSessionId().isEmpty() && !getAccessToken().isEmpty();
    }

}
