package com.valvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.valvinex.config.Config;
import com.valvinex.listener.ISdkCB;
import com.valvinex.stubs.BillingService;
import com.valvinex.stubs.GameServer;
import com.valvinex.ui.LoginChannelActivity;
import com.valvinex.utils.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A game's activity that has called ValvinexSdk.init with a callback recording each call, the
 * stand-in billing service it binds, and the stand-in game server of the settings' serverUrl.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Synchronized because callbacks append to it while the test thread reads it.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    protected Activity host;
    protected BillingService billing;
    protected GameServer server;
    protected ISdkCB sdkCB;

    @Before
    public void initSdk() throws Exception {
        // Installed before init, because init binds the billing service.
        billing = BillingService.install(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdkCB = new ISdkCB() {
            @Override
            public void onLoginSuccess(long userId, String token) {
                calls.add("onLoginSuccess " + userId + " " + token);
            }

            @Override
            public void onLoginFailure() {
                calls.add("onLoginFailure");
            }

            @Override
            public void onPaySuccess(String sku, String orderNo) {
                calls.add("onPaySuccess " + sku + " " + orderNo);
            }

            @Override
            public void onPayFailure(String sku) {
                calls.add("onPayFailure " + sku);
            }
        };
        // Tests that restart the SDK call init again with this same host and sdkCB.
        ValvinexSdk.getInstance().init(host, sdkCB);
        server = new GameServer(Config.getInstance().getServerUrl(), Config.getInstance().getAppId(), Config.getInstance().getAppKey());
        // Runs the work init posted to the UI thread before any test begins.
        idle();
    }

    @After
    public void stopServer() {
        // Stopping frees the server's URL so a new GameServer can start on it.
        server.stop();
    }

    /**
     * Logs a registered user in on the login screen with its name and password, and returns the
     * user's id once the callback has come; the callback is then forgotten.
     */
    protected long logIn(String name) throws InterruptedException {
        // The same password is typed below.
        long id = server.addUser(name, "secret123");
        ValvinexSdk.getInstance().login();
        // open fails if login started a screen other than the login screen.
        LoginChannelActivity screen = open(LoginChannelActivity.class);
        type(screen, name, "secret123", "");
        view(screen, "login").performClick();
        // The token differs on each run, so only the id and the following space are matched.
        assertTrue(awaitCall().startsWith("onLoginSuccess " + id + " "));
        // Cleared so that awaitCall returns the test's own next callback, not this login.
        calls.clear();
        return id;
    }

    protected static View view(Activity screen, String name) {
        return screen.findViewById(ResourceUtil.getViewId(screen, name));
    }

    protected static void type(Activity screen, String username, String password, String email) {
        ((EditText) view(screen, "username")).setText(username);
        ((EditText) view(screen, "password")).setText(password);
        ((EditText) view(screen, "email")).setText(email);
    }

    protected static void idle() {
        // Runs every task queued on the main looper, on this thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread's work until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" after ten seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets network threads post their results before idle runs them.
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits for the first recorded callback and returns it. */
    protected String awaitCall() throws InterruptedException {
        await(() -> !calls.isEmpty());
        // Returns the first call, not the latest, so callers clear calls between steps.
        return calls.get(0);
    }

    /** Opens the screen that was started last, which must be of this class. */
    protected static <T extends Activity> T open(Class<T> screen) {
        // This takes the intent off the queue. With none started it is null, and the next line
        // throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the started intent so the screen sees its extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
