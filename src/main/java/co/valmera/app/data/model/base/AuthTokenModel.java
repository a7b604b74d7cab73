/*
 * Holds a refreshed token and its expiry, read through getAuthToken and then the nested getters;
 * any part the answer leaves out stays null, so check before unboxing the expiry.
 */
package co.valmera.app.data.model.base;

/** The token refresh answer: {"authToken": {"token": ..., "tokenExpiryTime": ...}}. */
public class AuthTokenModel {

    private AuthToken authToken;

    public AuthToken getAuthToken() {
        return authToken;
    }

    public static class AuthToken {
        private String token;
        private Long tokenExpiryTime;

        public String getToken() {
            return token;
        }

        public Long getTokenExpiryTime() {
            return tokenExpiryTime;
        }
    }
}
