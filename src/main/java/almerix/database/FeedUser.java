package almerix.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import almerix.database.delivery.FeedRole;

/**
 * A user of the feeds; its role, if any, holds its stream permissions.
 */
@Entity
@Table(name = "feed_user")
public class FeedUser {

    @Id
    @Column(name = "id")
    long id;

    @Column(name = "username", nullable = false, unique = true)
    String username;

    /**
     * A null role means the user has no stream permissions.
     */
    @ManyToOne(optional = true)
    @JoinColumn(name = "role_id", nullable = true)
    FeedRole role;

    public String getUsername() {
        return username;
    }

    public FeedRole getRole() {
        return role;
    }

    /**
     * @return the user with that name; NoResultException when there is none.
     */
    public static FeedUser findByUserName(EntityManager em, String name) {
        // The unique constraint on username keeps this query to at most one row.
        return em.createQuery("SELECT u FROM FeedUser u WHERE u.username = :name", FeedUser.class)
                .setParameter("name", name)
                .getSingleResult();
    }
}
