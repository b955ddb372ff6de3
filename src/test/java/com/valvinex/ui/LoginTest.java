/*
 * Drives the SDK's login flow as a player would: each test calls ValvinexSdk.login, opens the
 * screen it starts with (LoginChannelActivity or AccountListActivity) and clicks views found by
 * resource name. It then checks the recorded callbacks, the default account in DbModel, the latest
 * toast and the server's request count. stored seeds DbModel before login, which makes login open
 * the account list instead of the login screen. defaultAccount reads back the account flagged as
 * default. Expected tips are resolved from string resources by name, so the assertions follow
 * whatever text the resources hold.
 */
package com.valvinex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.valvinex.SdkTest;
import com.valvinex.ValvinexSdk;
import com.valvinex.model.Account;
import com.valvinex.model.DbModel;
import com.valvinex.utils.ResourceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The login jobs, from ValvinexSdk.login through the SDK's screens to the stand-in server. */
public class LoginTest extends SdkTest {
    /**
     * Saves an account through saveDefaultAccount, with a token that expires in seven days; a test
     * calls it before login so that the account list opens instead of the login screen.
     */
    private static Account stored(long id, String name, int type, String token) {
        Account account = new Account();
        account.setId(id);
        account.setName(name);
        account.setType(type);
        account.setToken(token);
        // Expiry is in epoch seconds: now / 1000 plus 7 * 24 * 3600 = 604800, the same span the
        // server puts into the exp of its tokens.
        account.setExpire(System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        DbModel.getInstance().saveDefaultAccount(account);
        return account;
    }

    /**
     * Scans every stored account and returns the first one whose default flag is set, or null.
     * Tests dereference the result, so a test fails here if login stored no default account.
     */
    private static Account defaultAccount() {
        for (Account account : DbModel.getInstance().getAllAccounts()) {
            if (account.isDefaultAccount()) {
                return account;
            }
        }
        return null;
    }

    /**
     * Resolves a string resource by name against host; for example, tip("tip_welcome") gives the
     * current text of that resource.
     */
    private String tip(String name) {
        return host.getString(ResourceUtil.getStringId(host, name));
    }

    @Test
    public void loginOpensTheLoginScreenWithoutAccountsAndTheListWithOne() {
        ValvinexSdk.getInstance().login();
        // With no stored account, the login screen opens first and hides its back button, as there
        // is no list to go back to.
        assertEquals(View.GONE, view(open(LoginChannelActivity.class), "back").getVisibility());

        // One stored account is enough for the same login call to open the account list.
        stored(5, "keeper", 0, "t5");
        ValvinexSdk.getInstance().login();
        open(AccountListActivity.class);
    }

    @Test
    public void accountLoginStoresTheDefaultAccountAndWelcomes() throws Exception {
        long id = server.addUser("player1", "secret123");
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        type(screen, "player1", "secret123", "");
        view(screen, "login").performClick();

        String call = awaitCall();
        Account account = defaultAccount();
        // addUser numbers users from 1 by count, so the callback carries that id followed by the
        // token that was just stored.
        assertEquals("onLoginSuccess " + id + " " + account.getToken(), call);
        assertEquals(id, account.getId());
        // The server's token is header, claims and HMAC joined by dots, so it splits into exactly
        // three parts.
        assertEquals(3, account.getToken().split("\\.").length);
        // The welcome toast only appears after the reply, so the test polls for it; its text is
        // the username with the welcome tip appended.
        await(() -> ("player1" + tip("tip_welcome")).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registerCreatesTheUserAndLogsIn() throws Exception {
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        type(screen, "newcomer1", "secret123", "new@example.com");
        view(screen, "regist").performClick();

        // An empty server gives the new user id 1; the registration request and then the token
        // request are the two requests counted below.
        assertTrue(awaitCall().startsWith("onLoginSuccess 1 "));
        assertEquals("newcomer1", defaultAccount().getName());
        assertEquals(2, server.requests());
    }

    @Test
    public void guestOfANewDeviceIsRegisteredThenLoggedIn() throws Exception {
        // Fixing ANDROID_ID gives the guest a known device id, which the assertions below expect
        // as the account's name.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        ValvinexSdk.getInstance().login();
        view(open(LoginChannelActivity.class), "guest").performClick();

        assertTrue(awaitCall().startsWith("onLoginSuccess 1 "));
        Account account = defaultAccount();
        assertEquals("a1b2c3d4e5f6", account.getName());
        // A guest login stores type 1 in this flow.
        assertEquals(1, account.getType());
        // the token request found no user, registration followed, then the token request again
        assertEquals(3, server.requests());
    }

    @Test
    public void findPasswordShowsTheTip() throws Exception {
        server.addUser("forgetful", "secret123");
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        type(screen, "forgetful", "", "");
        view(screen, "find_pwd").performClick();
        idle();

        // The tip is expected straight after idle, before the single request is awaited, so it
        // must not depend on the server's answer.
        assertEquals(tip("tip_findpwd_success"), ShadowToast.getTextOfLatestToast());
        await(() -> server.requests() == 1);
    }

    @Test
    public void theAccountListLogsInWithTheChosenAccountAndDeletes() throws Exception {
        Account first = stored(11, "first1", 0, "token-11");
        stored(12, "second", 1, "token-12");
        ValvinexSdk.getInstance().login();
        AccountListActivity list = open(AccountListActivity.class);
        LinearLayout rows = (LinearLayout) view(list, "account_list");
        // There is one row per stored account in the layout named account_list.
        assertEquals(2, rows.getChildCount());

        // Deleting the second row must remove it from the layout and from DbModel alike.
        view(rows.getChildAt(1), "account_delete").performClick();
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(1, DbModel.getInstance().getAllAccounts().size());

        // Choosing the remaining row logs in with its stored id and token. The callback is checked
        // without awaiting, so it must be recorded during the click itself.
        rows.getChildAt(0).performClick();
        assertEquals(Arrays.asList("onLoginSuccess 11 token-11"), calls);
        assertEquals(first.getId(), defaultAccount().getId());
        assertTrue(list.isFinishing());
    }

    /**
     * Finds a child by resource name using the row's own context, so it also works inside the
     * account list's rows.
     */
    private static View view(View row, String name) {
        return row.findViewById(ResourceUtil.getViewId(row.getContext(), name));
    }

    @Test
    public void leavingTheLoginScreensReportsFailure() {
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        // Leaving the first screen reports one failure and finishes that screen.
        screen.onBackPressed();
        assertEquals(Arrays.asList("onLoginFailure"), calls);
        assertTrue(screen.isFinishing());

        // from the list, the login screen's back button returns to the list, and only leaving
        // the list reports failure
        calls.clear();
        stored(5, "keeper", 0, "t5");
        ValvinexSdk.getInstance().login();
        view(open(AccountListActivity.class), "other_account").performClick();
        screen = open(LoginChannelActivity.class);
        view(screen, "back").performClick();
        AccountListActivity list = open(AccountListActivity.class);
        // Going back from the login screen to the list does not leave the flow, so nothing is
        // reported yet.
        assertTrue(calls.isEmpty());
        list.onBackPressed();
        assertEquals(Arrays.asList("onLoginFailure"), calls);
    }

    @Test
    public void brokenRulesGiveTheirTipsAndSendNothing() {
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        // Each case gives a username, password and email, the button to click and the tip
        // expected; each case breaks one input rule, for example the password secret1 on login.
        List<String[]> cases = Arrays.asList(
                new String[]{"a1234", "secret123", "", "login", "tip_username_err"},
                new String[]{"1abcdef", "secret123", "", "regist", "tip_username_err"},
                new String[]{"player1", "secret1", "", "login", "tip_password_err"},
                new String[]{"player1", "secret1!x", "", "regist", "tip_password_err"},
                new String[]{"player1", "secret123", "not-an-email", "regist", "tip_email_err"},
                new String[]{"", "", "", "find_pwd", "tip_username_err"});
        for (String[] c : cases) {
            type(screen, c[0], c[1], c[2]);
            view(screen, c[3]).performClick();
            idle();
            // The message names the button and the inputs, so a failing case can be told apart
            // from the others.
            assertEquals(c[3] + " " + c[0] + " " + c[1], tip(c[4]), ShadowToast.getTextOfLatestToast());
        }
        // None of the six cases may reach the server.
        assertEquals(0, server.requests());
    }

    @Test
    public void aWrongPasswordEndsTheLoadingWithoutSuccess() throws Exception {
        server.addUser("player1", "secret123");
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        type(screen, "player1", "wrongpass1", "");
        view(screen, "login").performClick();

        // the loading dialog shows, the request is answered, and the dialog goes again
        await(() -> server.requests() == 1 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        // The server answers the wrong password with 401, which neither reports success nor
        // failure; the screen stays open for another try.
        assertTrue(calls.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aTakenNameOnRegisterShowsTheTip() throws Exception {
        server.addUser("player1", "secret123");
        ValvinexSdk.getInstance().login();
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        type(screen, "player1", "secret123", "");
        view(screen, "regist").performClick();

        // The server answers 409 for a name it already has; the tip is shown and no callback is
        // made.
        await(() -> tip("tip_regist_fail").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(calls.isEmpty());
    }
}
