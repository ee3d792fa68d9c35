/*
 * Manages one-time in-app purchases through the Play Billing client and has each purchase
 * confirmed by the app's server before it is consumed. Purchases arrive from the purchase listener
 * or from purchase queries. They go into a queue that is handled one entry at a time: each entry
 * is sent to the server on an AsyncTask, and the server's reply decides whether to consume it,
 * re-queue it, and move to the next. The connected flag, set by the connection callbacks, gates
 * the query methods. Results reach the UI through local broadcasts on the "gplay" action, each
 * with its own extra key.
 */
package app.billing;

import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.SendRequestTask;
import app.achievements.R;
import app.util.Codec;
import app.util.Toaster;

import androidx.appcompat.app.AppCompatActivity;

import ru.dalvalio.android4.base.fragments.WalletFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** Provides convenience methods for in-app billing. You can create instance of this
 * class for your application that uses in-app billing and use it to manage your in-app
 * billing needs.
 *
 */
public class BillingHelper {
	/**
	 * Command code stored under "cmd" in the request map; it is the only command that
	 * doInBackground and onPostExecute act on.
	 */
	public static int COMMAND_PURCHASE = 0;
	/**
	 * Limits re-queueing after an unreadable server reply to one outstanding retry; a success
	 * reply clears it.
	 */
	private boolean retryPending = false;

	private BillingClient billingClient;

	/**
	 * Set to true only when billing setup returns OK. Disconnects and setup errors set it back to
	 * false, and while it is false the query methods return early.
	 */
	public boolean connected = false;

