package almerix.lib.streamfinder.internal;

import java.util.Comparator;
import java.util.Objects;

/**
 * One stream record: a group, a stream name (or regex, in a discover query) and a level.
 * Equality, hash and ordering use the group and stream only, so a record with a new level
 * replaces the old one in a set.
 */
public final class StreamJson implements Comparable<StreamJson> {
	/**
	 * Group, then stream; both must be non-null, or the comparator throws NullPointerException. It
	 * agrees with equals, so sorted and hashed sets agree.
	 */
	final static Comparator<StreamJson> ORDER =
			Comparator.comparing(StreamJson::getGroup).thenComparing(StreamJson::getStream);

	final String group;
	final String stream;
	final int level;

	public StreamJson(String group, String stream, int level) {
		this.group = group;
		this.stream = stream;
		this.level = level;
	}

	public String getGroup() {
		return group;
	}

	public String getStream() {
		return stream;
	}

	public int getLevel() {
		return level;
	}

	@Override
	public int compareTo(StreamJson o) {
		return ORDER.compare(this, o);
	}

	@Override
	public int hashCode() {
		// Level is left out, so ("1","b",2) equals ("1","b",0) and counts as the same member of a
		// set.
		return Objects.hash(group, stream);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		StreamJson other = (StreamJson) obj;
		return Objects.equals(group, other.group) && Objects.equals(stream, other.stream);
	}

	@Override
	public String toString() {
		return "StreamJson [group=" + group + ", stream=" + stream + ", level=" + level + "]";
	}
}
