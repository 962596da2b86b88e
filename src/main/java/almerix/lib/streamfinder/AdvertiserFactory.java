package almerix.lib.streamfinder;

/**
 * The injectable Advertiser Factory for creating Advertiser clients post injector
 * configuration.  You may also use Guice's @AsistedInject features to get
 * more finely tuned control over the advertiser lifecycle, but if you only
 * need one advertiser, use this factory.
 */
public interface AdvertiserFactory {
  /**
   * @param config the {@link StreamfinderConfig} to configure this {@link Advertiser}.
   * @param scope  the optional scope for the advertiser.
   * @return a new {@link Advertiser}.
   */
  Advertiser create(StreamfinderConfig config, String scope);

  /**
   * Backwards Compatability.
   * Deprecated.
   */
  @Deprecated
  Advertiser create(String file);

  /**
   * Backwards Compatability.
   * Deprecated.
   */
  @Deprecated
  Advertiser create(StreamfinderConfig config);

  /**
   * Backwards Compatability.
   * Deprecated.
   *
   * @param username the username of the credentials used.
   * @param password the password of the credentials used.
   * @param discoveryUrl the discovery service url.
   * @param serviceId the id of the advertised service.
   */
  @Deprecated
  Advertiser create(String username, String password, String discoveryUrl, String serviceId);

  /**
   * Backwards Compatability.
   * Deprecated.
   *
   * @param username the username of the credentials used.
   * @param password the password of the credentials used.
   * @param discoveryUrl the discovery service url.
   * @param serviceId the id of the advertised service.
   * @param scope (optional) scope of the advertisements.
   */
  @Deprecated
  Advertiser create(String username, String password, String discoveryUrl, String serviceId, String scope);

  /**
   * Backwards Compatability.
   * Deprecated.
   *
   * @param username the username of the credentials used.
   * @param password the password of the credentials used.
   * @param discoveryUrl the discovery service url.
   * @param serviceId the id of the advertised service.
   * @param pollRateS the advertisement keep-alive rate in seconds.
   */
  @Deprecated
  Advertiser create(String username, String password, String discoveryUrl, String serviceId, long pollRateS);
}
