package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The WS-Security header block: a UsernameToken with the member's login and plain-text password.
 * The wsse prefix resolves through the declaration on the envelope's root.
 */
@Root(name = "wsse:Security", strict = false)
class WsseSecurity {
	@Element(name = "wsse:UsernameToken")
	private UsernameToken usernameToken;

	WsseSecurity(String username, String password) {
		usernameToken = new UsernameToken(username, password);
	}

	@Root(name = "wsse:UsernameToken", strict = false)
	static class UsernameToken {
		@Element(name = "wsse:Username")
		private String username;
		@Element(name = "wsse:Password")
		private String password;

		UsernameToken(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}
}
