/*
 * Drives a full session of the example game in one test. It sets a device id, a product for sale
 * and the settings, then starts a game server from those settings so it matches what the SDK signs
 * with. Starting GameActivity triggers the SDK's login, which opens the login screen; the test
 * clicks guest and waits for the first callback. It then buys, plays the system's part by sending
 * the buy request and returning the billing answer to the game, and waits for the second callback
 * before closing the activity.
 */
package com.valvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.os.Looper;
import android.provider.Settings;

import com.valvinex.config.Config;
import com.valvinex.stubs.BillingService;
import com.valvinex.stubs.GameServer;
import com.valvinex.ui.LoginChannelActivity;
import com.valvinex.utils.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * The README's start command: runs the example game under Robolectric with the stand-in game
 * server and billing service, logs in as a guest on the screen the SDK opens, then buys a product,
 * which the stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Guest login reads ANDROID_ID and uses it as both user name and password, so it must be
        // set before the guest button is clicked.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-1");
        BillingService billing = BillingService.install(application);
        billing.sell("gems100", 990000, "USD", "100 gems", "A bag of gems");
        Config.getInstance().load(application);
        GameServer server = new GameServer(Config.getInstance().getServerUrl(), Config.getInstance().getAppId(), Config.getInstance().getAppKey());
        try {
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
            GameActivity game = controller.get();
            LoginChannelActivity screen = Robolectric.buildActivity(LoginChannelActivity.class,
                    shadowOf(application).getNextStartedActivity()).setup().get();
            screen.findViewById(ResourceUtil.getViewId(screen, "guest")).performClick();
            // The first callback is the login result.
            await(() -> game.callbacks.size() == 1);

            game.buy("gems100");
            await(() -> shadowOf(game).getLastIntentSenderRequest() != null);
            ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
            // Sending the request starts the buy screen. The billing service answers that started
            // intent, and the answer goes to the game's onActivityResult with the original request
            // code, as the system would do.
            request.send();
            ActivityResult answer = billing.answer(shadowOf(application).getNextStartedActivity());
            shadowOf(game).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
            // The second callback is the purchase result.
            await(() -> game.callbacks.size() == 2);
            controller.pause().stop().destroy();
        } finally {
            // In finally so the server stops even when a wait times out.
            server.stop();
        }
    }

    /** Runs the UI thread's work until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives network threads time to work, and idle then runs what they posted to
            // the UI thread, including callbacks delivered with runOnUiThread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
