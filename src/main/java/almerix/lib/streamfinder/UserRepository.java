/*
 * Loads users by name from the database through DatabaseManager and caches the wrapped User
 * objects for 60 seconds after each load. Each load opens an entity manager for the given
 * persistence unit, or the default one, reads the FeedUser inside a transaction, loads its
 * permissions and closes the manager. Load failures are logged, and the caller gets null.
 */
package almerix.lib.streamfinder;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import almerix.database.DatabaseManager;
import almerix.database.FeedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserRepository {

    static final long MAX_CACHE_AGE_S = 60;
    /**
     * The key is a two-element list of persistence unit and name; the unit may be null.
     */
    Cache<List<String>, User> userCache;
    DatabaseManager manager;

    @Inject
    public UserRepository(DatabaseManager manager) {
        this.manager = manager;
        userCache = CacheBuilder.newBuilder()
                .expireAfterWrite(MAX_CACHE_AGE_S, TimeUnit.SECONDS)
                .build();
    }

    public User findFeedUserByName(String persistUnit, String name) {
        try {
            // Keyed by persistence unit and name, so each unit's user is loaded from that unit.
            return userCache.get(Arrays.asList(persistUnit, name), () -> queryUserBy(name, true, persistUnit));
        } catch (ExecutionException|UncheckedExecutionException e) {
            log.error("Error while querying user " + e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));
            return null;
        }
    }

    public User findFeedUserByName(String name) {
        // A null unit makes queryUserBy use the default entity manager.
        return findFeedUserByName(null, name);
    }

    User queryUserBy(String name, boolean fetchPermissions, String persistUnit) {
        EntityManager em;
        // Null and empty both choose the default entity manager.
        if (persistUnit == null || persistUnit.isEmpty()) {
            em = manager.getEM();
        } else {
            em = manager.getEM(persistUnit);
        }
        try {
            EntityTransaction tx = em.getTransaction();
            tx.begin();
            User user = new User(FeedUser.findByUserName(em, name));
            tx.commit();

            // Runs before the finally block closes the manager, so the permissions load while the
            // persistence context is still open.
            if (fetchPermissions) {
                user.fetchPermissions();
            }
            return user;
        } finally {
            em.close();
        }
    }

    final static Logger log = LoggerFactory.getLogger(UserRepository.class);
}
