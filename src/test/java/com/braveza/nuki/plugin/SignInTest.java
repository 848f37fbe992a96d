/*
 * Exercises the plug-in's sign-in under Robolectric. Accounts added through AccountManager stand
 * in for the device's credentials. Results come back as google_sign_in_result signals of token,
 * email, name and error. Tokens are checked by decoding their middle dot-separated part as JSON
 * claims, which shows the client id as aud and the nonce.
 */
package com.braveza.nuki.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Base64;

import androidx.credentials.CredentialManager;

import com.braveza.nuki.host.NukiHost;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Google sign-in and sign-out through the device's credential service. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static void addAccount(String email, String name) {
        Bundle data = new Bundle();
        // The display name is stored in the account's extras under CredentialManager's key and
        // comes back as the name in the result.
        data.putString(CredentialManager.KEY_DISPLAY_NAME, name);
        AccountManager.get(Device.app()).addAccountExplicitly(
            new Account(email, CredentialManager.ACCOUNT_TYPE_GOOGLE), null, data);
    }

    private static JSONObject claims(Object idToken) throws Exception {
        // The second dot-separated part, URL-safe base64, holds the JSON claims.
        String payload = idToken.toString().split("\\.")[1];
        return new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test public void signInAnswersErrorsThenTheAccount() throws Exception {
        NukiHost host = NukiHost.start();
        host.call("google_sign_in", "");
        host.call("google_sign_in", "client-1");
        List<Object[]> results = host.signals("google_sign_in_result");
        // An empty client id is refused before any credential lookup. With an id but no account,
        // the answer is no_credentials.
        assertArrayEquals(new Object[] {"", "", "", "missing_client_id"}, results.get(0));
        assertArrayEquals(new Object[] {"", "", "", "no_credentials"}, results.get(1));

        addAccount("ana@example.com", "Ana");
        NukiAndroidPlugin plugin = (NukiAndroidPlugin) host.plugin;
        // Two direct calls before idling: the second arrives while the first is pending and is
        // answered busy. That is why busy is the 3rd signal and success the 4th.
        plugin.google_sign_in("client-1");
        plugin.google_sign_in("client-1");
        host.idle();
        results = host.signals("google_sign_in_result");
        assertArrayEquals(new Object[] {"", "", "", "busy"}, results.get(2));
        Object[] ok = results.get(3);
        assertEquals(List.of("ana@example.com", "Ana", ""), List.of(ok[1], ok[2], ok[3]));
        assertEquals("client-1", claims(ok[0]).getString("aud"));
        // Without a nonce argument, the plug-in supplies one of at least 40 characters.
        assertTrue(claims(ok[0]).getString("nonce").length() >= 40);
    }

    @Test public void nonceAndConfiguredClientIdGoIntoTheToken() throws Exception {
        addAccount("ana@example.com", "Ana");
        NukiHost host = NukiHost.start();
        host.call("google_sign_in_with_nonce", "client-1", "nonce-7");
        // The configured id is trimmed and used when the call's own client id is blank.
        host.call("configure", "{\"web_client_id\":\" web-9 \"}");
        host.call("google_sign_in", " ");
        List<Object[]> results = host.signals("google_sign_in_result");
        assertEquals("nonce-7", claims(results.get(0)[0]).getString("nonce"));
        assertEquals("web-9", claims(results.get(1)[0]).getString("aud"));

        // Sign-out's only visible effect here is its log line.
        host.call("google_sign_out");
        assertTrue(ShadowLog.getLogsForTag("NukiAndroid").stream()
            .anyMatch(l -> l.msg.equals("google_sign_out ok")));
    }
}
