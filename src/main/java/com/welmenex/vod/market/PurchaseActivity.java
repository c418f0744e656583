/*
 * Lets the user pay for one item in one of two ways: through a gateway's web page, or through a
 * store package bought with the billing helper. On start it requests the gateway list (endpoint
 * 18) and the package list (endpoint 19). A tap on either list asks endpoint 20 to open a
 * transaction, and that transaction's id is kept in pendingPayload. A transaction with a
 * payment_url opens the page, and endpoint 21 checks it when the activity restarts. Otherwise the
 * store flow runs, its purchase is sent to endpoint 21 for verification, and it is consumed once
 * the server accepts it.
 */
package com.welmenex.vod.market;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.billing.IabActivity;
import com.welmenex.vod.web.WebActivity;

import app.core.common.billing.iab.BillingHelper;
import app.core.common.billing.iab.Purchase;
import app.core.vod.api.ApiRequest;
import app.main.adapter.GatewayAdapter;
import app.main.adapter.SkuAdapter;
import app.main.ui.adapter.model.GatewayItem;
import app.main.ui.adapter.model.SkuItem;
import app.network.ApiRequestHandler;
import app.store.StoreLinks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pays for one item (extras purchaseType, purchaseItemId, purchaseCallback): by a gateway's
 * payment page, or by a credit package bought through the store. Ends with RESULT_OK once the
 * server says the transaction is paid.
 */
