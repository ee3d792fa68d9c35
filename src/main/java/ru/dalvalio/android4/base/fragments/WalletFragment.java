/*
 * Shows the in-app purchase screen as a list of cells whose content follows a BillingState.
 * onCreate registers a receiver for "gplay" broadcasts, starts the billing connection and,
 * depending on DalvalioApp.pendingRefresh, loads the signed product list from the server through a
 * loader. onLoadFinished verifies and parses that list, then asks the billing cache for product
 * details once per process. The resulting "gplay" broadcast moves the state to loaded and rebuilds
 * the cells via prepareItems, while a five-second timer marks billing unsupported if nothing has
 * reported. Cell clicks open the friend picker for gifts, the recharge history dialog or a browser
 * page, and wallet cells start the purchase flow.
 */
package ru.dalvalio.android4.base.fragments;

import static ru.dalvalio.android4.base.fragments.WalletFragment.BillingState.*;

import app.achievements.AppConfig;
import app.achievements.CellAdapter;
import app.achievements.DalvalioApp;
import app.achievements.MobApi;
import app.achievements.R;
import app.util.AppHelpers;
import app.util.JsonConverter;
import app.util.Toaster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.FriendSearchDialog;
import ru.dalvalio.android4.base.dialogs.ProgressDialogFragment;
import ru.dalvalio.android4.base.dialogs.RelicInfoDialog;

