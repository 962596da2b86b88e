/*
 * Value object for one stream source, stored as a SourceJson that keeps the group as a string. The
 * byte constructor serializes the group with Utils.serializeByte, and getGroup converts it back
 * with Utils.deserializeByte on every call. Equality and hashing go through the getters, so two
 * Sources are equal when group, stream name, level, connection and service id all match, whichever
 * constructor built them.
 */
package almerix.lib.streamfinder;

import java.net.URI;

import almerix.lib.streamfinder.internal.SourceJson;
import almerix.lib.streamfinder.internal.Utils;

public final class Source {

    /**
     * asSourceJson returns this same object, not a copy.
     */
    final SourceJson json;

    public Source(byte group, String stream, int level, String serviceId, URI connection) {
        this.json = new SourceJson(Utils.serializeByte(group), stream, level, serviceId, connection);
    }

    public Source(SourceJson json) {
        this.json = json;
    }

    public byte getGroup() {
        return Utils.deserializeByte(json.getGroupName());
    }

    public String getStreamName() {
        return json.getStreamName();
    }

    public URI getConnection() {
        return json.getConnection();
    }

    public int getLevel() {
        return json.getLevel();
    }

    public String getServiceId() {
        return json.getServiceId();
    }

    public SourceJson asSourceJson() {
        return json;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field folds in as result times 31 plus the field's hash; a null field adds 0, which
        // matches the null handling in equals so equal objects hash alike.
        result = prime * result + getGroup();
        result = prime * result + ((getStreamName() == null) ? 0 : getStreamName().hashCode());
        result = prime * result + getLevel();
        result = prime * result + ((getConnection() == null) ? 0 : getConnection().hashCode());
        result = prime * result + ((getServiceId() == null) ? 0 : getServiceId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check; since Source is final, it also rejects any other type.
        if (getClass() != obj.getClass())
            return false;
        Source other = (Source) obj;
        if (getGroup() != other.getGroup())
            return false;
        if (getStreamName() == null) {
            if (other.getStreamName() != null)
                return false;
        } else if (!getStreamName().equals(other.getStreamName()))
            return false;
        if (getLevel() != other.getLevel())
            return false;
        if (getConnection() == null) {
            if (other.getConnection() != null)
                return false;
        } else if (!getConnection().equals(other.getConnection()))
            return false;
        if (getServiceId() == null) {
            if (other.getServiceId() != null)
                return false;
        } else if (!getServiceId().equals(other.getServiceId()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists group, stream name, connection and level.
        return "Source [getGroup()=" + getGroup() + ", getStreamName()=" + getStreamName() + ", getConnection()="
                + getConnection() + ", getLevel()=" + getLevel() + "]";
    }

}
