/*
 * Builds Advertisers. Each overload turns a config file, a config object or raw credentials into a
 * StreamfinderConfig and funnels it into create(config, scope). That method checks the poll rate
 * and makes a DiscoveryClient through the assisted factory. It then takes an AdvertChannel from
 * the provider, wires and starts it, and wraps it in an Advertiser.
 */
package almerix.lib.streamfinder.internal;

import com.google.inject.Inject;
import com.google.inject.Provider;

import almerix.lib.streamfinder.Advertiser;
import almerix.lib.streamfinder.AdvertiserFactory;
import almerix.lib.streamfinder.StreamfinderConfig;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

public class AdvertiserFactoryImpl implements AdvertiserFactory {
	final DiscoveryClientFactory clientFactory;
	final Provider<AdvertChannel> channelProvider;

	@Inject
	public AdvertiserFactoryImpl(DiscoveryClientFactory clientFactory, Provider<AdvertChannel> channelProvider) {
		this.clientFactory = clientFactory;
		this.channelProvider = channelProvider;
	}

	@Override
	public Advertiser create(StreamfinderConfig config) {
		// Without a scope argument, scope is null.
		return create(config, null);
	}

	@Override
	public Advertiser create(String file) {
		// Reads the file as a JSON StreamfinderConfig and uses no scope.
		return create(config(file));
	}

	@Override
	public Advertiser create(String username, String password, String discoveryUrl, String serviceId) {
		return create(username, password, discoveryUrl, serviceId, null);
	}

	@Override
	public Advertiser create(String username, String password, String discoveryUrl, String serviceId, String scope) {
		StreamfinderConfig conf = new StreamfinderConfig();
		conf.setUsername(username);
		conf.setPassword(password);
		conf.setDiscoveryUri(discoveryUrl);
		conf.setServiceId(serviceId);
		return create(conf, scope);
	}

	@Override
	public Advertiser create(StreamfinderConfig config, String scope) {
		String user = config.getUsername();
		String pass = config.getPassword();
		String url  = config.getDiscoveryUri();
		long advertRateS = config.getPollRateS();
		// Zero is accepted; a negative rate is rejected before any client or thread is created.
		if(advertRateS < 0) {
			throw new IllegalArgumentException("Invalid advertisement keep alive rate");
		}
		DiscoveryClient client = clientFactory.create(user, pass, url);
		AdvertChannel channel = channelProvider.get();

		// The client and rate are set before start, so the sender thread's first wait and send
		// already use them.
		channel.setDiscoveryClient(client);
		channel.setAdvertRateS(advertRateS);
		channel.start();
		return new Advertiser(config, scope, channel);
	}

	@Override
	public Advertiser create(String username, String password, String discoveryUrl, String serviceId, long pollRateS) {
		StreamfinderConfig conf = new StreamfinderConfig();
		conf.setUsername(username);
		conf.setPassword(password);
		conf.setDiscoveryUri(discoveryUrl);
		conf.setServiceId(serviceId);
		conf.setPollRateS(pollRateS);
		return create(conf, null);
	}

	static StreamfinderConfig config(String filename) {
		return (StreamfinderConfig) JacksonConfig.readConfig(filename, null, StreamfinderConfig.class, JacksonConfigFormat.JSON);
	}
}
