package at.base3.sentry.security;

import io.quarkus.security.identity.SecurityIdentity;
import io.sentry.protocol.User;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

/** Gives the Sentry user of the current request from Quarkus security. */
@Singleton
public class DefaultSentryUserProvider {

    @Inject
    SecurityIdentity identity;

    /** Returns the user named by the request's principal, or null when anonymous. */
    public User user() {
        // Returning null makes the filter clear the scope user. Only the principal name is copied.
        if (identity.isAnonymous()) {
            return null;
        }
        User user = new User();
        user.setUsername(identity.getPrincipal().getName());
        return user;
    }
}
