/*
 * Stand-in for the store app's in-app billing service (version 3), for the tests to bind where the
 * app looks for the store. It supports in-app items, hands out a buy intent for any item and
 * consumes what it sold. Its purchase screen answers cancelled (unpaid): only a test's own call to
 * paid() sells the item, signed with this stand-in's own key, which the app does not hold.
 */
package stubserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;


import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class StoreBilling extends IInAppBillingService.Stub {

    public final Context context;
    public final KeyPair keys;
    public final List<String> sold = new ArrayList<>();
    public final List<String> consumed = new ArrayList<>();
    public String sku, payload;

    public StoreBilling(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions ("subs") give 3 here, unlike the Play store's billing service, which
        // supports them.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        this.sku = sku;
        payload = developerPayload;
        Bundle answer = new Bundle();
        // Any item gets 0 here; the Play store answers 7 for an item already owned.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!sold.remove(purchaseToken))
            return 8;
        consumed.add(purchaseToken);
        return 0;
    }

    /** What the purchase screen answers with RESULT_CANCELED: the user cancelled. */
    public static Intent cancelled() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    /** The test's own call: the store sells the item asked for last; answered with RESULT_OK. */
    public Intent paid() throws Exception {
        String token = "store-token-" + (sold.size() + consumed.size() + 1);
        sold.add(token);
        String data = StubServer.obj("orderId", "order-" + token, "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", payload, "purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign()));
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }
}
