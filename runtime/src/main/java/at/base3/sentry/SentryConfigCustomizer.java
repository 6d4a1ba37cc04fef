package at.base3.sentry;

import io.quarkus.runtime.annotations.StaticInitSafe;
import io.smallrye.config.SmallRyeConfigBuilder;
import io.smallrye.config.SmallRyeConfigBuilderCustomizer;

/** Lets {@code sentry.dsn}, read at start, stand beside {@link SentryConfig}. */
@StaticInitSafe
public class SentryConfigCustomizer implements SmallRyeConfigBuilderCustomizer {

    @Override
    public void configBuilder(SmallRyeConfigBuilder builder) {
        // sentry.dsn is not a method of SentryConfig. Without this, validation would reject it as
        // unknown under the mapped prefix.
        builder.withMappingIgnore("sentry.dsn");
    }
}
