/*
 * Binds DatabaseManager to the instance from DatabaseManager.instance(), fetched once when the
 * module is configured.
 */
package almerix.lib.streamfinder;

import com.google.inject.AbstractModule;

import almerix.database.DatabaseManager;

public class UserPermissionModule extends AbstractModule {

    protected void configure() {
        bind(DatabaseManager.class).toInstance(DatabaseManager.instance());
    }

}
