/*
 * An assisted-inject factory: callers give the credentials and URL, and Guice injects the HTTP
 * client and session factory.
 */
package almerix.lib.streamfinder.internal;

import com.google.inject.assistedinject.Assisted;

public interface DiscoveryClientFactory {
	DiscoveryClient create(@Assisted("username") String username,
						   @Assisted("password") String password,
						   @Assisted("url") String url);
}
