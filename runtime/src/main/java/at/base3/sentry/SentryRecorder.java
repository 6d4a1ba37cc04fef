package at.base3.sentry;

import at.base3.sentry.log.SentryLogHandlerFactory;
import io.quarkus.arc.Arc;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.annotations.Recorder;

import java.util.Optional;
import java.util.logging.Handler;

/** Hands the Sentry log handler to Quarkus logging. */
@Recorder
public class SentryRecorder {

    /** Returns the Sentry log handler, empty when Sentry is disabled. */
    public RuntimeValue<Optional<Handler>> createLogHandler() {
        // The factory is looked up by hand because recorders cannot inject. The bean is kept by
        // the processor's unremovable registration.
        return new RuntimeValue<>(Arc.container().instance(SentryLogHandlerFactory.class).get().create());
    }
}
