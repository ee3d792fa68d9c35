/*
 * Lists prana products for purchase through the billing helper. prepareView frames the list with a
 * header panel, a selector whose market button switches shops, and a footer. onListReady checks
 * billing support and, when it is missing, shows an error dialog and marks the product adapter
 * unavailable. The billing listener is bound while the screen is attached and cleared on detach,
 * and the error dialogs offer a link to a help page.
 */
package ru.dalvalio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Selector;
import android.widget.Selector.SelectorButton;

import ru.dalvalio.android.billing.BillingHelper;
import ru.dalvalio.android.billing.BillingListener;
import ru.dalvalio.android.components.GVListActivity;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.ui.CommonDialogs;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class CheckoutPranaShopScreen extends GVListActivity {

	public static Class screenClass = null;

	private BillingListener billingListener = new ShopBillingListener(this);
	private BillingHelper billingHelper = null;
	ProductAdapter productAdapter = new ProductAdapter(this, (byte) 0);

	static View.OnClickListener createPurchaseListener(CheckoutPranaShopScreen screen, String productId, String productName) {
		return new PurchaseClickListener(screen, productId, productName);
	}

	static GVApplication getApp(CheckoutPranaShopScreen screen) {
		return GVApplication.get(screen);
	}

	/**
	 * Creates the helper on the first call and returns the same instance afterwards, so every
	 * caller shares one helper and its listener.
	 */
	final BillingHelper getBillingHelper() {
		if (billingHelper == null) {
			billingHelper = new BillingHelper(this);
		}
		return billingHelper;
	}

	/**
	 * The dialog cannot be cancelled with back, so the user leaves it through OK, which only
	 * closes it, or through the help button. The help button's listener receives the URL parsed
	 * from the billing_help_url string.
	 */
	final Dialog buildDialog(int title, int message) {
		Uri uri = Uri.parse(getString(Strings.billing_help_url));
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title)
	           .setIcon(android.R.drawable.stat_sys_warning)
	           .setMessage(message)
	           .setCancelable(false)
	           .setPositiveButton(android.R.string.ok, null)
	           .setNegativeButton(Strings.billing_help, new HelpLinkClickListener(this, uri));
	    return builder.create();
	}
	
	@Override
	protected final void prepareView() {
		super.prepareView();

		View header = inflater.inflate(Layouts.shop_header, null);
		ViewBinder.setText(header, Ids.text, Strings.prana_shop_header);
		header.findViewById(Ids.background).setBackgroundResource(Drawables.shop_panel_background);

		// Header views show in the order they are added: the text panel first, then the selector.
		getListView().addHeaderView(header);

		ListView listView = getListView();
		Selector selector = new Selector(this);
		// The market button is not selected and switches shops through ShopSwitchListener; the
		// checkout button is selected and has no listener, since it stands for this screen.
		selector.a(
			new SelectorButton(
				Strings.shop_market, false,
				new ShopSwitchListener(this)
			),
			new SelectorButton(
				Strings.shop_checkout, true, null
			)
		);
		selector.t(Dimens.selector_padding);
		listView.addHeaderView(selector);

		View footer = inflater.inflate(Layouts.shop_footer, null);
		ViewBinder.setText(footer, Ids.text, Strings.prana_shop_footer);
		footer.findViewById(Ids.background).setBackgroundResource(Drawables.shop_panel_background);

		getListView().addFooterView(footer);
	}

	@Override
	protected final BaseAdapter[] createAdapters() {
		return new BaseAdapter[] { productAdapter };
	}

	@Override
	protected final void onListReady() {
		super.onListReady();
		getTitleBar().setup();

		getBillingHelper().setListener(billingListener);

		if (!getBillingHelper().isBillingSupported()) {
			showDialog(DIALOG_ERROR_BILLING_UNSUPPORTED);
			productAdapter.markUnavailable();
		}
	}

	@Override
	protected final void attachListeners() {
		super.attachListeners();
		getBillingHelper().setListener(billingListener);
	}

	@Override
	protected final void detachListeners() {
		super.detachListeners();
		// Clearing the listener stops billing callbacks from reaching the screen while it is
		// detached; attachListeners binds it again.
		getBillingHelper().setListener(null);		
	}

	/**
	 * Both ids are checked before CommonDialogs, so they take priority over any common dialog with
	 * the same number; both build the same title and message.
	 */
	private static final int DIALOG_ERROR_SUPPLY_ERROR = 2;
  private static final int DIALOG_ERROR_BILLING_UNSUPPORTED = 1;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		  case DIALOG_ERROR_SUPPLY_ERROR:
        return buildDialog(Strings.billing_error_title, Strings.billing_unavailable);
      case DIALOG_ERROR_BILLING_UNSUPPORTED:
        return buildDialog(Strings.billing_error_title, Strings.billing_unavailable);
		}
		Dialog dialog = CommonDialogs.create(this, id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent("Checkout_open_prana_shop");
	}
}
