/*
 * Runs a Quarkus test app and checks two things. A build step fails the build unless
 * io.sentry.SentryEvent is registered for reflection. The HTTP tests catch each outgoing Sentry
 * event in a beforeSend hook so that its message, exception, request and user can be checked.
 */
package at.base3.sentry.deployment;

import static io.restassured.RestAssured.given;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.deployment.builditem.FeatureBuildItem;
import io.quarkus.deployment.builditem.nativeimage.ReflectiveClassBuildItem;
import io.quarkus.logging.Log;
import io.quarkus.test.QuarkusUnitTest;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Native registrations, and error events with request and user data. */
class SentryQuarkusProcessorTest {

    /**
     * A copy-on-write list, so events added on request threads can be read from the test thread
     * without locking.
     */
    static final List<SentryEvent> EVENTS = new CopyOnWriteArrayList<>();

    @RegisterExtension
    static final QuarkusUnitTest APP = new QuarkusUnitTest().withConfigurationResource("application.properties")
            .addBuildChainCustomizer(chain -> chain.addBuildStep(context -> {
                // Runs at build time and fails the test unless some reflective registration names
                // SentryEvent.
                assertTrue(context.consumeMulti(ReflectiveClassBuildItem.class).stream()
                        .anyMatch(item -> item.getClassNames().contains("io.sentry.SentryEvent")));
                context.produce(new FeatureBuildItem("checked"));
            }).consumes(ReflectiveClassBuildItem.class).produces(FeatureBuildItem.class).build());

    @Path("/x")
    public static class Resource {

        @GET
        public void get() {
            Log.error("failed", new IllegalStateException("bad"));
        }
    }

    @BeforeEach
    void capture() {
        // The list is static, so it is reset before each test and both tests count events from
        // zero.
        EVENTS.clear();
        // Returning null drops the event, so nothing is sent; the ternary only makes the add run
        // first.
        Sentry.getCurrentScopes().getOptions().setBeforeSend((event, hint) -> EVENTS.add(event) ? null : null);
    }

    @Test
    void errorInRequestCarriesRequestAndUser() {
        // Preemptive basic credentials make the principal alice, which the request filter copies
        // onto the scope user.
        given().auth().preemptive().basic("alice", "secret").get("/x");
        SentryEvent event = EVENTS.get(0);
        assertEquals("failed", event.getMessage().getMessage());
        assertEquals("IllegalStateException", event.getExceptions().get(0).getType());
        assertEquals("bad", event.getExceptions().get(0).getValue());
        assertEquals("GET", event.getRequest().getMethod());
        assertTrue(event.getRequest().getUrl().endsWith("/x"));
        assertEquals("alice", event.getUser().getUsername());
    }

    @Test
    void infoLogSendsNothingAndAnonymousRequestHasNoUser() {
        Log.info("quiet");
        given().get("/x");
        // INFO is below the handler's WARNING level, so only the request's error adds an event.
        assertEquals(1, EVENTS.size());
        // For an anonymous identity the filter sets a null user, so no username reaches the event.
        assertNull(EVENTS.get(0).getUser().getUsername());
    }
}
