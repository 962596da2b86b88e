package almerix.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Hands out entity managers, keeping one EntityManagerFactory per persistence unit, made on first
 * use. The units are declared in META-INF/persistence.xml.
 */
public class DatabaseManager {

    public static final String DEFAULT_UNIT = "default";

    static final DatabaseManager INSTANCE = new DatabaseManager();

    /**
     * computeIfAbsent on this map builds each unit's factory once, even when several threads ask
     * for a new unit at the same time.
     */
    final Map<String, EntityManagerFactory> factories = new ConcurrentHashMap<>();

    /**
     * @return the process-wide manager.
     */
    public static DatabaseManager instance() {
        return INSTANCE;
    }

    public EntityManager getEM() {
        return getEM(DEFAULT_UNIT);
    }

    /**
     * Each call returns a new EntityManager, which the caller must close.
     */
    public EntityManager getEM(String unit) {
        return factories.computeIfAbsent(unit, Persistence::createEntityManagerFactory).createEntityManager();
    }
}
