package at.base3.sentry.deployment;

import at.base3.sentry.SentryConfig;
import at.base3.sentry.SentryRecorder;

import io.quarkus.arc.deployment.AdditionalBeanBuildItem;
import io.quarkus.deployment.Capabilities;
import io.quarkus.deployment.annotations.BuildProducer;
import io.quarkus.deployment.annotations.BuildStep;
import io.quarkus.deployment.annotations.ExecutionTime;
import io.quarkus.deployment.annotations.Record;
import io.quarkus.deployment.builditem.AdditionalIndexedClassesBuildItem;
import io.quarkus.deployment.builditem.ExtensionSslNativeSupportBuildItem;
import io.quarkus.deployment.builditem.FeatureBuildItem;
import io.quarkus.deployment.builditem.LogHandlerBuildItem;
import io.quarkus.deployment.builditem.RunTimeConfigurationDefaultBuildItem;
import io.quarkus.deployment.builditem.SystemPropertyBuildItem;
import io.quarkus.deployment.builditem.nativeimage.NativeImageResourceBuildItem;
import io.quarkus.deployment.builditem.nativeimage.ReflectiveClassBuildItem;

import java.util.List;

/** Build-time wiring for the Sentry Quarkus extension. */
@SuppressWarnings("java:S1192")
class SentryQuarkusProcessor {

    /** Extension feature name. */
    private static final String FEATURE = "sentry-quarkus";

    /**
     * Registers the Sentry SDK extension feature.
     *
     * @return feature build item for Sentry
     */
    @BuildStep
    FeatureBuildItem feature() {
        return new FeatureBuildItem(FEATURE);
    }

    /**
     * Registers always-on beans and conditionally activates auxiliary integrations based on Quarkus capabilities:
     * {@code SentryOpenTelemetryBeans} when tracing and OpenTelemetry are both enabled, {@code SentryRestRequestFilter}
     * when web integration is enabled and a REST stack ({@code io.quarkus.rest} or {@code io.quarkus.resteasy.reactive})
     * is present, and {@code DefaultSentryUserProvider} when user scope is enabled and {@code quarkus-security} is
     * present.
     *
     * @param beans build producer for additional beans
     * @param indexed build producer for classes that REST must index
     * @param capabilities currently available Quarkus capabilities
     * @param sentryConfig effective tracing/web configuration from the build step
     */
    @BuildStep
    void beans(BuildProducer<AdditionalBeanBuildItem> beans, BuildProducer<AdditionalIndexedClassesBuildItem> indexed,
            Capabilities capabilities, SentryConfig sentryConfig) {
        // Optional integrations are only registered when Sentry and the respective feature are enabled.
        AdditionalBeanBuildItem.Builder builder =
                AdditionalBeanBuildItem.builder().setUnremovable();

        // These three beans are always added. The builder is unremovable because nothing injects
        // them by type, and SentryRecorder looks up the log handler factory through Arc at
        // runtime, which fails if ArC has removed the bean.
        builder.addBeanClass("at.base3.sentry.SentryRuntimeStartup");
        builder.addBeanClass("at.base3.sentry.SentryInitializer");
        builder.addBeanClass("at.base3.sentry.log.SentryLogHandlerFactory");

        // Keep this condition the same as the one in otelDefaults. The OTel beans and the Sentry
        // context storage property only make sense together.
        if (sentryConfig.enabled()
                && sentryConfig.tracing().enabled()
                && capabilities.isPresent("io.quarkus.opentelemetry.tracer")) {
            builder.addBeanClass("at.base3.sentry.otel.SentryOpenTelemetryBeans");
        }

        if (sentryConfig.enabled()
                && sentryConfig.web().enabled()
                && (capabilities.isPresent("io.quarkus.rest") || capabilities.isPresent("io.quarkus.resteasy.reactive"))) {
            // The filter is found through its @ServerRequestFilter annotation, so REST must also
            // see the class in the index. Registering the bean alone is not enough.
            builder.addBeanClass("at.base3.sentry.rest.SentryRestRequestFilter");
            indexed.produce(new AdditionalIndexedClassesBuildItem("at.base3.sentry.rest.SentryRestRequestFilter"));
        }

        // The provider injects SecurityIdentity, so it needs quarkus-security. When it is not
        // registered, the REST filter's Instance is unresolvable and events carry no user.
        if (sentryConfig.enabled()
                && sentryConfig.web().enabled()
                && sentryConfig.web().user().enabled()
                && capabilities.isPresent("io.quarkus.security")) {
            builder.addBeanClass("at.base3.sentry.security.DefaultSentryUserProvider");
        }

        // One build item holds every class, so the unremovable flag covers all of them.
        beans.produce(builder.build());
    }

