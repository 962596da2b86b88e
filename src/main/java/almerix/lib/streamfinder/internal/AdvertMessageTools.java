/*
 * Prepares advertisement messages. diffSnapshots compares the last-sent and current snapshots,
 * splitDelta breaks a long stream list into several messages, and toJson renders each one with the
 * injected mapper. Streams are compared as IdStreamJson sets, and connections as URI sets.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AdvertMessageTools {
	final static int DEFAULT_CHUNK_SIZE = 100;
	int chunkSize;
	final ObjectMapper mapper;

	@Inject
	public AdvertMessageTools(@Named("SF_MAPPER") ObjectMapper mapper) {
		this.mapper    = mapper;
		this.chunkSize = DEFAULT_CHUNK_SIZE;
	}

	/**
	 * A null before gives a full snapshot: everything in after counts as added and nothing as
	 * deleted. Otherwise, connections {a,b} before and {b,c} after give added {c} and deleted {a},
	 * and streams use the same set difference. The removeAll calls act on copies, since the
	 * snapshot getters return new sets.
	 */
	public AdvertDelta diffSnapshots(AdvertSnapshot before, AdvertSnapshot after) throws IOException {
		boolean isSnapshot = (before == null);
		AdvertDelta delta = new AdvertDelta(after.getServiceId(), after.getScope(), isSnapshot);

		Collection<URI> addConnections = after.getConnections();
		if(before != null) {
			addConnections.removeAll(before.getConnections());
		}
		delta.setConnections(addConnections);

		Collection<IdStreamJson> addStreams = toIdStreamJsonSet(after.getStreams());
		if(before != null) {
			addStreams.removeAll(toIdStreamJsonSet(before.getStreams()));
		}
		delta.setStreams(addStreams);

		if(isSnapshot) {
			return delta;
		}

		Collection<URI> deleteConnections = before.getConnections();
		deleteConnections.removeAll(after.getConnections());
		delta.setDelConnections(deleteConnections);

		Collection<IdStreamJson> deleteStreams =  toIdStreamJsonSet(before.getStreams());
		deleteStreams.removeAll(toIdStreamJsonSet(after.getStreams()));
		delta.setDelStreams(deleteStreams);

		return delta;
	}

	/**
	 * With chunkSize 100 and 250 streams this returns three deltas of 100, 100 and 50 streams. The
	 * first keeps every other field of orig, including the snapshot flag and all connection and
	 * delete lists. The later ones carry only streams, with the flag false. No streams yields a
	 * single delta.
	 */
	public List<AdvertDelta> splitDelta(AdvertDelta orig) {
		List<List<IdStreamJson>> streamChunks = Lists.partition(new ArrayList<>(orig.getStreams()), chunkSize);
		List<AdvertDelta> deltas = new ArrayList<>();
		AdvertDelta first = new AdvertDelta(orig);
		if (!streamChunks.isEmpty()) {
			first.setStreams(streamChunks.get(0));
		}
		deltas.add(first);
		for(int i=1; i<streamChunks.size(); i++) {
			AdvertDelta chunk = new AdvertDelta(orig.getServiceId(), orig.getScope(), false);
			chunk.setStreams(streamChunks.get(i));
			deltas.add(chunk);
		}
		return deltas;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public JsonNode toJson(Object value) {
		return mapper.valueToTree(value);
	}

	/**
	 * Duplicates collapse by IdStreamJson equality.
	 */
	static Set<IdStreamJson> toIdStreamJsonSet(Collection<StreamJson> in) {
		List<IdStreamJson> s = in.stream()
							.map(IdStreamJson::new)
							.collect(Collectors.toList());
		return new HashSet<>(s);
	}
}
