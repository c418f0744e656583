/*
 * Drives the purchase screen against the test server and a store billing service bound in the
 * test. open starts the screen for one item, waits for its gateways and packages, and keeps the
 * controller so a test can send the screen away and back. openWithStore goes further, through
 * billing setup and a package click to the store's purchase screen; tests then answer that screen
 * by calling onActivityResult themselves. Gateway payments go through a web page and are checked
 * when the screen resumes, while store purchases must pass a signature check before the server
 * verifies them.
 */
package com.welmenex.vod.market;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.web.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.core.common.billing.iab.BillingHelper;
import stubserver.PurchaseApi;
import stubserver.StoreBilling;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseActivityTest extends ServerTest {

    /**
     * Set by each open call, so it always points at the screen opened last.
     */
    private ActivityController<PurchaseActivity> controller;

    private PurchaseActivity open(String type, int id) {
        Intent intent = new Intent(context(), PurchaseActivity.class).putExtra("purchaseType", type)
                .putExtra("purchaseItemId", id).putExtra("purchaseCallback", "learnapp://" + type + "/" + id);
        controller = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        PurchaseActivity activity = controller.get();
        waitFor("the payment methods and packages", () -> !activity.gateways.isEmpty() && !activity.packages.isEmpty());
        return activity;
    }

    /** Binds the store's stand-in where the app looks for the store's billing service. */
    private PurchaseActivity openWithStore(StoreBilling store) {
        // Robolectric hands this object to a bindService call with the billing bind action aimed
        // at the store package.
        shadowOf((Application) context()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingHelper.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        loginAs(8, "token-of-reza");
        PurchaseActivity activity = open("product", 2);
        waitFor("the store's billing service", () -> activity.billingHelper.setupDone);
        // Clicking the first package starts the store purchase; the wait ends once the screen has
        // launched the store's intent sender.
        shadowOf((ListView) activity.findViewById(R.id.purchase_packages)).performItemClick(0);
        waitFor("the store's purchase screen", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return activity;
    }

    private static View row(ListView list, int position) {
        // ListView rows exist only after Robolectric's shadow fills them in, so this runs before a
        // row is read.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast was shown, so a test can assert there was none.
        return toast == null ? null : text(toast.getView(), R.id.toast_text);
    }

    private int verifications() {
        // Counts the server log lines for the verify path, that is, how many store purchases
        // reached the server.
        return (int) server.log.stream().filter(line -> line.contains("v1/verifymarkettransaction")).count();
    }

    @Test
    public void listsTheGatewaysOfTheItemAndTheCreditPackages() {
        PurchaseActivity activity = open("exam", 3);
        ListView gateways = activity.findViewById(R.id.purchase_gateways);
        assertEquals(1, gateways.getAdapter().getCount());
        View gateway = row(gateways, 0);
        assertEquals("Bank card", text(gateway, R.id.iab_gateway_title));
        assertEquals("Pay online with any bank card", text(gateway, R.id.iab_gateway_desc));
        assertEquals(R.drawable.shaparak, shadowOf(((ImageView) gateway.findViewById(R.id.iab_gateway_icon))
                .getDrawable()).getCreatedFromResId());
        ListView packages = activity.findViewById(R.id.purchase_packages);
        assertEquals(2, packages.getAdapter().getCount());
        // Position 1, the second row, holds the larger package.
        assertEquals("100,000 credit", text(row(packages, 1), R.id.sku_title));

        // Each priced item as the server that holds it has it: a product, and a class, which also takes installments.
        assertEquals(1, open("product", 4).gateways.size());
        assertEquals(2, open("onlineclass", 3).gateways.size());
    }

    @Test
    public void paysOnTheGatewaysPageAndReturnsPaid() throws Exception {
        loginAs(7, "token-of-sara");
        PurchaseActivity activity = open("exam", 3);
        // Clicking the only gateway asks the server for a transaction and opens its payment page.
        shadowOf((ListView) activity.findViewById(R.id.purchase_gateways)).performItemClick(0);
        waitFor("the payment page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The url names transaction 1, the first this run creates; the second try below creates
        // transaction 2, which is the one the test pays.
        assertEquals(server.baseUrl() + "main/pay?transaction=1", page.getStringExtra("url"));

        // The stand-in's page takes no payment: back in the app, the server says unpaid.
        controller.pause().stop().restart().start().resume();
        waitFor("the unpaid answer", () -> activity.getString(R.string.purchase_not_paid).equals(toast()));
        assertFalse(activity.isFinishing());
        assertFalse(PurchaseApi.owns(server, 7, "exam", 3));

        // A second try, which the test's own call pays.
        shadowOf((ListView) activity.findViewById(R.id.purchase_gateways)).performItemClick(0);
        // This wait takes the started page off the queue, leaving none behind for later checks.
        waitFor("the second payment page", () -> shadowOf(activity).getNextStartedActivity() != null);
        PurchaseApi.pay(server, 2);
        controller.pause().stop().restart().start().resume();
        // A paid transaction closes the screen with RESULT_OK and gives the user the item.
        waitFor("the paid answer", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(PurchaseApi.owns(server, 7, "exam", 3));
    }

    @Test
    public void buysCreditInTheStoreThenVerifiesAndConsumesIt() throws Exception {
        StoreBilling store = new StoreBilling(context());
        PurchaseActivity activity = openWithStore(store);
        assertEquals("credit_50000", store.sku);
        // The test's own call: app and server take the stand-in store's key.
        activity.billingHelper.signatureBase64 = store.publicKey();
        server.data("purchase").put("store_public_key", store.publicKey());

        // The test plays the store handing a paid purchase back to the screen's REQUEST_STORE
        // call; the app checks it and sends it to the server, and the store token is consumed
        // once, as store.consumed shows.
        activity.onActivityResult(PurchaseActivity.REQUEST_STORE, Activity.RESULT_OK, store.paid());
        waitFor("the verified and consumed purchase", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList("store-token-1"), store.consumed);
        assertTrue(PurchaseApi.owns(server, 8, "product", 2));
        // the package's 50,000 credit less the product's price of 15,000
        assertEquals(35000, server.data("core").getJSONArray("users").getJSONObject(1).getInt("total_credit"));
    }

    @Test
    public void onlyAStoreAnswerWithAGoodSignatureGoesToTheServer() throws Exception {
        StoreBilling store = new StoreBilling(context());
        PurchaseActivity activity = openWithStore(store);
        String notPaid = activity.getString(R.string.purchase_not_paid);
        Intent[] refused = {null, new Intent().putExtra("RESPONSE_CODE", 0), StoreBilling.cancelled(), store.paid()};
        int[] resultCodes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK};
        // No answer, no purchase data, the user's cancel, and a signature the app's (empty) key refuses.
        for (int i = 0; i < refused.length; i++) {
            // Reset before each answer, so a toast left from an earlier answer cannot pass the
            // check.
            ShadowToast.reset();
            activity.onActivityResult(PurchaseActivity.REQUEST_STORE, resultCodes[i], refused[i]);
            assertEquals("answer " + i, notPaid, toast());
        }
        // None of the four refused answers reached the server's verify path.
        assertEquals(0, verifications());

        ShadowToast.reset();
        // With the store's key in place, the same paid answer's signature now checks out.
        activity.billingHelper.signatureBase64 = store.publicKey();
        activity.onActivityResult(PurchaseActivity.REQUEST_STORE, Activity.RESULT_OK, store.paid());
        // No not-paid toast this time; the purchase goes on to verification instead.
        assertNull(toast());
        waitFor("the purchase sent for verification", () -> verifications() == 1);
    }
}
