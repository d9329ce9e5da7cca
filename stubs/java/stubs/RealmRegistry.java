// Stand-in for the application server's user registry: the users and roles of the realm file that
// the launcher's sign-in uses (lines "user: password,role,..."). A unique id is "<realm>/<user>".
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;

public class RealmRegistry implements UserRegistry {
	private final Properties users = new Properties();
	private final String realm;

	public RealmRegistry(String realm, Path realmFile) throws IOException {
		this.realm = realm;
		try (InputStream in = Files.newInputStream(realmFile)) {
			users.load(in);
		}
	}

	public String getUniqueUserId(String userName) throws WSSecurityException {
		return realm + "/" + getUserSecurityName(userName);
	}

	public String getUserSecurityName(String uniqueUserId) throws WSSecurityException {
		if (!users.containsKey(uniqueUserId)) {
			throw new WSSecurityException("No such user: " + uniqueUserId);
		}
		return uniqueUserId;
	}

	public List<String> getGroupsForUser(String userName) throws WSSecurityException {
		List<String> fields = new ArrayList<String>(Arrays.asList(users.getProperty(getUserSecurityName(userName)).split(",")));
		fields.remove(0);
		fields.replaceAll(String::trim);
		return fields;
	}
}