public class PurchaseActivity extends IabActivity implements BillingHelper.BillingListener,
        ApiRequestHandler.ApiCallback {

    /**
     * Request code handed to launchPurchaseFlow, which marks the store's result as belonging to
     * this screen.
     */
    public static final int REQUEST_STORE = 104;

    public String purchaseType;
    public int purchaseItemId;
    public String purchaseCallback;
    /**
     * Handed to the adapters in onCreate and only appended to afterwards, so notifyDataSetChanged
     * shows the new rows.
     */
    public List<GatewayItem> gateways = new ArrayList<>();
    public List<SkuItem> packages = new ArrayList<>();
    public GatewayAdapter gatewayAdapter;
    public SkuAdapter skuAdapter;
    /**
     * Set from the store result before endpoint 21 is called and cleared once the server accepts
     * it, which lets onSuccess tell a store verification from a page-payment check.
     */
    public Purchase verifiedPurchase;
    /**
     * True from opening the payment page until the next onRestart, so only a return from that page
     * triggers the check.
     */
    public boolean pagePaymentPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        purchaseType = getIntent().getStringExtra("purchaseType");
        // Defaults to 0 when the extra is missing.
        purchaseItemId = getIntent().getIntExtra("purchaseItemId", 0);
        purchaseCallback = getIntent().getStringExtra("purchaseCallback");

        gatewayAdapter = new GatewayAdapter(this, gateways);
        ListView gatewayList = findViewById(R.id.purchase_gateways);
        gatewayList.setAdapter(gatewayAdapter);
        // A tap opens a transaction for the chosen gateway; the answer arrives in onSuccess as
        // requestId 20.
        gatewayList.setOnItemClickListener((parent, view, position, id) ->
                send(20, "gateway_id", gateways.get(position).id));
        skuAdapter = new SkuAdapter(this, packages);
        ListView skuList = findViewById(R.id.purchase_packages);
        skuList.setAdapter(skuAdapter);
        skuList.setOnItemClickListener((parent, view, position, id) ->
                send(20, "package_id", packages.get(position).id));

        // Set up against the Google Play entry of StoreLinks' market packages and the app's
        // billing key. Setup is not done at once, which is why onSuccess checks setupDone before a
        // purchase.
        billingHelper = new BillingHelper(this, StoreLinks.marketPackages[StoreLinks.Market.GOOGLEPLAY.ordinal()],
                getString(R.string.iab_public_key));
        billingHelper.startSetup(this);

        // Both list requests are sent at once; each answer appends to its own list.
        send(18, null, 0);
        send(19, null, 0);
    }

    /** Sends the endpoint's request for this item, with one more parameter when key is set. */
    public void send(int endpoint, String key, Object value) {
        // Every request carries the item's type, id and callback, so the server ties each step to
        // the same item.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", purchaseType);
        params.put("item_id", String.valueOf(purchaseItemId));
        params.put("callback", purchaseCallback);
        if (key != null)
            params.put(key, String.valueOf(value));
        // Endpoints below 20 (the two lists) pass method value 0, and 20 and above pass 1, which
        // are Volley's GET and POST in ProductActivity's use of the same constructor. For example,
        // send(18, null, 0) uses 0 and send(20, ...) uses 1.
        new ApiRequest(this, params, endpoint, endpoint < 20 ? 0 : 1, this,
                findViewById(R.id.progress_view), false).execute(requestTag, false, 0);
    }

    @Override
    public void onSuccess(int requestId, JSONObject json) {
        if (requestId == 18 || requestId == 19) {
            // Request 18 answers under "methods" and request 19 under "packages".
            JSONArray array = json.optJSONArray(requestId == 18 ? "methods" : "packages");
            for (int i = 0; i < array.length(); i++) {
                if (requestId == 18)
                    gateways.add(new GatewayItem(array.optJSONObject(i)));
                else
                    packages.add(new SkuItem(array.optJSONObject(i)));
            }
            // Both adapters are notified whichever list changed.
            gatewayAdapter.notifyDataSetChanged();
            skuAdapter.notifyDataSetChanged();
        } else if (requestId == 20) {
            JSONObject transaction = json.optJSONObject("transaction");
            // The transaction id becomes the store's developer payload, and it is what endpoint 21
            // later receives as transaction_id on either path.
            pendingPayload = String.valueOf(transaction.optInt("id"));
            if (transaction.has("payment_url")) {
                pagePaymentPending = true;
                WebActivity.open(this, transaction.optString("payment_url"), false, false);
            } else if (!billingHelper.setupDone || !billingHelper.launchPurchaseFlow(this,
                    transaction.optString("sku"), REQUEST_STORE, this, pendingPayload)) {
                showToast(R.string.purchase_store_unavailable, Toast.LENGTH_LONG, ToastType.TOAST_WARNING);
            }
        } else if (verifiedPurchase != null && json.optBoolean("status")) {
            // The server took the store purchase: it is consumed, so the package can be bought again.
            Purchase purchase = verifiedPurchase;
            verifiedPurchase = null;
            // showPaid runs in the consume callback whatever consumed reports, so the outcome
            // follows the server's paid flag.
            consumePurchase(purchase, (consumedPurchase, consumed) -> showPaid(json.optBoolean("paid")));
        } else {
            // Reached by the page-payment check and by a store verification the server did not
            // accept (status false).
            showPaid(json.optBoolean("paid"));
        }
    }

    /**
     * Finishes with RESULT_OK when paid; otherwise it warns and stays open so another way can be
     * tried.
     */
    public void showPaid(boolean paid) {
        if (paid) {
            setResult(RESULT_OK);
            finish();
        } else {
            showToast(R.string.purchase_not_paid, Toast.LENGTH_LONG, ToastType.TOAST_WARNING);
        }
    }

    /** The store's answer, its signature checked by IabActivity. */
    public void onPurchaseFinished(boolean success, Purchase purchase) {
        if (!success) {
            showToast(R.string.purchase_not_paid, Toast.LENGTH_LONG, ToastType.TOAST_WARNING);
            return;
        }
        verifiedPurchase = purchase;
        HashMap<String, String> params = new HashMap<>();
        // The payload that came back through the store is the transaction id set in onSuccess, so
        // the server can match the purchase to its transaction.
        params.put("transaction_id", purchase.developerPayload);
        params.put("purchase_data", purchase.originalJson);
        params.put("signature", purchase.signature);
        new ApiRequest(this, params, 21, 1, this, findViewById(R.id.progress_view), false)
                .execute(requestTag, false, 0);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Back from the payment page: the server tells whether the transaction was paid.
        if (pagePaymentPending) {
            pagePaymentPending = false;
            send(21, "transaction_id", pendingPayload);
        }
    }

    @Override
    public boolean handleError(int requestId, ApiRequestHandler.ApiResponse errorType) {
        // No error is treated as handled here, and the next method reports no cached response.
        return false;
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        return false;
    }
}
