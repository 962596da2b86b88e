/*
 * Holds one advertisement message for a service: added and removed connections and streams, plus
 * whether it is a full snapshot. The Jackson inclusion rules keep the JSON small. A null scope, a
 * false snapshot flag and any empty collection are left out, so an unchanged delta serializes to
 * little more than its service id.
 */
package almerix.lib.streamfinder.internal;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

public class AdvertDelta {
	final String            serviceId;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	final String            scope;
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	final boolean           snapshot;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	Collection<URI>         connections;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	Collection<IdStreamJson>    streams;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	Collection<IdStreamJson>    delStreams;
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	Collection<URI>         delConnections;

	public AdvertDelta(String id, String scope, boolean isSnapshot) {
		this.serviceId     = id;
		this.scope         = scope;
		this.snapshot      = isSnapshot;
		this.connections   = new ArrayList<>();
		this.delConnections= new ArrayList<>();
		this.streams       = new ArrayList<>();
		this.delStreams    = new ArrayList<>();
	}

	/**
	 * Shares the collection objects of other rather than copying them. Setters on the copy replace
	 * only its own references, but changes made inside a shared list show through both.
	 */
	public AdvertDelta(AdvertDelta other) {
		this.serviceId     = other.getServiceId();
		this.scope         = other.getScope();
		this.snapshot      = other.isSnapshot();
		this.connections   = other.getConnections();
		this.streams       = other.getStreams();
		this.delStreams    = other.getDelStreams();
		this.delConnections= other.getDelConnections();
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getScope() {
		return scope;
	}

	public boolean isSnapshot() {
		return snapshot;
	}

	public Collection<URI> getConnections() {
		return connections;
	}

	public void setConnections(Collection<URI> connections) {
		this.connections = connections;
	}

	public Collection<IdStreamJson> getStreams() {
		return streams;
	}

	public void setStreams(Collection<IdStreamJson> streams) {
		this.streams = streams;
	}

	public Collection<IdStreamJson> getDelStreams() {
		return delStreams;
	}

	public void setDelStreams(Collection<IdStreamJson> delStreams) {
		this.delStreams = delStreams;
	}

	public Collection<URI> getDelConnections() {
		return delConnections;
	}

	public void setDelConnections(Collection<URI> delConnections) {
		this.delConnections = delConnections;
	}
}
