package almerix.lib.streamfinder;

import com.google.inject.assistedinject.Assisted;

/**
 * The injectable Discoverer Factory for creating Discoverer clients post injector
 * configuration.  You may also use Guice's {@see AssistedInject}
 * features to get more finely tuned control over the discoverer lifecycle, but if you only
 * need one datafront, use this factory.
 */
public interface DiscovererFactory {
  /**
   * @param username the username used to create the connection.
   * @param password the password used to create the connection.
   * @param discoveryUrl the URL unique to your virtual datafront cluster (e.g. https://datafront.example/).
   * @return a new {@link Discoverer} instance.
   */
  Discoverer create(@Assisted("username") String username,
      @Assisted("password") String password,
      @Assisted("discoveryUrl") String discoveryUrl);
  
  /**
   * @param username the username used to create the connection.
   * @param password the password used to create the connection.
   * @param discoveryUrl the URL unique to your virtual datafront cluster (e.g. https://datafront.example/).
   * @param scope (optional) sets the scope of this discoverer.
   * @return a new {@link Discoverer} instance.
   */
  Discoverer create(@Assisted("username") String username,
      @Assisted("password") String password,
      @Assisted("discoveryUrl") String discoveryUrl,
      @Assisted("scope") String scope);

  /**
   * @param configFile (optional) the name of the file that contains discoverer configuration.
   * @return a new {@link Discoverer} instance.
   */
  Discoverer create(String configFile);

  /**
   * @param config the {@link StreamfinderConfig} to configure this {@link Discoverer}.
   * @return a new {@link Discoverer}.
   */
  Discoverer create(@Assisted StreamfinderConfig config);

  /**
   * @param config the {@link StreamfinderConfig} to configure this {@link Discoverer}.
   * @param scope  the optional scope for the discoverer.
   * @return a new {@link Discoverer}.
   */
  Discoverer create(@Assisted StreamfinderConfig config, @Assisted("scope") String scope);

  /**
   * Backwards Compatability. Deprecated.
   */
  @Deprecated
  Discoverer create(@Assisted("username") String username,
      @Assisted("password") String password,
      @Assisted("discoveryUrl") String discoveryUrl,
      @Assisted("pollRateS") long pollRateS);
}
