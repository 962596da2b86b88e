package almerix.database.delivery;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Grants access to the streams of one group whose names wholly match a pattern, at a level and
 * with a config id; where several match, the lowest priority wins.
 */
@Entity
@Table(name = "feed_stream_permission")
public class FeedStreamPermission {

    @Id
    @Column(name = "id")
    long id;

    /**
     * A byte group is matched as its unsigned decimal text, so (byte) 200 matches "200".
     */
    @Column(name = "group_name", nullable = false)
    String group;

    /**
     * A regex that must match the whole name; it may hold %username%, which stands for the user's
     * own name.
     */
    @Column(name = "stream_pattern", nullable = false)
    String stream;

    @Column(name = "best_level")
    int bestLevel;

    @Column(name = "config_id")
    long config_id;

    /**
     * Lower wins: for news.sport, priority 1 beats 5.
     */
    @Column(name = "priority")
    int priority;

    public String getGroup() {
        return group;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public int getBestLevel() {
        return bestLevel;
    }

    public long getConfig_id() {
        return config_id;
    }

    public int getPriority() {
        return priority;
    }
}
