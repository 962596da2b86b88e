/*
 * Checks that the module's named ObjectMapper writes a java.net.URI as a JSON object of protocol,
 * hostname and whichever of port and path the URI has. It also checks that the mapper reads that
 * JSON back to an equal URI, and rejects a tcp object with a path or an object with no hostname.
 */
package almerix.lib.streamfinder.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.IOException;
import java.net.URI;

import almerix.lib.streamfinder.StreamfinderModule;

import org.junit.jupiter.api.Test;

class UriJsonTest {

    /**
     * A fresh injector gives each test instance the module's named mapper rather than a plain
     * ObjectMapper.
     */
    final ObjectMapper mapper = Guice.createInjector(new StreamfinderModule())
            .getInstance(Key.get(ObjectMapper.class, Names.named(StreamfinderModule.SF_MAPPER)));

    @Test
    void urisTravelAsProtocolHostnamePortAndPath() throws Exception {
        URI tcp = URI.create("tcp://feed.example:9034");
        assertEquals("{\"protocol\":\"tcp\",\"hostname\":\"feed.example\",\"port\":9034}", mapper.writeValueAsString(tcp));
        assertEquals(tcp, mapper.readValue(mapper.writeValueAsString(tcp), URI.class));

        URI wss = URI.create("wss://feed.example/streams");
        // Without a port the key is left out, just as path was for tcp.
        assertEquals("{\"protocol\":\"wss\",\"hostname\":\"feed.example\",\"path\":\"/streams\"}", mapper.writeValueAsString(wss));
        assertEquals(wss, mapper.readValue(mapper.writeValueAsString(wss), URI.class));
    }

    @Test
    void onlyWebSchemesMayCarryAPath() {
        assertThrows(IllegalArgumentException.class,
                () -> mapper.readValue("{\"protocol\":\"tcp\",\"hostname\":\"h\",\"path\":\"/x\"}", URI.class));
        assertThrows(IOException.class, () -> mapper.readValue("{\"protocol\":\"tcp\"}", URI.class));
    }
}
