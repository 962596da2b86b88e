/*
 * Runs both sides of the library against one discovery server. It advertises two group-1 streams
 * from one TCP endpoint, discovers every group-1 stream whose name matches "prices\..*", and
 * separately requests a session ticket. The update callback releases a latch once an update holds
 * exactly two sources. main waits up to 30 seconds for the ticket, then up to 30 seconds for the
 * latch. It then shuts the discoverer down and exits with 0 if both streams were found, or 1 if
 * not.
 */
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import almerix.lib.streamfinder.Advertiser;
import almerix.lib.streamfinder.AdvertiserFactory;
import almerix.lib.streamfinder.Discoverer;
import almerix.lib.streamfinder.DiscovererFactory;
import almerix.lib.streamfinder.SessionFactory;
import almerix.lib.streamfinder.StreamfinderConfig;
import almerix.lib.streamfinder.StreamfinderModule;

/**
 * Usage example: advertises two streams, discovers them back and asks for a ticket.
 * Arguments: the discovery server's URL, a user and a password.
 */
public class StreamfinderExample {

    public static void main(String[] args) throws Exception {
        // Three arguments are required; with fewer, these index reads throw
        // ArrayIndexOutOfBoundsException.
        String url = args[0];
        String user = args[1];
        String password = args[2];
        Injector injector = Guice.createInjector(new StreamfinderModule());
        // The same config, with service id "example-service", builds both the advertiser and the
        // discoverer.
        StreamfinderConfig config = new StreamfinderConfig(user, password, url, "example-service");

        Advertiser advertiser = injector.getInstance(AdvertiserFactory.class).create(config);
        // Each call adds one (group, name, level) record, so prices.eur is level 1 and prices.usd
        // is level 2; from adds the connection they are served on.
        advertiser.advertise((byte) 1, "prices.eur", 1)
                .advertise((byte) 1, "prices.usd", 2)
                .from("tcp://127.0.0.1:9034");
        advertiser.setConnected(true);

        CountDownLatch bothFound = new CountDownLatch(1);
        Discoverer discoverer = injector.getInstance(DiscovererFactory.class).create(config);
        discoverer.onConnected(name -> System.out.println("connected as " + name))
                .onError(error -> System.out.println("error: " + error))
                .onUpdate(sources -> {
                    System.out.println("update: " + sources.size() + " sources");
                    sources.forEach(source -> System.out.println("  " + source + " from " + source.getServiceId()));
                    // The latch starts at 1, so the first update with two sources releases it;
                    // later countDown calls change nothing.
                    if (sources.size() == 2) {
                        bothFound.countDown();
                    }
                })
                .discover((byte) 1, "prices\\..*");
        // Started only after the callbacks and the query are registered.
        discoverer.start();

        // handle turns both success and failure into a string, so get cannot throw for a refused
        // login; it can still time out after 30 seconds.
        String ticket = injector.getInstance(SessionFactory.class)
                .makeAuthContent(user, password, url, "example-client")
                .handle((made, error) -> made != null ? "ticket: " + made.getTicket() : "no ticket: " + error)
                .toCompletableFuture().get(30, TimeUnit.SECONDS);
        System.out.println(ticket);

        // await returns false on timeout, which makes the exit status 1.
        boolean found = bothFound.await(30, TimeUnit.SECONDS);
        discoverer.shutdown();
        // The HTTP client and the advert sender keep threads running, so the example ends the JVM.
        System.exit(found ? 0 : 1);
    }
}
