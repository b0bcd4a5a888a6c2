/*
 * Robolectric tests of the shared home activity: it registers itself in the HomeActivityContext
 * singleton, shows three tabs starting on Converter, switches to Conversions when started or
 * re-sent an intent with the CONVERTER extra, and sends its menu items to SettingsActivity or to
 * store addresses held in string resources.
 */
package grant.gp.player;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import grant.video.converter.cache.HomeActivityContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

	/** Job 1: Home registers itself and shows its three pages, Converter first. */
	@Test
	public void startsOnItsThreePages() {
		// The started activity must be the same object the singleton hands to other code.
		assertSame(home, HomeActivityContext.instance().activity);
		TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Converter", tabs.getTabAt(0).getText());
		assertEquals("Batch", tabs.getTabAt(1).getText());
		assertEquals("Conversions", tabs.getTabAt(2).getText());
		assertEquals(0, home.pager.getCurrentItem());
	}

	/** Job 8: a conversion's notification opens Home on Conversions, new or already open. */
	@Test
	public void notificationOpensConversions() {
		// ConverterTest only checks that the notification intent carries this key, so the same key
		// is used here.
		Intent tap = new Intent(home, HomeActivity.class).putExtra("CONVERTER", "CONVERTER");
		assertEquals(2, Robolectric.buildActivity(HomeActivity.class, tap).setup().get().pager.getCurrentItem());
		ActivityController<HomeActivity> open = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(100);
		// An activity that is already open must switch pages on a new intent too, after its first
		// layout has run.
		open.newIntent(tap);
		assertEquals(2, open.get().pager.getCurrentItem());
	}

	/** Job 2: Settings, Rate us and More apps. */
	@Test
	public void menuOpensSettingsAndTheStore() {
		shadowOf(home).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Each pair is a menu item id and the string resource holding the address it must open as
		// an ACTION_VIEW uri.
		int[][] items = { { R.id.action_rate, R.string.rate_us }, { R.id.action_more, R.string.more_apps } };
		for (int[] item : items) {
			shadowOf(home).clickMenuItem(item[0]);
			Intent store = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(home.getString(item[1]), store.getDataString());
		}
	}
}