	/**
	 * FIFO queue of purchased items waiting for server verification; processNextPurchase takes
	 * entries from the head, one per server reply.
	 */
	private List<Purchase> pendingPurchases = new ArrayList<Purchase>();
	/**
	 * Purchases sent to the server and awaiting its verdict, keyed by order id, so onPostExecute
	 * can find the Purchase to consume; entries are removed once consumed.
	 */
	private HashMap<String,Purchase> purchasesByOrderId = new HashMap<>();

    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // A purchase that completes normally is queued for verification, a user cancel is
            // silently ignored, and any other code is reported to the server.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                queuePurchases(purchases);
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            } else {
                // Handle any other error codes.
                String errMsg = String.format("updated error. code:%d, msg:%s", result.getResponseCode(), result.getDebugMessage());
                reportErrorRemotely(errMsg);
            }
            // Sent whatever the outcome, so UI listening for "purchase_finished" can stop waiting.
            Intent intent = new Intent("gplay");
            intent.putExtra("purchase_finished", 1);
            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
        }
    };

    // Callback that notifies when a consumption operation finishes.
	public ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		@Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
			Log.d("wallet in-app", "Consumption finished. Purchase: " + purchaseToken + ", result: " + responseCodeName(result.getResponseCode()));
			
			// Success needs no action; a failed consume shows an alert and is reported, and the
			// purchase stays unconsumed with Play.
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // ok
			}
            else {
				logAndShowError("Error while consuming: " + responseCodeName(result.getResponseCode()));
                String errMsg = String.format("consume error. code:%d, msg:%s", result.getResponseCode(), result.getDebugMessage());
                reportErrorRemotely(errMsg);
			}
			Log.d("wallet in-app", "End consumption flow.");
		}
	};
	
	/**
	 * Turns a billing response code into a readable name for logs and toasts; a code not listed
	 * gives "N/A".
	 */
	private String responseCodeName(int code) {
		switch (code) {
			case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED ";

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:         return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:   return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:    return "SERVICE_DISCONNECTED";

		}
		return "N/A";
	}

	/**
	 * Builds the client with purchaseListener as the receiver of purchase updates, with pending
	 * one-time purchases allowed and automatic reconnection on. It then starts connecting at once,
	 * but connected becomes true only later, in the setup callback.
	 */
	public BillingHelper(Context mContext, Boolean logErrors) {
		billingClient = BillingClient.newBuilder(mContext)
            .setListener(purchaseListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
        startConnection();
	}

    /**
     * Appends to the tail, so purchases are verified in arrival order.
     */
    private void addPendingPurchase(Purchase p) {
        pendingPurchases.add(p);
    }

    /**
     * Only PURCHASED entries are queued, and pending ones are skipped. processNextPurchase is
     * called once per batch: it starts only the head entry, and the rest advance as each server
     * reply arrives.
     */
    private void queuePurchases(List<Purchase> purchases) {
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                addPendingPurchase(p);
            }
        }
        processNextPurchase();
    }

    private void processNextPurchase() {
        // An empty queue does nothing.
        if (pendingPurchases.size() > 0) {
            final Purchase p = pendingPurchases.remove(0);

            String productDetails = p.getOriginalJson();
            String signature = p.getSignature();

            String orderId = p.getOrderId();
            String token = p.getPurchaseToken();
            // Only the first product id of the purchase is sent to the server.
            String productId = p.getProducts().get(0);

            // An entry without order id, signature or JSON is logged and dropped. It is not stored
            // or sent, and the remaining entries wait for the next processNextPurchase call.
            if (orderId == null || signature == null || productDetails == null) {
                Log.e("wallet in-app", "**** missing purchase data in order: " + orderId);
            } else {
                // Stored before the request starts, so the reply can be matched back to this
                // Purchase by order id.
                purchasesByOrderId.put(orderId, p);
                verifyPurchaseRemotely(productDetails, signature, orderId, productId, token, p.getAccountIdentifiers().getObfuscatedAccountId());
            }
        }

    }

    private void reportErrorRemotely(String errMsg) {
        // Hands the tag "gpe" and the message to SendRequestTask for sending.
        new SendRequestTask().execute("gpe", errMsg);
    }

    /**
     * doInBackground runs the network call off the main thread. onPostExecute then runs on the
     * main thread, where it can show dialogs and change the queue.
     */
    private class VerifyPurchaseTask extends AsyncTask<HashMap, Void, HashMap> {

        private void consumePurchase(Purchase purchase) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Consuming removes the item from later purchase queries and lets it be bought again;
            // the outcome goes to consumeListener.
            billingClient.consumeAsync(consumeParams, consumeListener);
        }

        @Override
        protected HashMap doInBackground(HashMap... params) {
            // Reads back the keys that verifyPurchaseRemotely put in; order_id is copied into the
            // result so onPostExecute can find the purchase.
            HashMap pp = params[0];
            Integer cmd = (Integer)pp.get("cmd");
            HashMap res = new HashMap();
            res.put("cmd", cmd);
            if (cmd == BillingHelper.COMMAND_PURCHASE) {
                String dataStr = (String)pp.get("payload");
                String signature = (String)pp.get("signature");
                String productId = (String)pp.get("product_id");
                String token = (String)pp.get("token");
                String b_for = (String)pp.get("b_for");

                res.put("order_id", (String)pp.get("order_id"));
                // The server's reply is kept under "response" and read back as a JSONObject, which
                // may be null.
                res.put("response", MobApi.notifyPayment(dataStr, signature, productId, token, b_for));
            }
            return res;
        }

        @Override
        protected void onPostExecute(HashMap res) {
            // A null result gives no consume, no retry and no next step.
            if (res == null) return;
            Integer cmd = (Integer)res.get("cmd");
            JSONObject json = (JSONObject)res.get("response");

            if (cmd == BillingHelper.COMMAND_PURCHASE) {
                String orderId = (String)res.get("order_id");
                Purchase purchase = purchasesByOrderId.containsKey(orderId) ? purchasesByOrderId.get(orderId) : null;
                // With status "success" the purchase is consumed, dropped from the map, the
                // server's "msg" is shown in a dialog when an activity is on top, and the next
                // queued purchase starts.
                if (json != null && json.optString("status").equals("success")) {
                    retryPending = false;
                    if(json.optString("msg")!=null) {
                        if (purchase != null) {
                            consumePurchase(purchase);
                            purchasesByOrderId.remove(orderId);
                        }
                        if(DalvalioApp.getTopListener()!=null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(DalvalioApp.getTopListener());
                            builder.setMessage(json.optString("msg"));
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        }

                        processNextPurchase();
                    }

                } else {
                    // With status "error" the purchase is still consumed, so later purchase
                    // queries no longer return it, and the queue moves on.
                    if (json!=null && json.optString("status").equals("error")) {
                        if (purchase != null) {
                            consumePurchase(purchase);
                            purchasesByOrderId.remove(orderId);
                        }
                        processNextPurchase();
                    } else {
                        if (DalvalioApp.getTopListener() != null) {
                            Toaster.showText(DalvalioApp.getTopListener(), DalvalioApp.getTopListener().getString(R.string.connectionError), Toaster.ToastDuration.Long);
                            if (!retryPending) {
                                retryPending = true;
                                pendingPurchases.add(purchase); // failed to verify purchase for now, but will try later
                                processNextPurchase();
                            }
                        }
                    }
                }
            }
        }
  	}

    /**
     * Packs the purchase into the request map that VerifyPurchaseTask reads, and starts the task.
     */
    private void verifyPurchaseRemotely(String dataStr, String signature, String orderId, String productId, String token, String b_for) {
        HashMap pp = new HashMap();
        pp.put("cmd", COMMAND_PURCHASE);
        pp.put("payload", dataStr);
        pp.put("signature", signature);
        pp.put("product_id", productId);
        pp.put("token", token);

        pp.put("order_id", orderId);
        // b_for is decoded with Codec and read as UTF-8. If that throws IOException
        // (UnsupportedEncodingException included), word stays null and the key is left out.
        if (b_for != null) {
            String word = null;
            try {
                byte[] words = Codec.decode(b_for);
                word = new String( words, "UTF-8" );
            } catch (IOException ex) {}

            if (word != null) {
                pp.put("b_for", word);
            }
        }
        new VerifyPurchaseTask().execute(pp);
    }

    /**
     * Shows the message only when DalvalioApp has a top activity; otherwise it is dropped without
     * any log.
     */
    void showAlert(String message) {
		AppCompatActivity act = DalvalioApp.getTopListener();
		if (act != null) {
			AlertDialog.Builder bld = new AlertDialog.Builder(act);
			bld.setMessage(message);
			bld.setPositiveButton("OK", null);
			Log.d("wallet in-app", "Showing alert dialog: " + message);
			bld.create().show();
		}
	}
	
	
	/**
	 * Starts in-app billing setup asynchronously.
	 */
	public void startConnection() {
        // Does nothing while already connected; otherwise the result arrives later in the listener
        // below.
        if (!connected) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int res = billingResult.getResponseCode();
                    // On OK it marks the client ready, sets DalvalioApp.pendingRefresh, and
                    // queries owned purchases so unconsumed ones enter the verification queue.
                    if (res == BillingClient.BillingResponseCode.OK) {
                        // client ready
                        DalvalioApp.pendingRefresh = true;
                        connected = true;
                        queryPurchases();
                    } else if (res == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        connected = false; // connection lost
                    } else if (res == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        // billing not available on this device
                    } else {
                        // Any other code is shown as a toast and reported to the server, and the
                        // client counts as disconnected.
                        String gp_msg = String.format("GP error %s", responseCodeName(res));
                        Toaster.showText(DalvalioApp.getContext(), gp_msg, Toaster.ToastDuration.Long);
                        String accessErrMsg = String.format("billing setup error. code:%d, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
                        reportErrorRemotely(accessErrMsg);
                        connected = false;
                    }
                }
            });
        }
    }
	
	
	void logAndShowError(String message) {
		Log.e("wallet in-app", "**** Error: " + message);
		showAlert("Error: " + message);
	}


	// Starts the billing flow
	public void launchPurchaseFlow(Activity activity, BillingFlowParams params) {
		// When the flow starts, the outcome arrives later in purchaseListener. When it fails to
		// start, the "purchase_finished" broadcast is sent here instead, with a toast naming the
		// code.
		BillingResult result = billingClient.launchBillingFlow(activity, params);
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Intent intent = new Intent("gplay");
            intent.putExtra("purchase_finished", 1);
			
			LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            Toaster.showText(DalvalioApp.getContext(), String.format("Google Play error %s", responseCodeName(result.getResponseCode())), Toaster.ToastDuration.Long);
        }
	}

    /**
     * Nothing is sent, not even a broadcast, while disconnected. Every id is asked for as a
     * one-time (INAPP) product.
     */
    public void queryInventory(List<String> productIds) {
        if (!connected) return;

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams q = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(q, new ProductDetailsResponseListener() {
                        @Override public void onProductDetailsResponse(BillingResult result,
                                                                       QueryProductDetailsResult productDetailsResult) {
                            Intent intent = new Intent("gplay");
                            // The "inventory_loaded" extra is 1 on success and 10 otherwise.
                            int code = 10;
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                // Details are keyed by product id. The currency comes from the
                                // first returned product's one-time offer, so for ids ["a","b"] it
                                // is a's currency when a is listed first.
                                HashMap<String, ProductDetails> details = new HashMap<>();
                                String currencyCode = null;
                                for (ProductDetails d :productDetailsResult.getProductDetailsList()){
                                    details.put(d.getProductId(), d);
                                    if (currencyCode == null) {
                                        currencyCode = d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                    }
                                }

                                // Results are handed to the wallet screen through static fields on
                                // WalletFragment, set before the broadcast goes out.
                                WalletFragment.productDetails = details;
                                WalletFragment.currencyCode = currencyCode;
                                code = 1;
                            }
                            intent.putExtra("inventory_loaded", code);
                            LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
                        }
                    }    );
    }

    /**
     * Returns with no broadcast while disconnected. On OK with a non-empty list, the purchases are
     * queued for verification; "q_purchases_finished" is broadcast on every response.
     */
    public void queryPurchases() {
        if (!connected) return;

        QueryPurchasesParams q = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(q, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (list.size() > 0) {
                        queuePurchases(list);
                    }

                }
                Intent intent = new Intent("gplay");
                intent.putExtra("q_purchases_finished", 1);
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
            }
        });
    }

    public void refreshPurchases() {
		// While disconnected, the "async_updated" broadcast is sent at once so listeners are not
		// left waiting.
		if (!connected) {
            Intent intent = new Intent("gplay");
            intent.putExtra("async_updated", 1);
			LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(intent);
			return;
		}
		// Query purchases asynchronously, then re-run the purchase query
        QueryPurchasesParams q = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // Purchases from this first query are not queued, and a failure only shows a toast. Either
        // way queryPurchases then runs, and it is that second query whose results are queued and
        // broadcast.
        billingClient.queryPurchasesAsync(q, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : list) {
                        String signature = p.getOriginalJson();
                    }
                }
                else {
                    // handle error
                    Toaster.showText(DalvalioApp.getContext(), String.format("Google Play error %s", responseCodeName(billingResult.getResponseCode())), Toaster.ToastDuration.Long);
                }
                queryPurchases();
            }
        });
	}


}
