/*
 * Fetches and caches OAuth access tokens from a Keycloak realm through an AuthzClient built from a
 * KeycloakDeployment. The deployment comes from an AdapterConfig, from a JSON config file or
 * "classpath:" resource, or is passed in ready-made. Each of those three constructors ends in
 * initAuthzClient, which picks signed-JWT client authentication or client-secret authentication
 * from the deployment's credentials. The public getters share one synchronized refresh step that
 * requests a new token only when none is cached or the cached one has expired. With JWT
 * authentication, every token request carries a freshly signed RS256 assertion whose key comes
 * from a JKS keystore.
 */
package de.drariren.csc.keycloak.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.ClientAuthenticator;
import org.keycloak.authorization.client.Configuration;
import org.keycloak.crypto.Algorithm;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.keycloak.util.JsonSerialization;

@Slf4j
@NoArgsConstructor
public class OAuthClient implements AccessTokenClient {

    private static final String CLASSPATH = "classpath:";

    /**
     * Decoded payload of the cached access token, read only for its expiry check and log output.
     */
    private JsonWebToken jwt;
    private String accessToken;
    private String tokenType;
    private AuthzClient authzClient;
    private KeycloakDeployment keycloakDeployment;

    public OAuthClient(AdapterConfig config) {
	keycloakDeployment = KeycloakDeploymentBuilder.build(config);
	initAuthzClient();
    }

    public OAuthClient(String jsonConfig) throws IOException {
	if(jsonConfig.startsWith(CLASSPATH)) {
	    // The prefix is removed and the rest is resolved from the class loader root, so
	    // "classpath:keycloak.json" loads the resource keycloak.json.
	    try(InputStream inputStream = getClass().getClassLoader().getResourceAsStream(jsonConfig.replace(CLASSPATH, ""))){
		keycloakDeployment = KeycloakDeploymentBuilder.build(inputStream);
	    }
	} else {
	    try(InputStream inputStream = new FileInputStream(jsonConfig)){
		keycloakDeployment = KeycloakDeploymentBuilder.build(inputStream);
	    }
	}
	initAuthzClient();
    }

    public OAuthClient(KeycloakDeployment keycloakDeployment) {
	this.keycloakDeployment = keycloakDeployment;
	initAuthzClient();
    }

    @Override
    public String getBearerTokenHeader() throws IOException {
	updateTokenIfNecessary();
	// Joins the type and the token with a space, e.g. type "Bearer" and token "abc" give "Bearer
	// abc".
	return tokenType + " " + accessToken;
    }

    @Override
    public String getAccessToken() throws IOException {
	updateTokenIfNecessary();
	return accessToken;
    }

    /**
     * Synchronized so that concurrent callers arriving with an expired token trigger one fetch,
     * not one each, and never see accessToken and tokenType from different responses.
     */
    private synchronized void updateTokenIfNecessary() throws IOException {
	// Null fields mean no token has been fetched yet; otherwise expiry is judged from the token's
	// exp claim.
	if (accessToken == null || jwt == null || jwt.isExpired()) {
	    log.debug("Fetching new access token from the authorization server");
	    AccessTokenResponse response = authzClient.obtainAccessToken();
	    this.accessToken = response.getToken();
	    this.tokenType = response.getTokenType();
	    try {
		// Only the payload is decoded, without checking the signature, because just exp is needed
		// here; a malformed token surfaces as IOException so callers handle a single checked type.
		JWSInput jwsInput = new JWSInput(accessToken);
		this.jwt = JsonSerialization.readValue(jwsInput.getContent(), JsonWebToken.class);
		log.debug("Got new access token (expires at: {})", Instant.ofEpochSecond(jwt.getExp()).toString());
	    } catch (JWSInputException e) {
		throw new IOException(e);
	    }
	} else {
	    log.debug("Token is still valid (expires at: {})", Instant.ofEpochSecond(jwt.getExp()).toString());
	}
    }

