/*
 * Lazily created singleton holding the most recently created HomeActivity, which that activity
 * stores in onCreate and the tests read back.
 */
package grant.video.converter.cache;

import grant.gp.player.HomeActivity;

public class HomeActivityContext {

	private static HomeActivityContext instance = null;

	public HomeActivity activity = null;

	public static synchronized HomeActivityContext instance() {
		if (instance == null) {
			instance = new HomeActivityContext();
		}
		return instance;
	}
}
