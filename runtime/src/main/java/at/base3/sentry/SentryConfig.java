package at.base3.sentry;

import io.quarkus.runtime.annotations.ConfigPhase;
import io.quarkus.runtime.annotations.ConfigRoot;
import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

/** Sentry settings under {@code sentry}. */
@ConfigMapping(prefix = "sentry")
@ConfigRoot(phase = ConfigPhase.BUILD_AND_RUN_TIME_FIXED)
public interface SentryConfig {

    /** Whether Sentry is on. */
    @WithDefault("true")
    boolean enabled();

    /** Sentry tracing. */
    Toggle tracing();

    /** REST request data on events. */
    Web web();

    /** REST request data on events. */
    interface Web {

        /** Whether requests are put on events. */
        @WithDefault("true")
        boolean enabled();

        /** The request's user on events. */
        Toggle user();
    }

    /** A part that is off by default. */
    interface Toggle {

        /** Whether it is on. */
        @WithDefault("false")
        boolean enabled();
    }
}
