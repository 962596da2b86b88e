/*
 * Describes one stream source: a group/stream/level record plus the service id and connection URI
 * that offer it, mapped to and from JSON by Jackson. Ordering, equality and hash use only the
 * stream record. So two sources with the same group and stream from different services or
 * connections compare equal and collapse in a set.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

public final class SourceJson implements Comparable<SourceJson> {
	final URI connection; 					// connection info
	private final String serviceId;							// service id
	/**
	 * Keeps the record object itself out of the JSON; its group and stream are written through the
	 * annotated getters.
	 */
	@JsonIgnore
	final StreamJson streamPair;

	@JsonCreator
	public SourceJson(@JsonProperty("group") String groupName,
					  @JsonProperty("stream") String streamName,
					  @JsonProperty("level") int level,
					  @JsonProperty("serviceId") String serviceId,
					  @JsonProperty("connection") URI connection) {
		// The other four arguments are required; level is a primitive and is not checked.
		if(groupName == null || streamName == null || serviceId == null || connection == null) {
			throw new IllegalArgumentException("Group, stream, serviceId and connection cannot be null");
		}
		this.streamPair = new StreamJson(groupName, streamName, level);
		this.serviceId = serviceId;
		this.connection = connection;
	}

	@JsonProperty("group")
	public String getGroupName() {
		return streamPair.getGroup();
	}

	@JsonProperty("stream")
	public String getStreamName() {
		return streamPair.getStream();
	}

	@JsonProperty("connection")
	public URI getConnection() {
		return connection;
	}

	public String getServiceId() {
		return serviceId;
	}

	public StreamJson getStreamPair() {
		return streamPair;
	}

	public int getLevel() {
		return streamPair.getLevel();
	}
	
	@Override
	public int compareTo(SourceJson o) {
		// Delegates to StreamJson ordering, so sorting ranks sources by their stream record only.
		return streamPair.compareTo(o.streamPair);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// streamPair is never null once constructed, so this null branch, like the one in equals,
		// is never taken.
		result = prime * result + ((streamPair == null) ? 0 : streamPair.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SourceJson other = (SourceJson) obj;
		if (streamPair == null) {
			if (other.streamPair != null)
				return false;
		} else if (!streamPair.equals(other.streamPair))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "StreamSource [connections=" + connection + ", streamPair=" + streamPair + "]";
	}
}
