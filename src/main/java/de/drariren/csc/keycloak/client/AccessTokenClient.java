package de.drariren.csc.keycloak.client;

import java.io.IOException;

/**
 * Hands out an OAuth2 access token, alone or as the value of an Authorization header.
 */
public interface AccessTokenClient {

    /**
     * The token type and the access token, e.g. "Bearer eyJ...".
     */
    String getBearerTokenHeader() throws IOException;

    /**
     * The bare token, without the token type that getBearerTokenHeader puts before it.
     */
    String getAccessToken() throws IOException;

}
