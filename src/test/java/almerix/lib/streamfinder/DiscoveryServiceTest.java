/*
 * End-to-end tests of advertisers, discoverers and ticket sessions against a discovery server
 * started in-process on a free loopback port, where alice/secret is the only account. Each test
 * gets a fresh server. Every advertiser and discoverer made by the helpers registers a stop
 * action, and stopAll runs these before stopping the server. All discoverers push their updates
 * into one queue. awaitSources drains that queue until an update with exactly the expected sources
 * arrives, so intermediate updates do not fail a test.
 */
package almerix.lib.streamfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.DiscoveryServerStub;

/**
 * The jobs that talk to the discovery server, against the stand-in in stubs/ on a free loopback
 * port.
 */
class DiscoveryServiceTest {

    /**
     * The only account the server accepts; tests use the password "wrong" to exercise refusal.
     */
    static final Map<String, String> USERS = Map.of("alice", "secret");
    static final byte GROUP = 3;
    /**
     * Two connections that differ in scheme, so exclusion by URI and filtering by scheme can be
     * told apart.
     */
    static final String TCP = "tcp://127.0.0.1:9001";
    static final String WS = "ws://127.0.0.1:9002";

    final Injector injector = Guice.createInjector(new StreamfinderModule(), new UserPermissionModule());
    /**
     * Shared by every discoverer in a test, so an update from a discoverer that was shut down can
     * still be waiting in the queue.
     */
    final BlockingQueue<List<Source>> updates = new LinkedBlockingQueue<>();
    /**
     * Run in registration order by stopAll.
     */
    final List<Runnable> stops = new ArrayList<>();
    DiscoveryServerStub server;
    String url;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the server pick a free port; getUrl reports the one it got.
        server = new DiscoveryServerStub(0, USERS);
        url = server.getUrl();
    }

    @AfterEach
    void stopAll() {
        // Clients are disconnected and shut down before the server goes away.
        stops.forEach(Runnable::run);
        server.stop();
    }

    StreamfinderConfig config(String serviceId) {
        // A 1-second poll rate and a 100 ms discover retry keep every wait in these tests short.
        StreamfinderConfig config = new StreamfinderConfig("alice", "secret", url, serviceId).setPollRateS(1);
        config.setDiscoverRetryMs(100);
        return config;
    }

    Advertiser advertiser(String serviceId, String scope, String... connections) {
        // A null scope is passed straight through and gives an unscoped service.
        Advertiser advertiser = injector.getInstance(AdvertiserFactory.class).create(config(serviceId), scope);
        // Every advertiser starts with a.x at level 2 and b.z at level 1; the discoverer's pattern
        // matches only a.x, so b.z never appears in results.
        advertiser.advertise(GROUP, "a.x", 2).advertise(GROUP, "b.z", 1);
        for (String connection : connections) {
            advertiser.from(connection);
        }
        advertiser.setConnected(true);
        stops.add(() -> advertiser.setConnected(false));
        return advertiser;
    }

    /** A started discoverer of GROUP's "a." streams whose updates go to the queue. */
    Discoverer discoverer(StreamfinderConfig config, String scope) {
        DiscovererFactory factory = injector.getInstance(DiscovererFactory.class);
        // A null scope selects the overload that takes no scope.
        Discoverer discoverer = scope == null ? factory.create(config) : factory.create(config, scope);
        // The escaped dot makes "a\..*" match a.x and a.y but not a name like "ab".
        discoverer.onUpdate(updates::add).discover(GROUP, "a\\..*").start();
        stops.add(discoverer::shutdown);
        return discoverer;
    }

    /** Waits for an update holding just these sources, each written stream:level@connection. */
    List<Source> awaitSources(String... expected) throws InterruptedException {
        // One 30-second deadline covers the whole wait, not each poll separately.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        List<String> seen = new ArrayList<>();
        for (long left = until - System.nanoTime(); left > 0; left = until - System.nanoTime()) {
            List<Source> update = updates.poll(left, TimeUnit.NANOSECONDS);
            // A null result means the deadline passed, so the loop stops and the test fails.
            if (update == null) {
                break;
            }
            Set<String> found = update.stream()
                    .map(source -> source.getStreamName() + ":" + source.getLevel() + "@" + source.getConnection())
                    .collect(Collectors.toSet());
            // Comparing sets ignores order; calling with no arguments waits for an empty update.
            if (found.equals(Set.of(expected))) {
                return update;
            }
            // Kept only for the failure message.
            seen.add(found.toString());
        }
        // fail throws, so this return exists only to satisfy the compiler.
        return fail("No update with " + List.of(expected) + "; seen " + seen);
    }

    @Test
    void discoveredSourcesFollowTheAdvertiser() throws Exception {
        // Adds a.y at level 1 on top of the default a.x:2 and b.z:1.
        Advertiser advertiser = advertiser("svc-1", null, TCP).advertise(GROUP, "a.y", 1);
        discoverer(config("reader"), null);

        Source found = awaitSources("a.x:2@" + TCP, "a.y:1@" + TCP).stream()
                .filter(source -> source.getStreamName().equals("a.x")).findFirst().get();
        assertEquals(GROUP, found.getGroup());
        assertEquals("svc-1", found.getServiceId());
        assertEquals(URI.create(TCP), found.getConnection());

        // Re-advertising a known name with level 5 replaces its level rather than adding a second
        // source.
        advertiser.advertise(GROUP, "a.y", 5);
        awaitSources("a.x:2@" + TCP, "a.y:5@" + TCP);
        advertiser.remove(GROUP, "a.x");
        awaitSources("a.y:5@" + TCP);
        // Adding WS and then dropping TCP moves every source onto WS.
        advertiser.from(WS).removeUri(TCP);
        awaitSources("a.y:5@" + WS);
        // Removing the group with no stream name drops all of its streams, so an empty update is
        // expected.
        advertiser.remove(GROUP);
        awaitSources();
        // The WS connection survives the group removal, so a new stream is served on it at once.
        advertiser.advertise(GROUP, "a.w", 0);
        awaitSources("a.w:0@" + WS);
        advertiser.clear();
        awaitSources();
    }

    @Test
    void exclusionsSchemesAndRemovalNarrowTheResults() throws Exception {
        // With two connections, each matching stream appears twice, once per connection.
        advertiser("svc-1", null, TCP, WS);
        Discoverer discoverer = discoverer(config("reader"), null);
        awaitSources("a.x:2@" + TCP, "a.x:2@" + WS);

        // Excluding a URI hides only the sources on that connection.
        discoverer.excluding(TCP);
        awaitSources("a.x:2@" + WS);
        discoverer.removeExclusion(TCP);
        awaitSources("a.x:2@" + TCP, "a.x:2@" + WS);
        // with("tcp") keeps only connections whose scheme is tcp.
        discoverer.with("tcp");
        awaitSources("a.x:2@" + TCP);
        // Removing the same pattern that was discovered leaves the discoverer with no query and no
        // results.
        discoverer.remove(GROUP, "a\\..*");
        awaitSources();
    }

    @Test
    void scopeAppliesOnlyWhenDiscoveringByScope() throws Exception {
        advertiser("svc-1", null, TCP);
        // svc-1 is unscoped on TCP, and svc-2 is scoped "blue" on WS.
        advertiser("svc-2", "blue", WS);

        // Without discoverByScope the scope is dropped, so only unscoped services are found.
        Discoverer unscoped = discoverer(config("reader"), "blue");
        awaitSources("a.x:2@" + TCP);
        // Any updates this discoverer left in the queue do not match the next expectation, so
        // awaitSources skips them.
        unscoped.shutdown();

        discoverer(config("reader").setDiscoverByScope(true), "blue");
        awaitSources("a.x:2@" + WS);
    }

    @Test
    void badCredentialsReportAnAuthenticationErrorAndNoConnect() throws Exception {
        AtomicBoolean connected = new AtomicBoolean();
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        // The three-string overload takes user, password and URL; here the password is wrong.
        Discoverer discoverer = injector.getInstance(DiscovererFactory.class).create("alice", "wrong", url);
        discoverer.onConnected(name -> connected.set(true)).onError(errors::add).discover(GROUP, "a\\..*").start();
        stops.add(discoverer::shutdown);

        // A timeout returns null, and the getCause call on it then fails the test.
        Throwable error = errors.poll(30, TimeUnit.SECONDS);
        // The reported error wraps the AuthenticationException as its cause.
        assertInstanceOf(AuthenticationException.class, error.getCause());
        assertFalse(connected.get());
    }

    @Test
    void afterAServerRestartTheLibraryLogsInAgainAndDiscoveryResumes() throws Exception {
        advertiser("svc-1", null, TCP);
        AtomicBoolean connected = new AtomicBoolean();
        discoverer(config("reader"), null).onConnected(name -> connected.set(true));
        awaitSources("a.x:2@" + TCP);
        assertTrue(connected.get());

        // Sessions and adverts are lost: the old session gets 401s until a new login.
        server.stop();
        // The same port keeps the clients' URL valid for the new server.
        server = new DiscoveryServerStub(URI.create(url).getPort(), USERS);
        // An empty update is expected first, showing that the adverts were lost with the old
        // server.
        awaitSources();
        awaitSources("a.x:2@" + TCP);
    }

    @Test
    void ticketsNeedASession() throws Exception {
        SessionFactory sessions = injector.getInstance(SessionFactory.class);
        sessions.setRetryDelay(Duration.ofMillis(100));
        // With no session yet for these credentials, makeTicket throws at once instead of
        // returning a failed stage.
        assertThrows(AuthenticationException.class, () -> sessions.makeTicket("alice", "secret", url, "client"));

        // makeAuthContent logs in first, so it succeeds where makeTicket alone failed.
        SessionTicket ticket = sessions.makeAuthContent("alice", "secret", url, "client").toCompletableFuture().get(30, TimeUnit.SECONDS);
        assertTrue(ticket.isAuthenticated());
        assertFalse(ticket.getTicket().isEmpty());
        // After that login, makeTicket returns a non-empty ticket.
        assertFalse(sessions.makeTicket("alice", "secret", url, "client").toCompletableFuture().get(30, TimeUnit.SECONDS).isEmpty());

        // A refused login fails the returned stage, so get throws an ExecutionException with the
        // AuthenticationException as cause.
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> sessions.makeAuthContent("alice", "wrong", url, "client").toCompletableFuture().get(30, TimeUnit.SECONDS));
        assertInstanceOf(AuthenticationException.class, refused.getCause());
    }

    @Test
    void ticketRequestsRetryWhileTheServerIsDownOrTheSessionExpired() throws Exception {
        SessionFactory sessions = injector.getInstance(SessionFactory.class);
        sessions.setRetryDelay(Duration.ofMillis(100));
        String first = sessions.makeAuthContent("alice", "secret", url, "client").toCompletableFuture()
                .get(30, TimeUnit.SECONDS).getSessionId();

        // The cached session dies with the server; connections are refused until it is back.
        server.stop();
        // Issued while nothing listens on the port; the test expects it to retry until the new
        // server is up.
        var pending = sessions.makeAuthContent("alice", "secret", url, "client").toCompletableFuture();
        server = new DiscoveryServerStub(URI.create(url).getPort(), USERS);
        SessionTicket ticket = pending.get(30, TimeUnit.SECONDS);
        assertFalse(ticket.getTicket().isEmpty());
        // The old server's sessions are gone, so the ticket must come from a fresh session id.
        assertFalse(first.equals(ticket.getSessionId()));
    }

    @Test
    void streamsBeyondTheChunkSizeAreAllAdvertisedAndDiscovered() throws Exception {
        Advertiser advertiser = injector.getInstance(AdvertiserFactory.class).create(config("svc-1"));
        List<String> expected = new ArrayList<>();
        // Advertised before setConnected, so they go out as one snapshot, split into chunks of 100.
        for (int i = 0; i < 250; i++) {
            advertiser.advertise(GROUP, "a." + i, 0);
            expected.add("a." + i + ":0@" + TCP);
        }
        // The connection is added only after all 250 streams, and before connecting.
        advertiser.from(TCP).setConnected(true);
        stops.add(() -> advertiser.setConnected(false));
        discoverer(config("reader"), null);
        // Every name "a.0" through "a.249" matches the discoverer's pattern, so all 250 must
        // arrive in one update.
        awaitSources(expected.toArray(new String[0]));
    }
}
