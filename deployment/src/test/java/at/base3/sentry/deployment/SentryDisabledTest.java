/*
 * Boots the test app with sentry.enabled forced to false and checks that the Sentry SDK never gets
 * started, because SentryInitializer skips Sentry.init when the flag is off.
 */
package at.base3.sentry.deployment;

import static org.junit.jupiter.api.Assertions.assertFalse;

import io.quarkus.test.QuarkusUnitTest;
import io.sentry.Sentry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** With {@code sentry.enabled=false} Sentry is not started, so nothing is sent. */
class SentryDisabledTest {

    @RegisterExtension
    static final QuarkusUnitTest APP = new QuarkusUnitTest()
            .withConfigurationResource("application.properties").overrideConfigKey("sentry.enabled", "false");

    @Test
    void nothingStarts() {
        assertFalse(Sentry.isEnabled());
    }
}
