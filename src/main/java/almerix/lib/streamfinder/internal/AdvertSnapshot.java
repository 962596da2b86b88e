/*
 * Immutable description of what a service advertises: its id, an optional scope, its connection
 * URIs and its streams. The constructor copies the given collections and treats null as empty.
 * Getters hand out fresh copies, and the set methods return a new snapshot. This lets
 * AdvertChannel keep and diff instances across threads without any holder changing another's view.
 */
package almerix.lib.streamfinder.internal;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AdvertSnapshot {
	final String            serviceId;
	final String            scope;
	final Set<URI>          connections;
	final Set<StreamJson>   streams;

	public AdvertSnapshot(String serviceId, String scope) {
		this(serviceId, scope, null, null);
	}

	public AdvertSnapshot(String serviceId, String scope, Collection<StreamJson> streams,
						  Collection<URI> connections) {
		// Only serviceId is required; scope may be null.
		if(serviceId == null) {
			throw new IllegalArgumentException("Service Id cannot be null");
		}
		this.serviceId = serviceId;
		this.scope = scope;
		if(connections != null) {
			this.connections = new HashSet<>(connections);
		} else {
			this.connections = new HashSet<>();
		}

		if(streams != null) {
			this.streams = new HashSet<>(streams);
		} else {
			this.streams = new HashSet<>();
		}
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getScope() {
		return scope;
	}

	public Collection<URI> getConnections() {
		return new HashSet<>(connections);
	}

	public AdvertSnapshot setConnections(Collection<URI> conns) {
		return new AdvertSnapshot(serviceId, scope, streams, new HashSet<>(conns));
	}

	public Collection<StreamJson> getStreams() {
		return new HashSet<>(streams);
	}

	public AdvertSnapshot setStreams(Collection<StreamJson> streams) {
		return new AdvertSnapshot(serviceId, scope, new HashSet<>(streams), connections);
	}
}
