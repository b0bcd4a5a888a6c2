/*
 * Robolectric tests that the settings screen stores its five spinner choices, shows them again
 * when next opened, drops changes left through the up button, and that a later conversion's output
 * carries them. Each opening goes through the home menu and builds a new activity from the intent
 * that the menu started, so the values it shows come from what was stored rather than from the
 * previous screen.
 */
package grant.gp.player;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	/**
	 * The spinner order here fixes the order of the wanted values and of the array that chosen
	 * returns.
	 */
	static final int[] SPINNERS = { R.id.bitrate, R.id.frequency, R.id.channel, R.id.video_frame_rate, R.id.video_resolution };

	/**
	 * Robolectric only records the started intent, so this builds and resumes the settings screen
	 * from it.
	 */
	SettingsActivity open() {
		shadowOf(home).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle(100);
		return settings;
	}

	/**
	 * Reads each spinner's current item as a string, in SPINNERS order, so the settings can be
	 * compared as one array.
	 */
	static String[] chosen(SettingsActivity settings) {
		String[] values = new String[SPINNERS.length];
		for (int i = 0; i < SPINNERS.length; i++)
			values[i] = String.valueOf(((Spinner) settings.findViewById(SPINNERS[i])).getSelectedItem());
		return values;
	}

	/** Job 12: the chosen settings are saved, shown again, and reach ffmpeg; up saves nothing. */
	@Test
	public void savesSettingsThatChangeTheConversion() throws Exception {
		SettingsActivity settings = open();
		assertTrue(message().startsWith("Do not mess with the settings"));
		// Items are selected by matching their text, so a value missing from a spinner's list
		// leaves that spinner unchanged and the comparison after saving fails.
		String[] wanted = { "128k", "44100", "1", "30", "1280x720" };
		for (int i = 0; i < SPINNERS.length; i++) {
			Spinner spinner = (Spinner) settings.findViewById(SPINNERS[i]);
			for (int item = 0; item < spinner.getCount(); item++)
				if (spinner.getItemAtPosition(item).equals(wanted[i]))
					spinner.setSelection(item);
		}
		shadowOf(settings).clickMenuItem(R.id.action_save);
		idle(100);
		assertEquals("Settings was successfully updated.", snackbar(settings));

		settings = open();
		org.junit.Assert.assertArrayEquals(wanted, chosen(settings));
		((Spinner) settings.findViewById(R.id.channel)).setSelection(2);
		// Leaving through up must finish without saving, so the channel change is lost on the next
		// opening.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
		org.junit.Assert.assertArrayEquals(wanted, chosen(open()));

		video("clip.mp4");
		pickFile("clip.mp4");
		((Spinner) converter(R.id.outputs)).setSelection(1);
		idle(100);
		save();
		convert();
		String streams = probe(new File(grant.video.converter.utility.FileManager.HOME, "clip.avi"));
		// The probe output is searched in ffprobe's key=value forms: 128k shows as bit_rate=128000
		// and 30 fps as r_frame_rate=30/1.
		for (String stream : new String[] { "width=1280", "height=720", "r_frame_rate=30/1", "sample_rate=44100", "channels=1", "bit_rate=128000" })
			assertTrue(streams, streams.contains(stream));
	}
}