    /**
     * Registers the Sentry log handler, created by the recorder at {@link ExecutionTime#RUNTIME_INIT}.
     */
    @BuildStep
    @Record(ExecutionTime.RUNTIME_INIT)
    LogHandlerBuildItem logHandler(SentryRecorder recorder) {
        // The recorded call runs at runtime init, before StartupEvent, so Sentry may already be
        // started here. An empty Optional installs no handler.
        return new LogHandlerBuildItem(recorder.createLogHandler());
    }

    /**
     * Aligns OpenTelemetry defaults with Sentry when tracing and OpenTelemetry are installed: sets the Sentry OTel
     * context storage and enables {@code sentry} propagation. Skipped when either {@code sentry.enabled} or
     * {@code sentry.tracing.enabled} is {@code false}, or when the OpenTelemetry tracer capability is missing.
     */
    @BuildStep
    void otelDefaults(
            BuildProducer<SystemPropertyBuildItem> systemProperties,
            BuildProducer<RunTimeConfigurationDefaultBuildItem> runtimeDefaults,
            Capabilities capabilities,
            SentryConfig sentryConfig) {
        if (!sentryConfig.enabled()
                || !sentryConfig.tracing().enabled()
                || !capabilities.isPresent("io.quarkus.opentelemetry.tracer")) {
            // Returning here leaves every OpenTelemetry default as the user or Quarkus set it.
            return;
        }
        // OpenTelemetry chooses its context storage from this system property, not from Quarkus
        // config.
        systemProperties.produce(new SystemPropertyBuildItem(
                "io.opentelemetry.context.contextStorageProvider", "io.sentry.opentelemetry.SentryContextStorageProvider"));
        // This is only a default, so an explicit quarkus.otel.propagators still wins. It keeps W3C
        // tracecontext and baggage and adds sentry.
        runtimeDefaults.produce(new RunTimeConfigurationDefaultBuildItem("quarkus.otel.propagators", "tracecontext,baggage,sentry"));
    }

    /**
     * Turns on SSL in native images so the SDK can send events to an https DSN.
     */
    @BuildStep
    ExtensionSslNativeSupportBuildItem ssl() {
        return new ExtensionSslNativeSupportBuildItem(FEATURE);
    }

    /**
     * Registers reflective access for Sentry types and the OpenTelemetry SPI service resources in native images.
     */
    @BuildStep
    void nativeImage(
            BuildProducer<ReflectiveClassBuildItem> reflectiveClasses,
            BuildProducer<NativeImageResourceBuildItem> nativeResources) {
        // Methods, fields and constructors are registered for every name. Adding a type to the
        // list is all that is needed.
        reflectiveClasses.produce(ReflectiveClassBuildItem.builder(nativeReflectionClasses())
                .methods()
                .fields()
                .constructors()
                .build());

        // ServiceLoader files are not in a native image unless listed here. Without them the
        // Sentry context storage and propagator providers cannot be found.
        nativeResources.produce(new NativeImageResourceBuildItem(
                "META-INF/services/io.opentelemetry.sdk.autoconfigure.spi.ConfigurablePropagatorProvider",
                "META-INF/services/io.opentelemetry.context.ContextStorageProvider"));
    }

    /**
     * @return fully qualified Sentry type names that need reflection registration in native images.
     */
    private List<String> nativeReflectionClasses() {
        // Nested types use their binary name with "$", as in SentryOptions$Proxy.
        return List.of(
                "io.sentry.SentryEvent",
                "io.sentry.protocol.SentryTransaction",
                "io.sentry.protocol.Request",
                "io.sentry.protocol.User",
                "io.sentry.protocol.SentryException",
                "io.sentry.protocol.SentryStackTrace",
                "io.sentry.protocol.SentryStackFrame",
                "io.sentry.protocol.Message",
                "io.sentry.protocol.Mechanism",
                "io.sentry.Breadcrumb",
                "io.sentry.Hint",
                "io.sentry.SentryLogEvent",
                "io.sentry.SamplingContext",
                "io.sentry.SentryOptions",
                "io.sentry.SentryOptions$Proxy",
                "io.sentry.clientreport.ClientReport",
                "io.sentry.clientreport.DiscardedEvent",
                "io.sentry.exception.ExceptionMechanismException");
    }
}