    private ClientAuthenticator getJwtClientAuthenticator() {
	// Runs on every token request and adds a new signed assertion plus the jwt-bearer assertion
	// type to the form parameters, so no assertion is reused.
	return (requestParams, requestHeaders) -> {
	    String signedRequestToken = getSignedRequestToken();
	    requestParams.put("client_assertion_type",
		    Collections.singletonList("urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
	    requestParams.put("client_assertion", Collections.singletonList(signedRequestToken));
	};
    }

    /**
     * Loads the key, wraps it for RS256 and signs the claims into a compact JWS; any loading or
     * signing failure is logged and null is returned.
     */
    private String getSignedRequestToken() {
	try {
	    PrivateKey signatureKey = loadSignatureKey();
	    KeyWrapper keyWrapper = new KeyWrapper();
	    keyWrapper.setPrivateKey(signatureKey);
	    keyWrapper.setAlgorithm(Algorithm.RS256);
	    return new JWSBuilder().jsonContent(buildClientAssertion()).sign(new AsymmetricSignatureSignerContext(keyWrapper));
	} catch (GeneralSecurityException | IOException | SignatureException | URISyntaxException e) {
	    log.error("Could not sign JSON web token", e);
	    return null;
	}
    }

    private JsonWebToken buildClientAssertion() throws URISyntaxException {
	String authServerBaseUrl = keycloakDeployment.getAuthServerBaseUrl();
	// Strips all trailing slashes, so a base of "X/auth//" with realm "demo" yields the audience
	// "X/auth/realms/demo".
	while (authServerBaseUrl.endsWith("/")) {
	    authServerBaseUrl = authServerBaseUrl.substring(0, authServerBaseUrl.lastIndexOf('/'));
	}
	String audience = String.format("%s/realms/%s", authServerBaseUrl, keycloakDeployment.getRealm());
	// The client's resource name serves as both issuer and subject; a random UUID as token id and
	// issuedNow make each assertion unique in time and id.
	return new JsonWebToken().id(UUID.randomUUID().toString()).issuer(keycloakDeployment.getResourceName())
		.subject(keycloakDeployment.getResourceName()).audience(audience).issuedNow();
    }

    private PrivateKey loadSignatureKey() throws GeneralSecurityException, IOException {
	// Expects the "jwt" credential to be a map holding the keystore location and password; the
	// same password opens both the keystore and the key entry.
	Map<String, String> jwtObject = (Map<String, String>) keycloakDeployment.getResourceCredentials().get("jwt");
	String keystorePath = jwtObject.get("client-keystore-file");
	String keystorePassword = jwtObject.get("client-keystore-password");
	String alias = keycloakDeployment.getResourceName();
	KeyStore keyStore = KeyStore.getInstance("JKS");
	if (keystorePath.startsWith(CLASSPATH)) {
	    try(InputStream is = OAuthClient.class.getClassLoader()
			.getResourceAsStream(keystorePath.replaceFirst("^" + CLASSPATH, ""))){
		keyStore.load(is, keystorePassword.toCharArray());
	    }
	} else {
	    try(InputStream inputStream = new FileInputStream(keystorePath)){
		keyStore.load(inputStream, keystorePassword.toCharArray());
	    }
	}
	// The key is looked up under the client's resource name as its alias.
	return (PrivateKey) keyStore.getKey(alias, keystorePassword.toCharArray());
    }

    private void initAuthzClient() {
	// "jwt" is tested before "secret", so JWT authentication wins when both credentials are
	// configured.
	if (keycloakDeployment != null && keycloakDeployment.getResourceCredentials().containsKey("jwt")) {
	    authzClient = AuthzClient.create(
		    new Configuration(keycloakDeployment.getAuthServerBaseUrl(), keycloakDeployment.getRealm(),
			    keycloakDeployment.getResourceName(), keycloakDeployment.getResourceCredentials(),
			    keycloakDeployment.getClient()),
		    getJwtClientAuthenticator());
	} else if (keycloakDeployment != null && keycloakDeployment.getResourceCredentials().containsKey("secret")) {
	    authzClient = AuthzClient.create(
		    new Configuration(keycloakDeployment.getAuthServerBaseUrl(), keycloakDeployment.getRealm(),
			    keycloakDeployment.getResourceName(), keycloakDeployment.getResourceCredentials(),
			    keycloakDeployment.getClient()));
	} else {
	    throw new IllegalArgumentException("Resource credentials missing!");
	}
    }

    /**
     * Delays reading the config file until build and rethrows an IOException as an
     * IllegalArgumentException, so build declares no checked exception.
     */
    @AllArgsConstructor
    public static class OAuthClientBuilder implements AccessTokenClientBuilder<OAuthClient> {

	private String jsonConfigFile;

	@Override
	public OAuthClient build() {
	    try {
		return new OAuthClient(jsonConfigFile);
	    } catch (IOException e) {
		throw new IllegalArgumentException(e);
	    }
	}

    }

}
