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
   * @param scope  the optional scope for the discoverer.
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
   * @param scope (optional) scope to get discovery results for.
   */
  @Deprecated
  Advertiser create(String username, String password, String discoveryUrl, String scope);

  /**
   * Backwards Compatability.
   * Deprecated.
   *
   * @param username the username of the credentials used.
   * @param password the password of the credentials used.
   * @param discoveryUrl the discovery service url.
   * @param scope (optional) scope to get discovery results for.
   * @param option an additional option.
   */
  @Deprecated
  Advertiser create(String username, String password, String discoveryUrl, String scope, String option);

  /**
   * Backwards Compatability.
   * Deprecated.
   *
   * @param username the username of the credentials used.
   * @param password the password of the credentials used.
   * @param discoveryUrl the discovery service url.
   * @param scope (optional) scope to get discovery results for.
   * @param pollRateS the unused poll rate
   */
  @Deprecated
  Advertiser create(String username, String password, String discoveryUrl, String scope, long pollRateS);
}
