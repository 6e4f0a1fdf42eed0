package de.drariren.csc.keycloak.client;

/**
 * Builds an {@link AccessTokenClient} from its configuration.
 */
public interface AccessTokenClientBuilder<T extends AccessTokenClient> {

    /**
     * T lets callers get the concrete client type without a cast.
     */
    T build();

}
