package almerix.lib.streamfinder.internal;

import java.util.Objects;

/**
 * A stream record as sent in an advert delta. Unlike StreamJson, equality and hash include the
 * level, so a changed level shows up in a diff as an addition plus a deletion.
 */
public final class IdStreamJson {
	final String group;
	final String stream;
	final int level;

	/**
	 * Copies all three fields, so level takes part in equality here, unlike in the source record.
	 */
	public IdStreamJson(StreamJson json) {
		this.group = json.getGroup();
		this.stream = json.getStream();
		this.level = json.getLevel();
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
	public int hashCode() {
		return Objects.hash(group, stream, level);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		IdStreamJson other = (IdStreamJson) obj;
		// Example: b at level 0 and b at level 2 differ here, so the delta adds the new record and
		// deletes the old.
		return level == other.level && Objects.equals(group, other.group)
				&& Objects.equals(stream, other.stream);
	}
}
