/*
 * Checks that the file-path create overloads of both factories read a JSON config. Credentials,
 * discovery URL, service id, poll rate and retry delay must reach the built objects, and a missing
 * file must fail with an UncheckedIOException that names the path.
 */
package almerix.lib.streamfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own injector.
     */
    final Injector injector = Guice.createInjector(new StreamfinderModule());

    @Test
    void factoriesReadTheirSettingsFromAJsonFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("streamfinder.json");
        // Each key is checked below: pollRateS 7 becomes the advertiser's advert rate, and
        // discoverRetryMs 50 becomes the discoverer's retry delay.
        Files.writeString(file, "{\"username\":\"alice\",\"password\":\"secret\","
                + "\"discoveryUri\":\"http://127.0.0.1:9/\",\"serviceId\":\"svc\",\"pollRateS\":7,\"discoverRetryMs\":50}");

        Discoverer discoverer = injector.getInstance(DiscovererFactory.class).create(file.toString());
        assertEquals("alice", discoverer.discoveryClient.getUsername());
        assertEquals("secret", discoverer.discoveryClient.getPassword());
        // The trailing slash is dropped.
        assertEquals("http://127.0.0.1:9", discoverer.discoveryClient.getDiscoveryUrl());
        // The value 50 comes straight from discoverRetryMs in the file.
        assertEquals(50, discoverer.discoverRetryMs);

        Advertiser advertiser = injector.getInstance(AdvertiserFactory.class).create(file.toString());
        assertEquals("svc", advertiser.getServiceId());
        // The file's pollRateS of 7 appears as the advert sender's rate.
        assertEquals(7, advertiser.adSender.getAdvertRateS());
        assertEquals("alice", advertiser.adSender.getDiscoveryClient().getUsername());
        assertEquals("http://127.0.0.1:9", advertiser.adSender.getDiscoveryClient().getDiscoveryUrl());
    }

    @Test
    void aMissingFileFailsNamingIt(@TempDir Path dir) {
        String missing = dir.resolve("missing.json").toString();
        // Only the discoverer's error message is checked for the path; for the advertiser, only
        // the exception type is asserted.
        UncheckedIOException error = assertThrows(UncheckedIOException.class,
                () -> injector.getInstance(DiscovererFactory.class).create(missing));
        assertTrue(error.getMessage().contains(missing));
        assertThrows(UncheckedIOException.class, () -> injector.getInstance(AdvertiserFactory.class).create(missing));
    }
}
