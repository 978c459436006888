/*
 * init asks the billing service whether SKU_PREMIUM is owned. The answer is copied into
 * MyAppApplication's premium flag, and also into PlayActivity when that activity built the helper.
 * purchase starts the store flow and passes the completed flag unchanged to the caller's listener.
 */
package com.renravo.sweetsleep.helper;

import android.app.Activity;

import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.activity.PlayActivity;

import standin.billing.BillingService;

/**
 * Asks the billing service about the premium item and hands the answer on.
 */
public class RenravoIABHelper {

    /**
     * The same SKU is used for both the ownership query and the purchase.
     */
    public static final String SKU_PREMIUM = "premium_upgrade";

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(boolean success);
    }

    private Activity mActivity;
    private BillingService mBillingService;

    public RenravoIABHelper(Activity activity) {
        mActivity = activity;
        mBillingService = new BillingService();
    }

    /**
     * The answer arrives later on the main thread; the store's answer replaces the stored flag.
     */
    public void init() {
        mBillingService.queryOwned(SKU_PREMIUM, new BillingService.OwnedListener() {
            @Override
            public void onOwnedResult(String sku, boolean owned) {
                MyAppApplication.setPremium(owned);
                // For any other activity, only the application-wide flag changes.
                if (mActivity instanceof PlayActivity) {
                    ((PlayActivity) mActivity).setPremium(owned);
                }
            }
        });
    }

    public void purchase(final OnPurchaseFinishedListener listener) {
        mBillingService.purchase(SKU_PREMIUM, new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseResult(String sku, boolean completed) {
                // The sku argument is not looked at; only the completed flag reaches the caller.
                listener.onPurchaseFinished(completed);
            }
        });
    }
}
