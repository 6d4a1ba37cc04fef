package at.base3.sentry.rest;

import at.base3.sentry.security.DefaultSentryUserProvider;
import io.sentry.Sentry;
import io.sentry.protocol.Request;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import org.jboss.resteasy.reactive.server.ServerRequestFilter;

/** Puts each REST request and its user on the Sentry scope of its thread. */
public class SentryRestRequestFilter {

    @Inject
    Instance<DefaultSentryUserProvider> users;

    /** Sets the request's method, URL and user afresh on the current Sentry scope. */
    @ServerRequestFilter
    public void filter(ContainerRequestContext context) {
        // This is built outside the callback so request access does not happen inside scope
        // configuration.
        Request request = new Request();
        request.setMethod(context.getMethod());
        request.setUrl(context.getUriInfo().getRequestUri().toString());
        Sentry.configureScope(scope -> {
            scope.setRequest(request);
            // The provider bean exists only with security and user scope enabled. Setting null
            // also clears a user left on this thread's scope by an earlier request.
            scope.setUser(users.isResolvable() ? users.get().user() : null);
        });
    }
}
