package com.caldavel.utils;

import org.scribe.builder.api.Api;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Scribe Api of the site's OAuth 2 provider, used by OAuth to build its
 * service. The access tokens are written straight into the site's token table
 * (see OAuth.createOAuthToken), so the service only signs requests with them,
 * as bearer tokens; it never runs the authorisation flow.
 */
public class ConnectionsApi implements Api {

	// Set by OAuth before the service is built
	public static String serverUrl = null;

	public ConnectionsApi() {
	}

	public OAuthService createService(OAuthConfig config) {
		return new OAuthService() {

			public void signRequest(Token accessToken, OAuthRequest request) {
				request.addHeader("Authorization",
						"Bearer " + accessToken.getToken());
			}

			public String getVersion() {
				return "2.0";
			}

			public Token getRequestToken() {
				throw new UnsupportedOperationException(
						"Tokens are taken from the site's token table");
			}

			public Token getAccessToken(Token requestToken, Verifier verifier) {
				throw new UnsupportedOperationException(
						"Tokens are taken from the site's token table");
			}

			public String getAuthorizationUrl(Token requestToken) {
				throw new UnsupportedOperationException(
						"Tokens are taken from the site's token table");
			}
		};
	}
}
