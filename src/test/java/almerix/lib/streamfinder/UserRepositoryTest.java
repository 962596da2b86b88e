/*
 * Loads permission rows once, before all tests, into two persistence units ("default" and
 * "other"), then checks the User objects that UserRepository builds. Access, level and config id
 * come from the user's role permissions. Patterns are regexes with %username% replaced by the
 * user's name, and the lowest-priority match wins. A user who is absent or has no role yields
 * null.
 */
package almerix.lib.streamfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserRepositoryTest {

    static UserRepository repository;

    @BeforeAll
    static void insertRows() {
        // Role 1 holds three permissions; alice and c.d have role 1, and bob has none.
        insert(DatabaseManager.DEFAULT_UNIT,
                "INSERT INTO feed_role (id) VALUES (1)",
                "INSERT INTO feed_stream_permission (id, role_id, group_name, stream_pattern, best_level, config_id, priority)"
                        + " VALUES (1, 1, '200', 'news\\..*', 3, 11, 5), (2, 1, '200', 'news\\.sport', 1, 12, 1),"
                        + " (3, 1, 'ops', '%username%\\..*', 2, 13, 1)",
                "INSERT INTO feed_user (id, username, role_id) VALUES (1, 'alice', 1), (2, 'bob', NULL), (3, 'c.d', 1)");
        // Another unit, where alice may read only 200/weather.
        insert("other",
                "INSERT INTO feed_role (id) VALUES (1)",
                "INSERT INTO feed_stream_permission (id, role_id, group_name, stream_pattern, best_level, config_id, priority)"
                        + " VALUES (1, 1, '200', 'weather', 1, 21, 1)",
                "INSERT INTO feed_user (id, username, role_id) VALUES (1, 'alice', 1)");
        // Built only after both units' rows are committed.
        repository = Guice.createInjector(new UserPermissionModule()).getInstance(UserRepository.class);
    }

    /**
     * All statements run in one transaction per unit and are committed before the entity manager
     * is closed.
     */
    static void insert(String unit, String... sqls) {
        EntityManager em = DatabaseManager.instance().getEM(unit);
        em.getTransaction().begin();
        for (String sql : sqls) {
            em.createNativeQuery(sql).executeUpdate();
        }
        em.getTransaction().commit();
        em.close();
    }

    @Test
    void permissionsComeFromTheUsersRole() {
        User alice = repository.findFeedUserByName("alice");
        assertEquals("alice", alice.getUsername());
        // (byte) 200 is written as the unsigned group "200".
        assertTrue(alice.canAccess((byte) 200, "news.world"));
        // "weather" matches none of role 1's patterns in the default unit.
        assertFalse(alice.canAccess((byte) 200, "weather"));
        // Group 201 has no permissions, even though the name matches.
        assertFalse(alice.canAccess((byte) 201, "news.world"));
        // %username% is replaced by the user's own name.
        assertTrue(alice.canAccess("ops", "alice.log"));
        // For alice the pattern becomes "alice\..*", so "bob.log" does not match.
        assertFalse(alice.canAccess("ops", "bob.log"));
        // A dot in the name matches only a dot.
        User dotted = repository.findFeedUserByName("c.d");
        assertTrue(dotted.canAccess("ops", "c.d.log"));
        assertFalse(dotted.canAccess("ops", "cxd.log"));
    }

    @Test
    void eachPersistenceUnitServesItsOwnUser() {
        // The default unit has no weather permission; only the "other" unit grants it, with config
        // id 21.
        assertFalse(repository.findFeedUserByName("alice").canAccess((byte) 200, "weather"));
        User other = repository.findFeedUserByName("other", "alice");
        assertTrue(other.canAccess((byte) 200, "weather"));
        assertEquals(21, other.getConfigIdFor((byte) 200, "weather"));
    }

    @Test
    void theLowestPriorityMatchWins() {
        User alice = repository.findFeedUserByName("alice");
        // news.sport matches row 1 (priority 5, level 3) and row 2 (priority 1, level 1); priority
        // 1 wins, giving level 1 and config 12.
        assertEquals(1, alice.levelAccessTo((byte) 200, "news.sport"));
        assertEquals(12, alice.getConfigIdFor((byte) 200, "news.sport"));
        // news.world matches only row 1, giving level 3 and config 11; the String group "200"
        // behaves like (byte) 200.
        assertEquals(3, alice.levelAccessTo("200", "news.world"));
        assertEquals(11, alice.getConfigIdFor("200", "news.world"));
        // When no permission matches, levelAccessTo throws instead of returning a level.
        assertThrows(IllegalStateException.class, () -> alice.levelAccessTo("200", "weather"));
    }

    @Test
    void unknownUsersAndUsersWithoutARoleAreNotFound() {
        assertNull(repository.findFeedUserByName("nobody"));
        // bob exists, but his role_id is NULL, so he is not found.
        assertNull(repository.findFeedUserByName("bob"));
    }
}
