/*
 * Runs purchases end to end through the SDK with a logged-in user, a product for sale and a
 * billing service. buy waits for the buy screen pay launches and returns the billing answer;
 * payAndAnswer passes that answer to the SDK as a game would. Other tests skip that hand-off and
 * call init again, so the owned purchase is found when the service is bound again. The cases cover
 * paid, unpaid, refused by the server, no default account, an unsold sku, and unbinding on
 * destroy.
 */
package com.valvinex.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;

import com.valvinex.SdkTest;
import com.valvinex.ValvinexSdk;
import com.valvinex.config.Config;
import com.valvinex.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.Arrays;

/** The payment jobs, from ValvinexSdk.pay through the stand-in billing service to the stand-in server. */
public class PayTest extends SdkTest {
    @Before
    public void sell() throws Exception {
        // Runs before each test, after SdkTest's setup, so gems100 is always for sale.
        billing.sell("gems100", 990000, "USD", "100 gems", "A bag of gems");
    }

    /** Waits for the buy screen that pay starts, and returns the billing service's answer to it. */
    private IntentSenderRequest buy(ActivityResult[] answer) throws Exception {
        // pay launches the buy screen asynchronously through an IntentSender on the host activity.
        await(() -> shadowOf(host).getLastIntentSenderRequest() != null);
        IntentSenderRequest request = shadowOf(host).getLastIntentSenderRequest();
        request.send();
        // The answer comes back through the array because the method already returns the request.
        answer[0] = billing.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return request;
    }

    /** Pays for gems100 and hands the buy screen's answer to the SDK, as a game's activity does. */
    private ActivityResult payAndAnswer() throws Exception {
        ValvinexSdk.getInstance().pay("gems100", "role7", "server1", "ext");
        ActivityResult[] answer = new ActivityResult[1];
        IntentSenderRequest request = buy(answer);
        ValvinexSdk.getInstance().onActivityResult(request.requestCode, answer[0].getResultCode(), answer[0].getResultData());
        return answer[0];
    }

    private static String orderOf(ActivityResult answer) throws Exception {
        // The order id is read from the purchase JSON in the answer, the same value onPaySuccess
        // must report.
        return new JSONObject(answer.getResultData().getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
    }

    @Test
    public void aPaidPurchaseIsConsumedAndReportedToTheServer() throws Exception {
        logIn("buyer1");
        billing.markPaid("gems100");
        ActivityResult answer = payAndAnswer();

        assertEquals("onPaySuccess gems100 " + orderOf(answer), awaitCall());
        // The purchase was consumed, so the billing service no longer lists it as owned.
        assertFalse(billing.owns("gems100"));
    }

    @Test
    public void anUnpaidPurchaseFails() throws Exception {
        logIn("buyer1");
        payAndAnswer();

        // An unpaid answer fails before any report is made.
        assertEquals("onPayFailure gems100", awaitCall());
        // only the login reached the server
        assertEquals(1, server.requests());
    }

    @Test
    public void payingWithoutADefaultAccountOrForAnUnsoldSkuFails() throws Exception {
        ValvinexSdk.getInstance().pay("gems100", "role7", "server1", "ext");
        // Checked without waiting: with no default account, pay fails at once.
        assertEquals(Arrays.asList("onPayFailure gems100"), calls);

        calls.clear();
        logIn("buyer1");
        ValvinexSdk.getInstance().pay("crown", "role7", "server1", "ext");
        // An unsold sku fails later, so this one is awaited.
        assertEquals("onPayFailure crown", awaitCall());
    }

    @Test
    public void aPurchaseStillOwnedWhenTheServiceConnectsIsConsumedAndReported() throws Exception {
        logIn("buyer1");
        billing.markPaid("gems100");
        ValvinexSdk.getInstance().pay("gems100", "role7", "server1", "ext");
        ActivityResult[] answer = new ActivityResult[1];
        buy(answer);
        // the game went away before it handed the answer on; the next start binds the service again

        ValvinexSdk.getInstance().init(host, sdkCB);
        assertEquals("onPaySuccess gems100 " + orderOf(answer[0]), awaitCall());
        assertFalse(billing.owns("gems100"));
    }

    @Test
    public void anOwnedPurchaseTheServerRefusesFailsWithItsSku() throws Exception {
        logIn("buyer1");
        billing.markPaid("gems100");
        ValvinexSdk.getInstance().pay("gems100", "role7", "server1", "ext");
        buy(new ActivityResult[1]);
        // a server that no longer knows the token refuses the report
        server.stop();
        // The new server on the same URL has no registered users, so it refuses the report.
        server = new GameServer(Config.getInstance().getServerUrl(), Config.getInstance().getAppId(), Config.getInstance().getAppKey());

        ValvinexSdk.getInstance().init(host, sdkCB);
        assertEquals("onPayFailure gems100", awaitCall());
    }

    @Test
    public void destroyUnbindsTheService() {
        ValvinexSdk.getInstance().destroy();
        // Exactly one service connection was unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
