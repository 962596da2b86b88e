/*
 * JPA entity for the feed_role table, mapping only its id and the stream permissions joined to it
 * through their role_id column.
 */
package almerix.database.delivery;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A feed role: the set of stream permissions its users get.
 */
@Entity
@Table(name = "feed_role")
public class FeedRole {

    @Id
    @Column(name = "id")
    long id;

    /**
     * With LAZY fetching, the permissions are loaded on first access rather than together with the
     * role.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    Set<FeedStreamPermission> permissions;

    public Set<FeedStreamPermission> getPermissions() {
        return permissions;
    }
}
