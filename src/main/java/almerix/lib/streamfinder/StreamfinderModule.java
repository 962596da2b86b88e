/*
 * Guice module wiring the stream-finder library: a URI-aware JSON mapper and one shared HTTP
 * client, each bound under its own name, plus SessionFactory, the utility module and the discovery
 * and advertiser factories. The HTTP client is built once, while configure runs, and injected
 * wherever SF_HTTP_CLIENT is requested, including SessionFactory.
 */
package almerix.lib.streamfinder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import almerix.lib.streamfinder.internal.AdvertiserFactoryImpl;
import almerix.lib.streamfinder.internal.DiscoveryClientFactory;
import almerix.lib.streamfinder.internal.UriDeserializer;
import almerix.lib.streamfinder.internal.UriSerializer;
import almerix.utility.UtilityModule;

import play.api.libs.ws.WSClientConfig;
import play.api.libs.ws.ahc.AhcConfigBuilder;
import play.api.libs.ws.ahc.AhcWSClientConfigFactory;
import play.api.libs.ws.ssl.SSLConfigFactory;
import play.libs.ws.WSClient;
import play.libs.ws.ahc.AhcWSClient;

import scala.None$;
import scala.Option;
import scala.concurrent.duration.Duration;

public class StreamfinderModule extends AbstractModule {

    public static final String SF_HTTP_CLIENT = "SF_HTTP_CLIENT";
    public static final String SF_MAPPER = "SF_MAPPER";

    protected void configure() {
        // The custom serializer and deserializer handle URI fields; this mapper is bound only
        // under SF_MAPPER, not as the default ObjectMapper.
        ObjectMapper jsonMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addSerializer(URI.class, new UriSerializer());
        module.addDeserializer(URI.class, new UriDeserializer());
        jsonMapper.registerModule(module);
        bind(ObjectMapper.class).annotatedWith(Names.named(SF_MAPPER)).toInstance(jsonMapper);
        // toInstance binds one client for the whole injector, so every injection gets the same
        // connection pool.
        bind(WSClient.class).annotatedWith(Names.named(SF_HTTP_CLIENT)).toInstance(makeHttpClient());
        // SessionFactory is annotated @Singleton, so the injector holds one session cache.
        bind(SessionFactory.class);

        install(new UtilityModule());
        // FactoryModuleBuilder generates the implementations of these factory interfaces for
        // assisted injection.
        install(new FactoryModuleBuilder()
                .build(DiscoveryClientFactory.class));
        bind(AdvertiserFactory.class).to(AdvertiserFactoryImpl.class);
        install(new FactoryModuleBuilder()
                .build(DiscovererFactory.class));
    }

    /**
     * Protected so a subclass can supply a different client.
     */
    protected WSClient makeHttpClient() {
        Option<String> noneString = None$.empty();
        // Play's WSClientConfig takes the connection, idle and request timeouts, here 120 s each,
        // then follow-redirects, proxy-properties use, user agent, compression and SSL settings;
        // SessionFactory's 5000 ms per-request timeout overrides the request timeout for its
        // calls.
        WSClientConfig wsClientConfig = new WSClientConfig(
                Duration.apply(120, TimeUnit.SECONDS),
                Duration.apply(120, TimeUnit.SECONDS),
                Duration.apply(120, TimeUnit.SECONDS),
                true, false, noneString, true, SSLConfigFactory.defaultConfig());
        AhcConfigBuilder builder = new AhcConfigBuilder(AhcWSClientConfigFactory.forClientConfig(wsClientConfig));
        return new AhcWSClient(builder.configure().build(), null);
    }

}
