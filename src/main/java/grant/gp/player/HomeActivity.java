/*
 * Hosts three tabbed pages in a pager: the single-file converter, the batch converter and the list
 * of finished conversions. It also publishes itself through HomeActivityContext so other code can
 * reach the live screen. An intent carrying a "CONVERTER" extra selects the conversions page, both
 * when the screen is first created and, through onNewIntent, when it is already running; in that
 * second case the list is also reloaded. Menu actions either open the settings screen or call the
 * converter page's own methods.
 */
package grant.gp.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import grant.video.converter.cache.HomeActivityContext;
import grant.video.converter.fragment.BatchConverterFragment;
import grant.video.converter.fragment.ConversionsFragment;
import grant.video.converter.fragment.ConverterFragment;

public class HomeActivity extends AppCompatActivity {

	/**
	 * Index into the pages array built in onCreate, which makes this the third page, the
	 * conversions list.
	 */
	static final int CONVERSIONS_PAGE = 2;

	ViewPager pager;
	ConverterFragment converter = new ConverterFragment();
	ConversionsFragment conversions = new ConversionsFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each recreation overwrites the shared holder, so it always points at the newest instance
		// of this screen.
		HomeActivityContext.instance().activity = this;
		setContentView(R.layout.activity_home);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		final Fragment[] pages = { converter, new BatchConverterFragment(), conversions };
		final String[] titles = { "Converter", "Batch", "Conversions" };
		pager = (ViewPager) findViewById(R.id.pager);
		// A limit of two with three pages keeps every page's fragment alive from any position, so
		// converter and conversions have views whenever openConversions or the menu handlers reach
		// them.
		pager.setOffscreenPageLimit(pages.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

		// Opened from a conversion's notification: the pages load their lists as they are created.
		if (getIntent().hasExtra("CONVERTER"))
			pager.setCurrentItem(CONVERSIONS_PAGE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("CONVERTER"))
			openConversions();
	}

	/**
	 * Also called directly, for example by the tests after queueing work; it relies on the
	 * conversions view existing, because reloadItems rebinds that page's RecyclerView.
	 */
	public void openConversions() {
		pager.setCurrentItem(CONVERSIONS_PAGE);
		conversions.reloadItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (id == R.id.action_rate) {
			converter.rateUs();
			return true;
		} else if (id == R.id.action_more) {
			converter.moreApps();
			return true;
		}
		// Items not matched above fall through to the platform's default handling.
		return super.onOptionsItemSelected(item);
	}
}
