/*
 * Tests OAuthClient against a local HTTP server that runs in a child JVM from
 * stubs/KeycloakStandIn.java, using the client id, secret and keystore these tests use. The server
 * starts once before all tests and is killed after them, so the tests share it and need port 8180
 * to be free. Each client is built from a file path, a classpath resource, an AdapterConfig or the
 * builder.
 */
package de.drariren.csc.keycloak.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.common.util.Time;
import org.keycloak.representations.adapters.config.AdapterConfig;

/**
 * Runs every job against the Keycloak stand-in in stubs/, started on port 8180.
 */
class OAuthClientTest {

    private static final String SECRET_CONFIG = "src/test/resources/secret-client.json";
    private static final String KEYSTORE = "src/test/resources/test-client.jks";
    private static Process keycloak;

    @BeforeAll
    static void startKeycloak() throws Exception {
	keycloak = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
		"stubs/KeycloakStandIn.java", "8180", "test-client", "test-secret", KEYSTORE, "test-password")
		.inheritIO().start();
	// Polls until the port accepts a connection: 301 tries, 100 ms apart, about 30 seconds in all,
	// after which the last connection error fails the setup.
	for (int i = 0;; i++) {
	    try (Socket socket = new Socket("localhost", 8180)) {
		return;
	    } catch (IOException e) {
		if (i == 300) {
		    throw e;
		}
		Thread.sleep(100);
	    }
	}
    }

    @AfterAll
    static void stopKeycloak() {
	keycloak.destroy();
    }

    @Test
    void secretClientFromFile() throws IOException {
	OAuthClient client = new OAuthClient(SECRET_CONFIG);
	String token = client.getAccessToken();
	// The base64url form of a leading {" is eyJ, so this checks that the token starts with a JSON
	// header, as a JWT does.
	assertTrue(token.startsWith("eyJ"));
	assertEquals("Bearer " + token, client.getBearerTokenHeader());
    }

    @Test
    void cachesTokenUntilItExpires() throws IOException {
	OAuthClient client = new OAuthClient(SECRET_CONFIG);
	String token = client.getAccessToken();
	assertEquals(token, client.getAccessToken());
	try {
	    // Moves Keycloak's static Time clock 301 seconds ahead, one second past the 300-second
	    // lifetime the server gives each token, so the client should now fetch a new token.
	    Time.setOffset(301);
	    assertNotEquals(token, client.getAccessToken());
	} finally {
	    // The offset is reset even when the assertion fails, because otherwise it would carry over
	    // into later tests.
	    Time.setOffset(0);
	}
    }

    @Test
    void jwtClientFromClasspath() throws IOException {
	assertTrue(new OAuthClient("classpath:jwt-client.json").getAccessToken().startsWith("eyJ"));
    }

    @Test
    void jwtClientFromAdapterConfigWithKeystoreFile() throws IOException {
	AdapterConfig config = adapterConfig();
	config.setCredentials(Map.of("jwt", Map.of("client-keystore-file", KEYSTORE, "client-keystore-password", "test-password")));
	assertTrue(new OAuthClient(config).getAccessToken().startsWith("eyJ"));
    }

    @Test
    void builderBuildsFromPath() throws IOException {
	assertTrue(new OAuthClient.OAuthClientBuilder(SECRET_CONFIG).build().getAccessToken().startsWith("eyJ"));
	assertThrows(IllegalArgumentException.class, () -> new OAuthClient.OAuthClientBuilder("missing.json").build());
    }

    @Test
    void configWithoutCredentialsIsRefused() {
	IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new OAuthClient(adapterConfig()));
	assertEquals("Resource credentials missing!", e.getMessage());
    }

    /**
     * The resource equals the client id the server was started with, and the URL uses the server's
     * port; the server accepts any realm name.
     */
    private static AdapterConfig adapterConfig() {
	AdapterConfig config = new AdapterConfig();
	config.setRealm("test");
	config.setAuthServerUrl("http://localhost:8180/");
	config.setResource("test-client");
	return config;
    }

}
