/*
 * Runs the remove-ads purchase as soon as it is created, stores the outcome as a preference, shows
 * a toast and finishes. The static helpers let other screens rewrite that preference from the
 * current ownership and ask whether ads should show.
 */
package grant.gp.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;

import grant.video.converter.utility.Utility;

/**
 * Buys the remove-ads item through Play billing, records the answer and closes.
 */
public class InAppBillingActivity extends Activity {

	static final String SKU_REMOVE_ADS = "remove_ads";
	/**
	 * Preference key whose stored value 1 means the ads are removed.
	 */
	static final String ADS_REMOVED = "ads_removed";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PlayBilling.purchase(SKU_REMOVE_ADS)) {
			Utility.savePrefrence(this, ADS_REMOVED, 1);
			Toast.makeText(this, R.string.purchase_done, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.purchase_refused, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Overwrites the stored flag with 1 or 0 from current ownership, so the flag follows ownership
	 * rather than only purchases made on this screen.
	 */
	public static void VerifyAdPurchase(Activity activity) {
		Utility.savePrefrence(activity, ADS_REMOVED, PlayBilling.isOwned(SKU_REMOVE_ADS) ? 1 : 0);
	}

	/**
	 * Ads show unless the flag is exactly 1; a flag that was never written reads as the default 0,
	 * so ads are on until a purchase is recorded.
	 */
	public static boolean showAd(Activity activity) {
		return Utility.getPrefrence(activity, ADS_REMOVED, 0) != 1;
	}
}
