/*
 * Checks that when a remove runs on another thread while an advertise is being handed to the
 * channel, the channel ends up holding the later, empty advert. On its first call, the channel
 * subclass starts the remover and spins until that thread blocks, then lets the advertise snapshot
 * through.
 */
package almerix.lib.streamfinder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import almerix.lib.streamfinder.internal.AdvertChannel;
import almerix.lib.streamfinder.internal.AdvertMessageTools;
import almerix.lib.streamfinder.internal.AdvertSnapshot;

import org.junit.jupiter.api.Test;

class AdvertiserTest {

    @Test
    void aChangeMadeWhileAnotherIsBeingSentReachesTheChannelLast() throws Exception {
        // One-element arrays let the anonymous channel and the lambda reach values that are
        // assigned later.
        Thread[] remover = new Thread[1];
        Advertiser[] advertiser = new Advertiser[1];
        AdvertChannel channel = new AdvertChannel(new AdvertMessageTools(new ObjectMapper())) {
            @Override
            public void setCurrentAdvert(AdvertSnapshot request) {
                // Skips calls made before advertiser[0] is assigned, and every call after the
                // remover has started.
                if (remover[0] == null && advertiser[0] != null) {
                    // While the advertise is being sent, another thread removes the stream.
                    remover[0] = new Thread(() -> advertiser[0].remove((byte) 1, "a"));
                    remover[0].start();
                    // BLOCKED means the remover is waiting on a monitor; isAlive ends the spin if
                    // the remover finishes without ever blocking.
                    while (remover[0].getState() != Thread.State.BLOCKED && remover[0].isAlive()) {
                        Thread.onSpinWait();
                    }
                }
                super.setCurrentAdvert(request);
            }
        };
        advertiser[0] = new Advertiser(new StreamfinderConfig("u", "p", "http://127.0.0.1", "svc"), null, channel);

        advertiser[0].advertise((byte) 1, "a", 1);
        // join makes the remover's change complete before the assertion reads the channel.
        remover[0].join();
        assertTrue(channel.getCurrentAdvert().getStreams().isEmpty());
    }
}
