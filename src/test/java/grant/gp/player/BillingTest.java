/*
 * Checks the remove-ads flow, in which the converter page's button launches InAppBillingActivity
 * and the test builds that activity from the launched intent. PlayBilling's test switch decides
 * whether the purchase succeeds. Each branch asserts the toast and, after home pauses and resumes,
 * whether the button is still shown.
 */
package grant.gp.player;

import android.content.Intent;
import android.view.View;

import com.android.vending.billing.PlayBilling;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillingTest extends AppTest {

	@After
	public void unpaid() {
		// The owned state outlives the test, so it is reset here for the tests that follow.
		PlayBilling.setOwnedForTest("remove_ads", false);
	}

	InAppBillingActivity buy() {
		tap(converter(R.id.remove_ads));
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Only create runs, and onCreate completes the purchase and calls finish, so the returned
		// activity is already finishing.
		return Robolectric.buildActivity(InAppBillingActivity.class, intent).create().get();
	}

	/** Job 13: unpaid, the purchase is refused and the button stays; owned, it goes. */
	@Test
	public void removesAdsOnlyWhenOwned() {
		assertEquals(View.VISIBLE, converter(R.id.remove_ads).getVisibility());
		assertTrue(buy().isFinishing());
		assertEquals(home.getString(R.string.purchase_refused), ShadowToast.getTextOfLatestToast());
		// The button is checked after home pauses and resumes, once the stored flag may have
		// changed.
		controller.pause().resume();
		assertEquals(View.VISIBLE, converter(R.id.remove_ads).getVisibility());

		// From here on the purchase succeeds.
		PlayBilling.setOwnedForTest("remove_ads", true);
		assertTrue(buy().isFinishing());
		assertEquals(home.getString(R.string.purchase_done), ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		assertEquals(View.GONE, converter(R.id.remove_ads).getVisibility());
	}
}
