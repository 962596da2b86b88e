/*
 * Mutable settings holder with chainable setters. Both constructors go through the setters and set
 * a 25-second poll rate, noDelay off and a 1000 ms discovery retry; the no-arg form also leaves
 * credentials, discovery URI and service id as empty strings. The two scope flags are never set by
 * a constructor and start false.
 */
package almerix.lib.streamfinder;

public class StreamfinderConfig {

    public StreamfinderConfig() {
        // Delegates so the defaults live in the four-argument constructor only.
        this("","","","");
    }

    public StreamfinderConfig(String username,
                              String password,
                              String discoveryUri,
                              String serviceId) {
        setUsername(username);
        setPassword(password);
        setDiscoveryUri(discoveryUri);
        setServiceId(serviceId);
        setPollRateS(25);
        setNoDelay(false);
        setDiscoverRetryMs( 1000 );
    }

    /**
     * Package-visible fields; no setter checks its value beyond the trailing-slash rule for the
     * discovery URI.
     */
    String username, password;
    String discoveryUri;
    String serviceId;
    long pollRateS;

    long discoverRetryMs;

    boolean noDelay;
    boolean discoverByScope;
    boolean advertiseWithScope;

    public String getUsername() {
        return username;
    }

    public StreamfinderConfig setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getServiceId() {
        return serviceId;
    }

    public StreamfinderConfig setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public StreamfinderConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public long getPollRateS() {
        return pollRateS;
    }

    public StreamfinderConfig setPollRateS(long pollRateS) {
        this.pollRateS = pollRateS;
        return this;
    }

    public String getDiscoveryUri() {
        return discoveryUri;
    }

    public StreamfinderConfig setDiscoveryUri(String discoveryUri) {
        if (discoveryUri != null)
            if(discoveryUri.endsWith("/"))
                discoveryUri = discoveryUri.substring(0, discoveryUri.length() - 1);
               
        this.discoveryUri = discoveryUri;
        return this;
    }

    @Deprecated
    public boolean isNoDelay() {
        return noDelay;
    }

    @Deprecated
    public StreamfinderConfig setNoDelay(boolean noDelay) {
        this.noDelay = noDelay;
        return this;
    }

    public boolean isDiscoverByScope() {
        return discoverByScope;
    }

    public StreamfinderConfig setDiscoverByScope(boolean val) {
        discoverByScope = val;
        return this;
    }

    public boolean isAdvertiseWithScope() {
        return advertiseWithScope;
    }

    public StreamfinderConfig setAdvertiseWithScope(boolean val) {
        advertiseWithScope = val;
        return this;
    }

    public long getDiscoverRetryMs() {
        return discoverRetryMs;
    }

    /**
     * Returns nothing, unlike the other setters, so it cannot sit in the middle of a chain.
     */
    public void setDiscoverRetryMs(long discoverRetryMs) {
        this.discoverRetryMs = discoverRetryMs;
    }
}