/**
 * Loader results are plain HashMaps carrying "cmd_type" and "response"; each command number also
 * serves as its loader id.
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class WalletFragment extends BaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<HashMap> {

	// Each value selects exactly one branch of prepareItems, and with it the cells shown.
	public enum BillingState {
		INITIALIZING,
		NOT_SUPPORTED,
		LOADING_PRODUCT_LIST,
		PRODUCT_LIST_LOAD_ERROR,
		PRODUCT_LIST_LOADED
	}

	// State is per instance, while the product data below is static and survives the fragment
	// being recreated.
	private BillingState state = INITIALIZING;
	private String giftGodName = null;
	private String giftHeroName = null;

	final ResultHandler handler = new ResultHandler(this);
	ProgressDialogFragment progressDialog;

	// Static caches shared by every instance; products stays null until the first signed list
	// parses, which onCreate uses to decide whether to reload.
	static String intro = "";
	static ArrayList<HashMap> products;
	// prepareItems lists only products whose id has an entry here, and onCreate treats a non-empty
	// map as details already loaded.
	public static HashMap<String, ProductDetails> productDetails = new HashMap<>();
	public static String currencyCode = null;
	// Maps product id to the server's "cnt" value, shown as the charge count in the gift
	// confirmation message.
	static HashMap skuCounts = new HashMap<String, Integer>();

	// Makes queryInventory run once per process, even when the product list is loaded again.
	private static Boolean setupDone = false;
	// Blocks a second purchase flow; it is cleared by a "purchase_finished" broadcast or by the
	// gift dialog's negative button.
	public static Boolean purchaseInProgress = false;

	// Distinct values let onLoadFinished and ResultHandler tell the commands apart.
	private static Integer cmdHistory = 0, cmdLoadProducts = 1;
	private static Integer cmdCheckSupport = 3;

	protected BroadcastReceiver gplayReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras read as -1, so each broadcast only affects the fields it actually
		// carries.
		gplayReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int qDetailsLoaded, purchaseFinished, qPurchasesFinished;

				if (intent.getAction().equals("gplay")) {
					qDetailsLoaded = intent.getIntExtra("inventory_loaded", -1);
					purchaseFinished = intent.getIntExtra("purchase_finished", -1);
					qPurchasesFinished = intent.getIntExtra("q_purchases_finished", -1);

					// "inventory_loaded" 1 means product details arrived: show the products and
					// query purchases; any other present value means an error.
					if (qDetailsLoaded != -1) {
						if (qDetailsLoaded == 1) {
							state = PRODUCT_LIST_LOADED;
							reloadData();
							DalvalioApp.cache.queryPurchases();
						} else {
							state = PRODUCT_LIST_LOAD_ERROR;
						}
					}

					if (purchaseFinished == 1) {
						purchaseInProgress = false;
					}

					// Ends the swipe-to-refresh spinner that onRefresh started.
					if (qPurchasesFinished == 1)
						swipeRefresh.setRefreshing(false);
				}
			}
		};

		// Registered here and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(gplayReceiver, new IntentFilter("gplay"));

		DalvalioApp.cache.startConnection();

		giftGodName = null;
		giftHeroName = null;

		// Billing that has not reported by then is treated as not supported
		new Timer().schedule(new CheckSupportTask(), 5000);

		// pendingRefresh has three cases: null means billing has not reported yet, so wait; true
		// means supported; false means not supported.
		if (DalvalioApp.pendingRefresh == null) {
			state = INITIALIZING;
		} else if (DalvalioApp.pendingRefresh) {
			// A non-null products list means an earlier instance already loaded it, so the cached
			// details are reused instead; with no details yet the state is left as it is.
			if (state != LOADING_PRODUCT_LIST && products == null) {
				state = LOADING_PRODUCT_LIST;
				Bundle args = new Bundle();
				args.putInt("cmd_type", cmdLoadProducts);
				startLoader(cmdLoadProducts, args, this);
			} else {
				if (productDetails.size() > 0) {
					state = PRODUCT_LIST_LOADED;
					DalvalioApp.cache.queryPurchases();
				}
			}
		} else {
			state = NOT_SUPPORTED;
		}

		// Cells are built at once; the adapter may not exist yet, and then only items is set.
		prepareItems();
		if (adapter != null) {
			adapter.items = items;
			adapter.notifyDataSetChanged();
		}
	}

	// Runs on the Timer's thread, so it only posts a cmdCheckSupport message and leaves all state
	// changes to handler.
	class CheckSupportTask extends TimerTask {
		@SuppressWarnings("UseValueOf")
		public void run() {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("cmd_type", cmdCheckSupport);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	// Holds the fragment weakly so queued messages do not keep a destroyed fragment alive, and
	// dispatches on "cmd_type".
	static class ResultHandler extends Handler {
		WeakReference<WalletFragment> activityRef;
		ResultHandler(WalletFragment activityInstance){
			activityRef = new WeakReference<>(activityInstance);
		}
		@SuppressWarnings("UseValueOf")
		@Override
		public void handleMessage(Message msg){
			FragmentManager fm;
			RelicInfoDialog dlg;
			Bundle args;

			String response;
			Integer cmdType;

			WalletFragment activity = activityRef.get();

			Bundle b = msg.getData();
			cmdType = b.getInt("cmd_type");

			// A history reply carries "response" only on success, so failure shows no dialog, yet
			// the progress dialog is dismissed in both cases.
			if (cmdType == cmdHistory) {
				response = b.getString("response");
				if (response != null) {
					fm = activity.getParentFragmentManager();
					dlg = new RelicInfoDialog();
					args = new Bundle();
					args.putString("response", response);
					dlg.setArguments(args);
					dlg.show(fm, "recharge_history_dialog");
				}
				if (activity.progressDialog != null) {
					activity.progressDialog.dismissAllowingStateLoss();
					activity.progressDialog = null;
				}
			} else if (cmdType == cmdCheckSupport) {
				// Acts only if billing still has not reported: it marks billing unsupported for
				// the whole process, then updates this fragment if it still exists.
				if (DalvalioApp.pendingRefresh == null) {
					DalvalioApp.pendingRefresh = false;
					if (activity != null) {
						activity.state = NOT_SUPPORTED;
						activity.reloadData();
					}
				}
			}
		}
	}

	// A null id is ignored, and while purchaseInProgress is set any further request returns
	// without launching a flow.
	private void launchPurchase(String productId) {
		if (productId != null) {
			if (purchaseInProgress)
				return;

			purchaseInProgress = true;

			ProductDetails skuDetails = productDetails.get(productId);
			BillingFlowParams.ProductDetailsParams pdp = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build();

			Integer chargesCnt = (Integer) skuCounts.get(productId);

			if (giftGodName != null) {
				String msg = getString(R.string.walletGiftConfirm, chargesCnt, giftGodName);
				new AlertDialog.Builder(requireActivity())
					.setMessage(msg)
					.setPositiveButton(R.string.giftConfirmPositive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String obfuscatedAccountId = Base64.encodeToString(giftGodName.getBytes(), 0);
							// The gift selection is cleared and the list rebuilt before the flow
							// starts, so the screen falls back to the plain gift button.
							giftGodName = null;
							giftHeroName = null;
							reloadData();

							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(Collections.singletonList(pdp))
								.setObfuscatedAccountId(obfuscatedAccountId)
								.build();

							DalvalioApp.cache.launchPurchaseFlow(requireActivity(), flowParams);
						}
					})
					.setNegativeButton(R.string.giftConfirmNegative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling releases the guard so another purchase can start.
							purchaseInProgress = false;
						}
					})
					.show();
			} else {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(pdp))
					.build();

				DalvalioApp.cache.launchPurchaseFlow(requireActivity(), flowParams);
			}
		}
	}

	@Override
	protected void prepareItems() {
		items = new ArrayList<>();
		if (state == INITIALIZING) {
			items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
				put("cell", "center_text");
				put("type", "string");
				put("loc_id", R.string.walletInitializing);
				put("c_type", CellAdapter.CELL_TYPE_CENTER_TEXT);
				put("click_disabled", 1);
			}}));
		} else if (state == NOT_SUPPORTED) {
			items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
				put("cell", "center_text");
				put("type", "string");
				put("loc_id", R.string.walletNotSupported);
				put("c_type", CellAdapter.CELL_TYPE_CENTER_TEXT);
				put("click_disabled", 1);
			}}));
			items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
				put("cell", "button");
				put("type", "history");
				put("loc_id", R.string.walletHistory);
				put("c_type", CellAdapter.CELL_TYPE_BUTTON);
			}}));
		} else if (state == LOADING_PRODUCT_LIST) {
			items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
				put("cell", "center_text");
				put("type", "string");
				put("loc_id", R.string.walletLoadingProducts);
				put("c_type", CellAdapter.CELL_TYPE_CENTER_TEXT);
				put("click_disabled", 1);
			}}));
		} else if (state == PRODUCT_LIST_LOAD_ERROR) {
			items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
				put("cell", "center_text");
				put("type", "string");
				put("loc_id", R.string.walletLoadError);
				put("c_type", CellAdapter.CELL_TYPE_CENTER_TEXT);
				put("click_disabled", 1);
			}}));
		} else if (state == PRODUCT_LIST_LOADED) {
			// intro comes from the server's product reply and is shown in bold only when
			// non-empty.
			if (intro.length() > 0) {
				final String introText = intro;
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "left_text");
					put("type", "string");
					put("value", introText);
					put("c_type", CellAdapter.CELL_TYPE_LEFT_TEXT);
					put("click_disabled", 1);
					put("bold", 1);
				}}));
			}
			// With currency RUB, no product cells are shown; instead the screen offers an info
			// text, a link button, history and a footer.
			if (currencyCode != null && currencyCode.equals("RUB")) {
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "left_text");
					put("type", "string");
					put("loc_id", R.string.walletRubInfo);
					put("c_type", CellAdapter.CELL_TYPE_LEFT_TEXT);
					put("click_disabled", 1);
				}}));
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "button");
					put("type", "rb_link");
					put("loc_id", R.string.walletRbLink);
					put("c_type", CellAdapter.CELL_TYPE_BUTTON);
				}}));
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "button");
					put("type", "history");
					put("loc_id", R.string.walletHistory);
					put("c_type", CellAdapter.CELL_TYPE_BUTTON);
				}}));
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "footer");
					put("type", "string");
					put("loc_id", R.string.walletFooter);
					put("c_type", CellAdapter.CELL_TYPE_FOOTER);
				}}));
			} else {
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "left_text");
					put("type", "string");
					put("loc_id", R.string.walletProductsHeader);
					put("c_type", CellAdapter.CELL_TYPE_LEFT_TEXT);
					put("click_disabled", 1);
				}}));

				final CellAdapter.PurchaseListener listener = new CellAdapter.PurchaseListener() {
					@Override
					public void onPurchase(String sku) {
						launchPurchase(sku);
					}
				};
				// Only products that also have billing details appear; text in parentheses is cut
				// from titles, for example "100 charges (Game)" becomes "100 charges ".
				for (HashMap p : products) {
					final String sku = (String) p.get("id");
					if (productDetails.containsKey(sku)) {
						ProductDetails skuDetails = productDetails.get(sku);
						final String title = skuDetails.getTitle().replaceAll("\\(.*\\)","");
						final String price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
						final Map product = Collections.unmodifiableMap(new HashMap<String, Object>(){{
							put("title", title);
							put("price", price);
							put("sku", sku);
						}});
						items.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
							put("cell", "wallet_cell");
							put("type", "string");
							put("object", product);
							put("c_type", CellAdapter.CELL_TYPE_WALLET);
							put("listener", listener);
						}}));
					}
				}
				// The selected gift block appears only when both names are set and the product
				// list is non-empty; otherwise a button opens the friend picker.
				if (products.size() > 0 && giftGodName != null && giftHeroName != null) {
					items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
						put("cell", "spacer");
						put("type", "string");
						put("value", " ");
						put("c_type", CellAdapter.CELL_TYPE_SPACER);
					}}));
					final String title = String.format(getString(R.string.walletGiftGod), giftGodName);
					final String value = String.format(getString(R.string.walletGiftHero), giftHeroName);
					items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
						put("cell", "gift_selected");
						put("type", "gift_charges_selected");
						put("title", title);
						put("value", value);
						put("c_type", CellAdapter.CELL_TYPE_GIFT_SELECTED);
					}}));
					items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
						put("cell", "footer");
						put("type", "string");
						put("loc_id", R.string.walletGiftFooter);
						put("c_type", CellAdapter.CELL_TYPE_FOOTER);
					}}));
				} else {
					items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
						put("cell", "button");
						put("type", "gift_charges");
						put("loc_id", R.string.walletGiftCharges);
						put("c_type", CellAdapter.CELL_TYPE_BUTTON);
					}}));
				}
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "button");
					put("type", "history");
					put("loc_id", R.string.walletHistory);
					put("c_type", CellAdapter.CELL_TYPE_BUTTON);
				}}));
				items.add(Collections.unmodifiableMap(new HashMap<String, Object>(){{
					put("cell", "footer");
					put("type", "string");
					put("loc_id", R.string.walletFooter);
					put("c_type", CellAdapter.CELL_TYPE_FOOTER);
				}}));
			}
		}
	}

	@Override
	protected void loadItems() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("wallet_friend_selected")) {
						giftGodName = intent.getStringExtra("godname");
						giftHeroName = intent.getStringExtra("heroname");
						reloadData();
					}
				}
			};
			LocalBroadcastManager.getInstance(requireActivity())
				.registerReceiver(receiver, new IntentFilter("wallet_friend_selected"));
		}
	}

	@SuppressWarnings("UseValueOf")
	@Override
	public void onLoadFinished(Loader<HashMap> loader, HashMap result) {
		// An empty result or missing response returns early, leaving the state unchanged.
		if (result == null) {
			return;
		}

		Integer cmdType = (Integer) result.get("cmd_type");
		JSONObject response = (JSONObject) result.get("response");
		if (response == null) {
			return;
		}

		if (cmdType == cmdHistory) {
			Message msg = new Message();
			Bundle data = new Bundle();
			if (response.optString("status").equals("success"))
				data.putString("response", response.toString());
			data.putInt("cmd_type", cmdType);
			msg.setData(data);
			handler.sendMessage(msg);
		} else if (cmdType == cmdLoadProducts) {
			// The "packages" string is accepted only if its signature checks out against "sign"; a
			// failed check switches to the load-error cells.
			if (response.optString("status").equals("success")) {
				final String skusJsonStr = response.optString("packages");
				intro = response.optString("intro", "");

				if (AppHelpers.verifySignature(
					skusJsonStr, response.optString("sign"),
					AppConfig.lastError
				)) {
					try {
						// A JSON parse error is ignored, leaving products as it was.
						products = (ArrayList<HashMap>) JsonConverter.toList(new JSONArray(skusJsonStr));
						// Collects every id and records its count, then requests the details whose
						// arrival is reported by the "gplay" broadcast.
						if (!setupDone) {
							final ArrayList<String> list = new ArrayList<String>();
							for (HashMap product : products) {
								final String id = (String) product.get("id");
								list.add(id);
								skuCounts.put(id, product.get("cnt"));
							}
							setupDone = true;
							Log.d("wallet in-app", "Setup successful. Querying inventory.");
							DalvalioApp.cache.queryInventory(list);
						}
					} catch (JSONException e) {}
				} else {
					state = PRODUCT_LIST_LOAD_ERROR;
				}
				// Reached after both a passed and a failed signature check; a non-success status
				// only shows a toast and leaves the state unchanged.
				reloadData();
			} else {
				Toaster.show(requireActivity(), requireActivity().getString(R.string.packagesRequestFailed), Toaster.ToastDuration.Long);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<HashMap> loader) {
	}

	@Override
	public void onDestroy() {
		// Only gplayReceiver is unregistered here.
		if (gplayReceiver != null) {
			LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(gplayReceiver);
			gplayReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCellClick(View v, int pos, Map cell){

		FragmentManager fm;
		FriendSearchDialog dlg;
		Bundle args;

		// "gift_selected" is matched by cell name and clears the gift; the remaining actions are
		// matched by type.
		String name = (String)cell.get("cell");
		String type = (String)cell.get("type");

		if (name.equals("gift_selected")) {
			giftGodName = null;
			giftHeroName = null;
			reloadData();
		} else if (type.equals("gift_charges")) {
			fm = getParentFragmentManager();
			dlg = new FriendSearchDialog();
			dlg.show(fm, "gift_picker_dialog");
		} else if (type.equals("history")) {
			// The progress dialog is shown before the loader starts and is dismissed by
			// ResultHandler once the history reply arrives.
			progressDialog = new ProgressDialogFragment();
			fm = requireActivity().getSupportFragmentManager();
			progressDialog.show(fm, "progress_dialog");

			args = new Bundle();
			args.putInt("cmd_type", cmdHistory);
			startLoader(cmdHistory, args, this);
		} else if (type.equals("rb_link")) {
			// Opens the profile payment log page on the configured host.
			GVBrowser.launchBrowserWithPath(getActivity(), AppConfig.getHost(), "/user/profile/plogs");
		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onRefresh() {
		// When connected, the spinner stops on the "q_purchases_finished" broadcast; otherwise it
		// stops at once.
		if (DalvalioApp.cache.connected)
			DalvalioApp.cache.refreshPurchases();
		else swipeRefresh.setRefreshing(false);
	}

	@Override
	public Loader<HashMap> onCreateLoader(int id, Bundle args) {
		final Bundle loaderArgs = args;
		// Performs the network request off the main thread; an unknown command yields a null
		// response, which onLoadFinished ignores.
		AsyncTaskLoader<HashMap> loader = new AsyncTaskLoader<HashMap>(requireActivity()) {
			@Override
			public HashMap loadInBackground() {
				Integer cmdType = loaderArgs.getInt("cmd_type");
				JSONObject response = null;
				HashMap result = new HashMap<String, Object>();
				if (cmdType == cmdHistory) {
					response = MobApi.getPranaLogs();
					result.put("response", response);
				} else if (cmdType == cmdLoadProducts) {
					response = MobApi.getGpPackages();
				}
				result.put("cmd_type", cmdType);
				result.put("response", response);
				return result;
			}
		};
		// forceLoad starts the request right away rather than waiting for a content change.
		loader.forceLoad();
		return loader;
	}

	@Override public Boolean usesSwipeRefresh() {
		return true;
	}

	// Static accessors that reach private instance state and the command numbers from within the
	// package.
	private static void startPurchase(WalletFragment instance, String id) {
		instance.launchPurchase(id);
	}

	static Integer getCmdHistory() { return cmdHistory; }
	static Integer getCmdLoadProducts() { return cmdLoadProducts; }
	static Integer getCmdCheckSupport() { return cmdCheckSupport; }
	static String getGiftGodName(WalletFragment instance) { return instance.giftGodName; }
	static void setGiftGodName(WalletFragment instance, String name) { instance.giftGodName = name; }
	static void setGiftHeroName(WalletFragment instance, String name) { instance.giftHeroName = name; }
	static void setState(WalletFragment instance, BillingState newState) { instance.state = newState; }
}
