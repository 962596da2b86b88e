package almerix.utility;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Binds the shared services of the almerix libraries: the "CommonSES" scheduled executor on which
 * delayed work, such as login retries, runs.
 */
public class UtilityModule extends AbstractModule {

    protected void configure() {
        // One thread runs every scheduled task in turn, so a slow task delays the rest. The thread
        // is non-daemon and keeps the JVM alive.
        bind(ScheduledExecutorService.class).annotatedWith(Names.named("CommonSES"))
                .toInstance(Executors.newSingleThreadScheduledExecutor());
    }

}
