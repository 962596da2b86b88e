/*
 * Checks how AdvertMessageTools turns successive advert snapshots into deltas, splits deltas into
 * chunks and writes them as JSON. With no previous snapshot, the delta is a full snapshot.
 * Otherwise it holds only added and deleted streams and connections, and a changed level appears
 * as both an addition and a deletion. Each chunk holds at most chunkSize streams, and connection
 * changes and deletions travel only in the first chunk.
 */
package almerix.lib.streamfinder.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Guice;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import almerix.lib.streamfinder.StreamfinderModule;

import org.junit.jupiter.api.Test;

class AdvertMessageToolsTest {

    final AdvertMessageTools tools = Guice.createInjector(new StreamfinderModule()).getInstance(AdvertMessageTools.class);

    /**
     * Every snapshot shares service id "svc" and scope "scope".
     */
    static AdvertSnapshot snapshot(List<StreamJson> streams, String... connections) {
        List<URI> uris = new ArrayList<>();
        for (String connection : connections) {
            uris.add(URI.create(connection));
        }
        return new AdvertSnapshot("svc", "scope", streams, uris);
    }

    /**
     * IdStreamJson compares levels too, so these sets tell b at level 0 apart from b at level 2.
     */
    static Set<IdStreamJson> ids(StreamJson... streams) {
        Set<IdStreamJson> ids = new HashSet<>();
        for (StreamJson stream : streams) {
            ids.add(new IdStreamJson(stream));
        }
        return ids;
    }

    @Test
    void withoutAPreviousSnapshotEverythingIsSentAsASnapshot() throws Exception {
        StreamJson a = new StreamJson("1", "a", 0);
        // A null previous snapshot is what makes the delta a snapshot.
        AdvertDelta delta = tools.diffSnapshots(null, snapshot(List.of(a), "tcp://h:1"));
        assertTrue(delta.isSnapshot());
        assertEquals("scope", delta.getScope());
        // Compared as sets, so the order of the delta's lists does not matter.
        assertEquals(ids(a), new HashSet<>(delta.getStreams()));
        assertEquals(Set.of(URI.create("tcp://h:1")), new HashSet<>(delta.getConnections()));
        assertTrue(delta.getDelStreams().isEmpty());
    }

    @Test
    void aDiffHoldsAdditionsDeletionsAndChangedLevels() throws Exception {
        StreamJson a = new StreamJson("1", "a", 0);
        StreamJson b = new StreamJson("1", "b", 0);
        StreamJson c = new StreamJson("1", "c", 0);
        StreamJson b2 = new StreamJson("1", "b", 2);
        // Old is {a, b} on h:1 and h:2; new is {b2, c} on h:2 and h:3. Expected: added b2 and c,
        // deleted a and b, h:3 added, h:1 deleted, and h:2 left out.
        AdvertDelta delta = tools.diffSnapshots(snapshot(List.of(a, b), "tcp://h:1", "tcp://h:2"),
                snapshot(List.of(b2, c), "tcp://h:2", "tcp://h:3"));
        assertFalse(delta.isSnapshot());
        // A changed level goes out as the new record added and the old one deleted.
        assertEquals(ids(b2, c), new HashSet<>(delta.getStreams()));
        assertEquals(ids(a, b), new HashSet<>(delta.getDelStreams()));
        assertEquals(Set.of(URI.create("tcp://h:3")), new HashSet<>(delta.getConnections()));
        assertEquals(Set.of(URI.create("tcp://h:1")), new HashSet<>(delta.getDelConnections()));

        // Two identical snapshots with no connections give an empty diff.
        AdvertDelta unchanged = tools.diffSnapshots(snapshot(List.of(a)), snapshot(List.of(a)));
        // The empty diff serializes to only serviceId and scope, with no stream or connection
        // fields at all.
        assertEquals("{\"serviceId\":\"svc\",\"scope\":\"scope\"}", tools.toJson(unchanged).toString());
    }

    @Test
    void aDeltaIsSplitIntoChunksOfChunkSizeStreams() throws Exception {
        StreamJson gone = new StreamJson("1", "gone", 0);
        List<StreamJson> streams = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            streams.add(new StreamJson("1", "s" + i, i));
        }
        // This delta has one deleted stream, one added connection, one deleted connection and five
        // added streams.
        AdvertDelta delta = tools.diffSnapshots(snapshot(List.of(gone), "tcp://h:1"), snapshot(streams, "tcp://h:2"));
        // The chunk size is set before splitting, the step it governs.
        tools.setChunkSize(2);
        List<AdvertDelta> chunks = tools.splitDelta(delta);

        // Five streams at two per chunk give ceil(5/2) = 3 chunks, of sizes 2, 2 and 1.
        assertEquals(3, chunks.size());
        Set<IdStreamJson> sent = new HashSet<>();
        for (AdvertDelta chunk : chunks) {
            sent.addAll(chunk.getStreams());
            // Every chunk repeats the service id.
            assertEquals("svc", chunk.getServiceId());
        }
        assertEquals(ids(streams.toArray(new StreamJson[0])), sent);
        assertEquals(List.of(2, 2, 1), List.of(chunks.get(0).getStreams().size(),
                chunks.get(1).getStreams().size(), chunks.get(2).getStreams().size()));
        // Only the first chunk carries the connection changes and deletions.
        JsonNode first = tools.toJson(chunks.get(0));
        assertEquals("h", first.path("connections").path(0).path("hostname").asText());
        assertEquals("gone", first.path("delStreams").path(0).path("stream").asText());
        // This is the single deleted connection, h:1.
        assertEquals(1, first.path("delConnections").size());
        JsonNode second = tools.toJson(chunks.get(1));
        // Later chunks leave these fields out entirely rather than sending empty arrays.
        assertTrue(second.path("connections").isMissingNode());
        assertTrue(second.path("delStreams").isMissingNode());
        assertEquals(2, second.path("streams").size());
    }
}
