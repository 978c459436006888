/*
 * A plain stand-in for the store's billing service: no network, no store, no payment. It owns
 * nothing and answers every purchase as not completed (unpaid). Only a test's own call to
 * setOwned or setPurchasable changes that; nothing in the app calls them.
 */
package standin.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingService {

    public interface OwnedListener {
        void onOwnedResult(String sku, boolean owned);
    }

    public interface PurchaseListener {
        void onPurchaseResult(String sku, boolean completed);
    }

    private static final Set<String> sOwned = new HashSet<>();
    private static boolean sPurchasable = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The answer is posted to the main Looper, so it arrives after the caller returns.
     */
    public void queryOwned(final String sku, final OwnedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOwnedResult(sku, sOwned.contains(sku));
            }
        });
    }

    /**
     * Not completed unless a test called setPurchasable(true); a completed purchase is owned.
     */
    public void purchase(final String sku, final PurchaseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sPurchasable) {
                    sOwned.add(sku);
                }
                listener.onPurchaseResult(sku, sPurchasable);
            }
        });
    }

    /** For tests only. */
    public static void setOwned(String sku, boolean owned) {
        if (owned) {
            sOwned.add(sku);
        } else {
            sOwned.remove(sku);
        }
    }

    /** For tests only. */
    public static void setPurchasable(boolean purchasable) {
        sPurchasable = purchasable;
    }
}
