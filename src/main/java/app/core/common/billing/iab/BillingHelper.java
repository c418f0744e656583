/*
 * Talks to the store's in-app billing service (API version 3) through a service bound by an
 * explicit intent to storePackage. startSetup binds and, once connected, asks whether in-app items
 * are supported, which sets setupDone and reaches the InventoryListener with the answer.
 * launchPurchaseFlow checks disposal, setup and the async flag in that order, takes the flag and
 * starts the store's screen. The flag stays set after a successful launch, and ConsumeTask clears
 * it after consuming. consume makes a blocking remote call, so ConsumeTask runs it off the main
 * thread.
 */
package app.core.common.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Client of the store's in-app billing service (version 3): binds to it, launches the store's
 * purchase screen and consumes bought items. The purchase result comes back to the activity's
 * onActivityResult with requestCode.
 */
public class BillingHelper {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * True only after the service answered isBillingSupported with 0; checkSetupDone throws while
     * it is false.
     */
    public boolean setupDone;
    public boolean disposed;
    /**
     * Allows one operation at a time; asyncOperation names the running one for the exception text
     * and is "" when idle.
     */
    public boolean asyncInProgress;
    public String asyncOperation = "";
    public Context context;
    public String storePackage;
    /**
     * Null until onServiceConnected and null again after a disconnect; consume treats null as
     * failure.
     */
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    public BillingListener purchaseListener;
    /**
     * requestCode, purchaseListener and purchasingItemType are set only when a purchase screen has
     * actually been started.
     */
    public int requestCode;
    public String purchasingItemType;
    public String signatureBase64;

    public interface InventoryListener {
        void onBillingReady(Inventory inventory, Sku.Type type);
    }

    /** The activity that receives the purchase result. */
    public interface BillingListener {
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, boolean success);
    }

    public BillingHelper(Context context, String storePackage, String signatureBase64) {
        // Keeps the application context, so binding does not tie the helper to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.storePackage = storePackage;
        this.signatureBase64 = signatureBase64;
    }

    /**
     * Binds to the store's billing service; the listener learns whether it supports in-app items.
     */
    public void startSetup(InventoryListener listener) {
        checkNotDisposed();
        // Each call builds a new connection and replaces the field.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After disposal, a late connection is ignored and the listener hears nothing.
                if (disposed)
                    return;
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays -1001 when the binder gives no interface or the call throws;
                // getResponseDesc(-1001) gives helper[1], "Remote exception" (-1000 - (-1001) =
                // 1).
                int response = -1001;
                try {
                    if (service != null)
                        response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only 0 counts as support; any other store code gives Inventory(false).
                setupDone = response == 0;
                listener.onBillingReady(new Inventory(setupDone), Sku.Type.INAPP);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // When binding fails, no connection callback will follow, so the listener is told about
        // the failure here, synchronously.
        boolean bound = false;
        try {
            // setPackage makes the intent explicit, so only the store app named by storePackage
            // can answer it.
            bound = context.bindService(new Intent(BIND_ACTION).setPackage(storePackage),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (!bound)
            listener.onBillingReady(new Inventory(false), Sku.Type.INAPP);
    }

    /**
     * Opens the store's purchase screen for the item; false when the store refuses or fails.
     */
    public boolean launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                      BillingListener listener, String payload) {
        // The checks run before flagStartAsync, so a failed check throws without taking the flag.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            Object response = buyIntent.get("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // && binds tighter than ||: a present non-zero code fails, and so does a missing
            // intent; a missing code with an intent counts as OK.
            if (response != null && ((Number) response).intValue() != 0 || pendingIntent == null) {
                // Frees the flag so a later operation is not refused.
                flagEndAsync();
                return false;
            }
            // Kept so the result arriving in onActivityResult can be matched to this purchase.
            this.requestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = ITEM_TYPE_INAPP;
            // Once the screen starts, the method returns true with the async flag still held.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            flagEndAsync();
            return false;
        }
    }

    /** Consumes the purchase at the store, so the item can be bought again. */
    public boolean consume(Purchase purchase) {
        try {
            // Short-circuits: an unbound service or an empty token gives false without a remote
            // call; otherwise only store code 0 is success.
            return service != null && purchase.token.length() > 0
                    && service.consumePurchase(3, context.getPackageName(), purchase.token) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("BillingHelper was disposed of");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("BillingHelper is not set up: can't " + operation);
    }

    /**
     * For example, a second launch gives "Can't launchPurchaseFlow while launchPurchaseFlow is in
     * progress".
     */
    public void flagStartAsync(String operation) {
        if (asyncInProgress)
            throw new IllegalStateException("Can't " + operation + " while " + asyncOperation + " is in progress");
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** The text of a store response code (0 and above) or of a helper code (below 0). */
    public static String getResponseDesc(int code) {
        String[] store = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
                "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
        String[] helper = {"OK", "Remote exception", "Bad response", "Signature verification failed",
                "Send intent failed", "User cancelled", "Unknown purchase response", "Missing token",
                "Missing purchase data"};
        // For example, code 1 gives "User canceled" and code 9 gives "9:Unknown".
        if (code >= 0)
            return code < store.length ? store[code] : code + ":Unknown";
        // Helper codes count down from -1000: -1003 maps to index 3, "Signature verification
        // failed". -5 maps to -1 and -1009 to 9, so both give "<code>:Unknown".
        int index = code <= -1000 ? -1000 - code : -1;
        return index >= 0 && index < helper.length ? helper[index] : code + ":Unknown";
    }
}
