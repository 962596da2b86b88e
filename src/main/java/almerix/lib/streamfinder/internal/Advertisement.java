/*
 * Immutable set of stream records for a client to advertise. Every change builds a new
 * Advertisement from a copied set, so a reference read once never changes. DiscoveryClient swaps
 * its reference under its own lock.
 */
package almerix.lib.streamfinder.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class Advertisement {
	final Set<StreamJson> advertisements;

	public Advertisement() {
		this.advertisements = new HashSet<>();
	}

	public Advertisement(Collection<StreamJson> advertisements) {
		this.advertisements = new HashSet<>(advertisements);
	}

	public Advertisement advertise(String group, String stream, int level) {
		Set<StreamJson> updatedAds = new HashSet<>(this.advertisements);
		StreamJson record = new StreamJson(group, stream, level);
		// HashSet.add keeps an existing equal element, so without the removal the old record would
		// stay instead of the new one.
		updatedAds.remove(record); // remove to enable overriding a record
		updatedAds.add(record);
		return new Advertisement(updatedAds);
	}

	public Advertisement advertise(String group, String stream) {
		return this.advertise(group, stream, 0);
	}

	/**
	 * Drops every record whose group equals the argument, whatever its stream.
	 */
	public Advertisement remove(String group) {
		Set<StreamJson> updatedAds = advertisements.stream()
				.filter(advert -> !advert.getGroup().equals(group))
				.collect(Collectors.toSet());
		return new Advertisement(updatedAds);
	}

	public Advertisement remove(String group, String stream) {
		Set<StreamJson> updatedAds = new HashSet<>(this.advertisements);
		// The record is built with level 0 only to serve as the lookup key.
		updatedAds.remove(new StreamJson(group, stream, 0));
		return new Advertisement(updatedAds);
	}

	public Advertisement clear() {
		return new Advertisement();
	}

	public List<StreamJson> getAdvertisements() {
		return new ArrayList<>(advertisements);
	}
}
