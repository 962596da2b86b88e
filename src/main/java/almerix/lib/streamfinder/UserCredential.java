/*
 * Value type for the credentials of one login at one endpoint. Equality and hash cover username,
 * password and URI, so the same user with another password or another URL is a different key.
 */
package almerix.lib.streamfinder;

import java.net.URI;
import java.util.Objects;

/**
 * The key of one cached login: a user's credentials at one discovery endpoint.
 */
public final class UserCredential {

    final String username;
    final String password;
    final URI url;

    public UserCredential(String username, String password, URI url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public URI getUrl() {
        return url;
    }

    /**
     * Objects.hash accepts null fields, so a credential with a null part still hashes without
     * throwing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(username, password, url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact-class check keeps equals symmetric; since the class is final, only
        // UserCredential instances can ever be equal here.
        if (obj == null || getClass() != obj.getClass())
            return false;
        UserCredential other = (UserCredential) obj;
        return Objects.equals(username, other.username)
                && Objects.equals(password, other.password)
                && Objects.equals(url, other.url);
    }
}
