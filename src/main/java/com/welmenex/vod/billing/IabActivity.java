/*
 * Abstract base activity for in-app billing through BillingHelper. onActivityResult turns the
 * purchase screen's result into one onPurchaseFinished call on the helper's purchaseListener, cast
 * to PurchaseActivity. It reads the response code, purchase data and signature, and reports
 * success only after the signature is verified. onBillingReady records whether the inventory query
 * succeeded, and consumePurchase uses that flag to decide whether it runs ConsumeTask on a new
 * thread. onDestroy unbinds the helper's service and clears its references, so billingHelper must
 * be set before results arrive or a consume starts.
 */
package com.welmenex.vod.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;

import com.welmenex.vod.market.PurchaseActivity;

import app.core.common.billing.iab.BillingHelper;
import app.core.common.billing.iab.ConsumeTask;
import app.core.common.billing.iab.Inventory;
import app.core.common.billing.iab.Purchase;
import app.core.common.billing.iab.Sku;
import app.core.common.billing.iab.StoreInventory;

import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;

import org.json.JSONException;

public abstract class IabActivity extends BetterActivity implements BillingHelper.InventoryListener
{
	/**
	 * Dereferenced without a null check in onActivityResult and consumePurchase; set to null in
	 * onDestroy.
	 */
	public BillingHelper billingHelper;
	public StoreInventory storeInventory;
	public String pendingPayload;
	/**
	 * An anonymous implementation that overrides nothing.
	 */
	public BillingHelper.BillingListener billingListener = new BillingHelper.BillingListener() {};
	/**
	 * Copied from the inventory result in onBillingReady; while false, consumePurchase does
	 * nothing.
	 */
	public boolean subscriptionsSupported;
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before super.onDestroy runs.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();

		if (billingHelper != null) {
			billingHelper.setupDone = false;

			ServiceConnection conn = billingHelper.serviceConnection;
			if (conn != null) {
				Context ctx = billingHelper.context;
				// Unbinds only when both a context and a bound service are present.
				if (ctx != null && billingHelper.service != null) {
					ctx.unbindService(conn);
				}
			}
			// Marks the helper disposed and drops its context, connection, service and listener
			// references.
			billingHelper.disposed = true;
			billingHelper.context = null;
			billingHelper.serviceConnection = null;
			billingHelper.service = null;
			billingHelper.purchaseListener = null;
		}
		billingHelper = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String logMessage = "onActivityResult(" + requestCode + "," + resultCode + "," + data;
		BillingHelper helper = billingHelper;
		boolean handled = false;

		// Only results carrying the helper's request code are handled here.
		if (requestCode == helper.requestCode) {
			helper.checkNotDisposed();
			helper.checkSetupDone("handleActivityResult");
			helper.flagEndAsync();

			// A missing result intent counts as a failure with no purchase.
			if (data == null) {
				BillingHelper.getResponseDesc(-1002);
				if (helper.purchaseListener != null) {
					((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(false, null);
				}
			} else {
				// An absent RESPONSE_CODE counts as 0, an Integer is used as is, and a Long is
				// narrowed (a Long 7 becomes 7); any other type throws.
				Object responseCodeExtra = data.getExtras().get("RESPONSE_CODE");
				int responseCode;
				if (responseCodeExtra == null) {
					responseCode = 0;
				} else if (responseCodeExtra instanceof Integer) {
					responseCode = (Integer) responseCodeExtra;
				} else if (responseCodeExtra instanceof Long) {
					responseCode = (int) ((Long) responseCodeExtra).longValue();
				} else {
					throw new RuntimeException("Unexpected type for intent response code: " + responseCodeExtra.getClass().getName());
				}
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// -1 and 0 match Activity.RESULT_OK and RESULT_CANCELED; a purchase succeeds only
				// with RESULT_OK and response code 0.
				if (resultCode == -1 && responseCode == 0) {
					String extrasMessage = "Extras: " + data.getExtras();
					String itemType = helper.purchasingItemType;
					// Both the purchase JSON and its signature are needed before the purchase can
					// be verified.
					if (purchaseData != null && dataSignature != null) {
						Purchase purchase = null;
						boolean verified = false;
						try {
							purchase = new Purchase(itemType, purchaseData, dataSignature);
							String sku = purchase.sku;
							// The purchase is checked against the helper's signatureBase64 key.
							verified = ViewHelper.verifyPurchase(helper.signatureBase64, purchaseData, dataSignature);
							if (!verified) {
								String failureMessage = "Signature verification failed for sku " + sku;
								BillingHelper.getResponseDesc(-1003);
								if (helper.purchaseListener != null) {
									((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(false, purchase);
								}
							}
						} catch (JSONException e) {
							// Purchase data that cannot be parsed is reported as a failure with a
							// null purchase.
							e.printStackTrace();
							BillingHelper.getResponseDesc(-1002);
							if (helper.purchaseListener != null) {
								((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(false, null);
							}
						}
						// Reached after a failed check as well, so success is reported only when
						// verified is true, together with the parsed purchase.
						if (verified && helper.purchaseListener != null) {
							BillingHelper.getResponseDesc(0);
							((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(true, purchase);
						}
					} else {
						String extrasText = data.getExtras().toString();
						BillingHelper.getResponseDesc(-1008);
						if (helper.purchaseListener != null) {
							((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(false, null);
						}
					}
				} else {
					BillingHelper.getResponseDesc(responseCode);
					// Here responseCode cannot be 0 with RESULT_OK, so the flag is false; for
					// example, resultCode -1 with responseCode 7 gives onPurchaseFinished(false,
					// null).
					if (resultCode == -1) {
						if (helper.purchaseListener != null) {
							BillingHelper.getResponseDesc(responseCode);
							((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(responseCode == 0, null);
						}
					} else if (resultCode == 0) {
						BillingHelper.getResponseDesc(-1005);
						if (helper.purchaseListener != null) {
							((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(false, null);
						}
					} else {
						// Any result code other than OK or CANCELED is also reported as a failure.
						BillingHelper.getResponseDesc(-1006);
						if (helper.purchaseListener != null) {
							((PurchaseActivity) helper.purchaseListener).onPurchaseFinished(false, null);
						}
					}
				}
			}
			handled = true;
		}

		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBillingReady(Inventory inventory, Sku.Type type) {
		// Taken from the inventory's success, whatever Sku.Type was queried.
		subscriptionsSupported = inventory.isSuccess();
	}

	/**
	 * Both parameters are ignored; the dialog is dismissed whenever it exists.
	 */
	public void hideProgressDialog(boolean success, Sku.Type type) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void consumePurchase(Purchase purchase, BillingHelper.ConsumeListener listener) {
		// When the flag is false, nothing runs and the listener is never called.
		if (subscriptionsSupported) {
			BillingHelper helper = billingHelper;
			helper.checkNotDisposed();
			helper.checkSetupDone("consume");
			ArrayList purchases = new ArrayList<>();
			purchases.add(purchase);
			Handler handler = new Handler();
			// The async flag is set before the worker thread starts; the Handler is created on the
			// calling thread and passed to ConsumeTask.
			helper.flagStartAsync("consume");
			new Thread(new ConsumeTask(helper, purchases, listener, handler, null)).start();
		}
	}
}
