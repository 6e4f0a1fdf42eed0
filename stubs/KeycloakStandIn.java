// Stand-in for a Keycloak authorization server, not Keycloak: it serves only what OAuthClient
// calls, the discovery document and the client-credentials grant of the token endpoint.
// Start: java stubs/KeycloakStandIn.java <port> <client-id> <client-secret> <keystore.jks> <keystore-password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class KeycloakStandIn {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    public static void main(String[] args) throws Exception {
	int port = Integer.parseInt(args[0]);
	String clientId = args[1];
	String clientSecret = args[2];
	KeyStore keyStore = KeyStore.getInstance("JKS");
	try (InputStream inputStream = new FileInputStream(args[3])) {
	    keyStore.load(inputStream, args[4].toCharArray());
	}
	PublicKey publicKey = keyStore.getCertificate(clientId).getPublicKey();
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
	// Every realm name in the path is served the same way, whereas Keycloak answers 404 for a
	// realm that does not exist.
	server.createContext("/realms/", exchange -> {
	    // "", "realms", realm, endpoint
	    String[] path = exchange.getRequestURI().getPath().split("/", 4);
	    String endpoint = exchange.getRequestMethod() + " " + (path.length == 4 ? path[3] : "");
	    if (endpoint.equals("GET .well-known/uma2-configuration")) {
		String issuer = "http://localhost:" + port + "/realms/" + path[2];
		// This discovery document holds only issuer and token_endpoint, while Keycloak's also
		// lists its other endpoints, keys and supported grants.
		send(exchange, 200, String.format("{\"issuer\":\"%s\",\"token_endpoint\":\"%s/protocol/openid-connect/token\"}",
			issuer, issuer));
	    } else if (endpoint.equals("POST protocol/openid-connect/token")) {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if ("client_credentials".equals(form.get("grant_type"))
			&& (hasSecret(exchange.getRequestHeaders().getFirst("Authorization"), clientId, clientSecret)
				|| hasSignedJwt(form, clientId, publicKey))) {
		    // expires_in is fixed at 300 here; Keycloak takes it from the realm's access token
		    // lifespan.
		    send(exchange, 200, String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":300}",
			    newToken()));
		} else {
		    send(exchange, 401, "{\"error\":\"unauthorized_client\"}");
		}
	    } else {
		send(exchange, 404, "{}");
	    }
	});
	server.start();
	System.out.println("Keycloak stand-in listening on http://localhost:" + port + "/");
    }

    private static Map<String, String> parseForm(String body) {
	Map<String, String> form = new HashMap<>();
	for (String pair : body.split("&")) {
	    String[] keyValue = pair.split("=", 2);
	    form.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
	}
	return form;
    }

    private static String decode(String value) {
	return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * RFC 6749, 2.3.1: Basic base64(id:secret), each part form-URL-encoded.
     */
    private static boolean hasSecret(String header, String clientId, String clientSecret) {
	if (header == null || !header.startsWith("Basic ")) {
	    return false;
	}
	String[] idSecret = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
		.split(":", 2);
	return idSecret.length == 2 && decode(idSecret[0]).equals(clientId) && decode(idSecret[1]).equals(clientSecret);
    }

    private static boolean hasSignedJwt(Map<String, String> form, String clientId, PublicKey publicKey) {
	String[] parts = form.getOrDefault("client_assertion", "").split("\\.");
	if (!JWT_BEARER.equals(form.get("client_assertion_type")) || parts.length != 3) {
	    return false;
	}
	try {
	    Signature signature = Signature.getInstance("SHA256withRSA");
	    signature.initVerify(publicKey);
	    signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
	    String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
	    // Only the signature and the sub claim are checked, whereas Keycloak also rejects an
	    // assertion whose audience or expiry does not pass its checks.
	    return signature.verify(Base64.getUrlDecoder().decode(parts[2]))
		    && payload.matches("(?s).*\"sub\"\\s*:\\s*\"" + Pattern.quote(clientId) + "\".*");
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * An unsigned JWT; OAuthClient reads only its exp claim.
     */
    private static String newToken() {
	long now = System.currentTimeMillis() / 1000;
	Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
	String payload = String.format("{\"jti\":\"%s\",\"iat\":%d,\"exp\":%d}", UUID.randomUUID(), now, now + 300);
	return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
		+ encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
	byte[] body = json.getBytes(StandardCharsets.UTF_8);
	exchange.getResponseHeaders().set("Content-Type", "application/json");
	exchange.sendResponseHeaders(status, body.length);
	try (OutputStream outputStream = exchange.getResponseBody()) {
	    outputStream.write(body);
	}
    }

}
