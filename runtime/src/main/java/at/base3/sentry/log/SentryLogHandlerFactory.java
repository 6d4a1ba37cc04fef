package at.base3.sentry.log;

import at.base3.sentry.SentryConfig;
import at.base3.sentry.SentryInitializer;
import io.sentry.jul.SentryHandler;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.Level;

/** Creates the log handler that sends ERROR records to Sentry as events, WARNING ones as breadcrumbs. */
@Singleton
public class SentryLogHandlerFactory {

    @Inject
    SentryConfig config;

    @Inject
    SentryInitializer initializer;

    /** Starts Sentry and returns its log handler, empty when Sentry is disabled. */
    public Optional<Handler> create() {
        if (!config.enabled()) {
            return Optional.empty();
        }
        // Sentry is started before the handler exists so the global SDK is on when the first
        // records arrive.
        initializer.init();
        Handler handler = new SentryHandler(initializer.options(), false);
        // Records below WARNING never reach Sentry. WARNING becomes a breadcrumb and ERROR becomes
        // an event.
        handler.setLevel(Level.WARNING);
        return Optional.of(handler);
    }
}
