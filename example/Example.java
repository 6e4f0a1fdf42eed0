import de.drariren.csc.keycloak.client.AccessTokenClient;
import de.drariren.csc.keycloak.client.OAuthClient;

/**
 * Prints the Authorization header for the client configured in the keycloak.json given as argument.
 */
public class Example {

    public static void main(String[] args) throws Exception {
	// args[0] is the keycloak.json path; with no argument this throws
	// ArrayIndexOutOfBoundsException.
	AccessTokenClient client = new OAuthClient.OAuthClientBuilder(args[0]).build();
	System.out.println(client.getBearerTokenHeader());
    }

}
