package at.base3.sentry;

import io.quarkus.runtime.ShutdownEvent;
import io.quarkus.runtime.StartupEvent;
import io.sentry.Sentry;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

/** Starts Sentry when the application starts and closes it, flushing, when it stops. */
@Singleton
public class SentryRuntimeStartup {

    @Inject
    SentryInitializer initializer;

    void onStart(@Observes StartupEvent event) {
        // This is a no-op when the log handler factory already started Sentry during runtime init.
        initializer.init();
    }

    void onStop(@Observes ShutdownEvent event) {
        Sentry.close();
    }
}
