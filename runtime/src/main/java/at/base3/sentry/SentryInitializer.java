package at.base3.sentry;

import io.sentry.Sentry;
import io.sentry.SentryOptions;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.eclipse.microprofile.config.inject.ConfigProperty;

import java.util.Optional;

/** Starts the Sentry SDK from the config, once. */
@Singleton
public class SentryInitializer {

    @Inject
    SentryConfig config;

    @ConfigProperty(name = "sentry.dsn")
    Optional<String> dsn;

    /** Starts Sentry unless it is disabled or started. */
    public synchronized void init() {
        // Both the log handler factory and startup call this. The lock and the isEnabled check let
        // only the first call initialize.
        if (config.enabled() && !Sentry.isEnabled()) {
            Sentry.init(options());
        }
    }

    /** Returns new Sentry options from the config; an empty DSN sends nothing. */
    public SentryOptions options() {
        SentryOptions options = new SentryOptions();
        // A missing key becomes an empty DSN, so Sentry starts but sends nothing instead of
        // failing.
        options.setDsn(dsn.orElse(""));
        return options;
    }
}
