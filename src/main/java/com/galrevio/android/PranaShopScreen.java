/*
 * Shop screen built as a list. prepareView creates and connects a billing service for the current
 * hero's account, subscribes a handler for PayPal events under the config's event key, and wraps
 * the single adapter with a header, a two-tab selector and a footer. Once the list is ready the
 * controller is set up. Results of request code 1 reload the adapter and show a success or error
 * message. Dialogs come from DialogFactory first, falling back to the default.
 */
package com.galrevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Selector;

import ru.dalvalio.android.CheckoutPranaShopScreen;
import ru.dalvalio.android.DimenRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.TabIdRes;
import ru.dalvalio.android.ViewIdRes;
import ru.dalvalio.android.components.GVListActivity;
import ru.dalvalio.android.model.Hero;
import ru.dalvalio.android.model.PaymentProvider;
import ru.dalvalio.android.tools.Analytics;
import ru.dalvalio.android.tools.GVApplication;
import ru.dalvalio.android.tools.ui.DialogFactory;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class PranaShopScreen extends GVListActivity {
    /**
     * Set in prepareView; null before that runs.
     */
    com.galrevio.android.store.BillingService billingService;

    /**
     * Builds a click listener bound to one product's sku, title and price.
     */
    static View.OnClickListener createPurchaseListener(PranaShopScreen screen, String sku, String title, String price) {
        return new PurchaseClickListener(screen, sku, title, price);
    }

    static GVApplication applicationOf(PranaShopScreen screen) {
        return GVApplication.from(screen);
    }

    /**
     * The neutral button is handled by a DialogButtonListener bound to this screen.
     */
    private void showMessage(CharSequence s, int icon) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setIcon(icon)
                .setNeutralButton(StringIds.ok, new DialogButtonListener(this))
                .show();
    }

    @Override
    protected final void prepareView() {
        super.prepareView();
        // createPaymentConfig must return a StorePaymentConfig here or the cast fails.
        com.galrevio.android.store.StorePaymentConfig config = (com.galrevio.android.store.StorePaymentConfig) GVApplication.from(this).createPaymentConfig();
        // eventBus.hero must already hold a Hero; its accountId is passed to the billing service.
        billingService = new com.galrevio.android.store.BillingService(((Hero) eventBus.hero.getValue()).accountId, config);
        billingService.connect(this, new BillingListener(this));
        eventBus.subscribe(config.getEventKey(), PaymentProvider.PayPal, new PayPalHandler(this));
        View header = inflater.inflate(LayoutIds.prana_shop_header, null);
        ViewBinder.bindText(header, ViewIdRes.text, StringIds.prana_shop_header);
        header.findViewById(ViewIdRes.background).setBackgroundResource(TabIdRes.shop_background);
        getListView().addHeaderView(header);
        CheckoutPranaShopScreen.screenClass = PranaShopScreen.class;
        // The first tab starts toggled and has no listener; the second carries a
        // PaymentTabListener, which runs when that tab becomes selected.
        Selector tabs = new Selector(this);
        tabs.setButtons(
                new Selector.SelectorButton(StringIds.prana_shop_tab_first, true),
                new Selector.SelectorButton(StringIds.prana_shop_tab_second, false, new PaymentTabListener(this))
        );
        tabs.setPaddingDimen(DimenRes.selector_padding);
        getListView().addHeaderView(tabs);

        View footer = inflater.inflate(LayoutIds.prana_shop_footer, null);
        ViewBinder.bindText(footer, ViewIdRes.text, StringIds.prana_shop_footer);
        footer.findViewById(ViewIdRes.background).setBackgroundResource(TabIdRes.shop_background);
        getListView().addFooterView(footer);
    }

    /**
     * Built at field initialisation, before prepareView; createAdapters hands out this same
     * instance, which onActivityResult reloads.
     */
    PranaShopAdapter adapter = new PranaShopAdapter(this);

    @Override
    protected final BaseAdapter[] createAdapters() {
        return new BaseAdapter[]{adapter};
    }

    @Override
    protected final void onListReady() {
        super.onListReady();
        getController().setup();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result first removes this managed dialog.
        removeDialog(2131406789);
        // Other request codes only remove the dialog; for request code 1 the adapter reloads
        // whatever the result.
        if (requestCode == 1) {
            adapter.reload();
            String paypalError;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    showMessage(getText(StringIds.purchase_success), android.R.drawable.ic_dialog_info);
                    break;
                // Result code 2 must carry data with error extras; e.g. message "Timeout" with id
                // "-1" becomes "Timeout\nError ID: -1" plus the hint line. Any other result code
                // shows no message.
                case 2:
                    String errorId = data.getStringExtra("com.paypal.android.ERROR_ID");
                    paypalError = String.format("%s\nError ID: %s",
                            data.getStringExtra("com.paypal.android.ERROR_MESSAGE"),
                            errorId);
                    if ("-1".equals(errorId)) {
                        paypalError = new StringBuilder(String.valueOf(paypalError)).append("\n").append(getText(StringIds.purchase_error_hint)).toString();
                    }
                    showMessage(String.format(getText(StringIds.purchase_error_format).toString(), paypalError),android.R.drawable.ic_dialog_alert);
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A null result means DialogFactory does not handle this id.
        Dialog result = DialogFactory.createDialog(this, id);
        if (result == null) {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged each time the screen starts, not only on creation.
        Analytics.logEvent("open_prana_shop");
    }
}
