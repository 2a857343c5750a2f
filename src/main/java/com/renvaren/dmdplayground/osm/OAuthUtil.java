package com.renvaren.dmdplayground.osm;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** OAuth 2 authorization-code sign-in with PKCE (S256) at an OSM server. */
public final class OAuthUtil {

    private OAuthUtil() {}

    public static final class PkcePair {
        public final String verifier;
        public final String challenge;

        PkcePair(String verifier, String challenge) {
            this.verifier = verifier;
            this.challenge = challenge;
        }
    }

    public static PkcePair generatePkce(SecureRandom random) {
        String verifier = randomToken(random, 32);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new PkcePair(verifier, base64Url(hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateState(SecureRandom random) {
        return randomToken(random, 16);
    }

    public static String buildAuthorizeUrl(OsmEnvironment env, String clientId, String redirectUri,
                                           String scope, String state, String challenge) {
        return Uri.parse(env.webBase + "/oauth2/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build().toString();
    }

    /** Form body of the token request that trades the code for a token. */
    public static String tokenRequestBody(String code, String verifier, String redirectUri, String clientId) {
        return "grant_type=authorization_code"
                + "&code=" + Uri.encode(code)
                + "&redirect_uri=" + Uri.encode(redirectUri)
                + "&client_id=" + Uri.encode(clientId)
                + "&code_verifier=" + Uri.encode(verifier);
    }

    public static String revokeRequestBody(String token, String clientId) {
        return "token=" + Uri.encode(token) + "&client_id=" + Uri.encode(clientId);
    }

    private static String randomToken(SecureRandom random, int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return base64Url(b);
    }

    private static String base64Url(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
