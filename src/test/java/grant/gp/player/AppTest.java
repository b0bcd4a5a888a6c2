/*
 * Base for Robolectric tests that run the real app against real files. Before each test it wipes
 * and recreates target/sdcard, points external storage and its free-space figures at it, empties
 * the shared conversion queue and starts HomeActivity. Helpers drive the UI by clicking views and
 * advancing the main looper's clock, and they answer the file picker by running it as a real
 * activity. Media is made and inspected with the ffmpeg and ffprobe programs, and dialogs,
 * snackbars and notifications are read back. Because background work runs on real threads, waitFor
 * mixes real sleeps with looper time.
 */
package grant.gp.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaStoreProvider;
import com.nononsenseapps.filepicker.FilePickerActivity;

import grant.video.converter.cache.ConversionsList;
import grant.video.converter.service.ConversionService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts Home on a fresh SD card of real files, and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Kept absolute so that paths compared in pick and paths stored by the app agree, whatever the
	 * working directory is.
	 */
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	ActivityController<HomeActivity> controller;
	HomeActivity home;

	@Before
	public void startHome() throws Exception {
		// Runs the rm program, so it has to be on the PATH; without the wipe, leftovers from an
		// earlier test would show up in pickers and listings.
		run("rm", "-rf", SDCARD.getPath());
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
		// Registers StatFs figures for the directory so that free-space checks find room.
		ShadowStatFs.registerStats(SDCARD, 100000, 100000, 100000);
		// The queue is a process-wide singleton, so entries left by a previous test would
		// otherwise leak into this one.
		ConversionsList.instance().conversion.clear();
		// Makes a MediaStore content provider available under its authority.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// setup drives the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		idle(100);
	}

	/** Lets a long snackbar that the test left up time out: the design library's manager of them outlives the test. */
	@After
	public void letSnackbarsEnd() {
		idle(5000);
	}

	static void idle(long ms) {
		// Runs the main-looper tasks that fall due within ms of fake time, without any real time
		// passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a view and lets its press delay pass. */
	static void tap(View view) {
		view.performClick();
		idle(200);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 60 s of real time. Each round advances the looper 10 ms so posted
		// results land, then sleeps 50 ms so background threads can make progress.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle(10);
		}
	}

	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard error is merged into this output, which is then trimmed; readAllBytes blocks
		// until the process closes its output.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		// A non-zero exit code fails the test, with the command's output as the message.
		assertTrue(out, p.waitFor() == 0);
		return out;
	}

	/** A one second video with sound, made by ffmpeg. */
	static File video(String name) throws Exception {
		File file = new File(SDCARD, name);
		// The two lavfi sources are a 160x120, 10 fps test pattern and a sine tone, each 1 s long.
		// -ac 2 makes the audio stereo, -shortest ends the file at the shorter stream, and the
		// result is encoded as mpeg4 video with AAC audio.
		run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-f", "lavfi", "-i",
				"sine=duration=1", "-ac", "2", "-shortest", "-c:v", "mpeg4", "-c:a", "aac", file.getPath());
		return file;
	}

	/** What ffprobe reads of a file's streams, e.g. "codec_name=mpeg4". */
	static String probe(File file) throws Exception {
		// default=nw=1 prints bare key=value lines with no section wrappers, one line per field
		// per stream.
		return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,r_frame_rate,sample_rate,channels,bit_rate",
				"-of", "default=nw=1", file.getPath());
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	View converter(int id) {
		return home.converter.getView().findViewById(id);
	}

	/** Answers the last picker that the screen started: the user taps these entries, then OK. */
	void pick(Activity from, String... names) throws Exception {
		// Takes the intent the screen launched for a result, so the picker opens with the same
		// extras, such as the start path and multiple selection.
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		ActivityController<FilePickerActivity> controller = Robolectric.buildActivity(FilePickerActivity.class, request).setup();
		Activity picker = controller.get();
		for (String name : names) {
			final ListView list = (ListView) picker.findViewById(android.R.id.list);
			final String path = new File(SDCARD, name).getPath();
			// The picker fills its list asynchronously, so each entry is awaited before it is
			// clicked.
			waitFor(() -> position(list, path) >= 0);
			int at = position(list, path);
			list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
			idle(100);
		}
		picker.findViewById(com.nononsenseapps.filepicker.R.id.button_ok).performClick();
		// The picker's result is delivered to the launching activity, which passes it on to the
		// fragment that made the request.
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The picker is closed here so that it does not linger into later picks.
		controller.pause().stop().destroy();
		idle(200);
	}

	static int position(ListView list, String path) {
		// Each item is compared by its string form against the absolute path, and -1 is returned
		// when no item matches.
		for (int i = 0; i < list.getCount(); i++)
			if (path.equals(String.valueOf(list.getItemAtPosition(i))))
				return i;
		return -1;
	}

	/** Picks a file on the converter page through the file manager. */
	void pickFile(String name) throws Exception {
		tap(converter(R.id.select));
		// The select button opens a dialog of sources, and its file manager entry launches the
		// picker.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.file_manager));
		pick(home, name);
	}

	/** Saves the picked file under the name offered, in the default folder, with permission. */
	void save() {
		// The permission is granted before the tap, so the create path finds write permission
		// already held.
		shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(converter(R.id.create));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
	}

	/** Runs the conversion service as the OS would, until the queue is empty. */
	static void convert() throws Exception {
		// Only the service's creation is driven; the helper then watches the queue until it is
		// empty instead of stopping the service.
		Robolectric.buildService(ConversionService.class).create();
		waitFor(() -> ConversionsList.instance().conversion.isEmpty());
		idle(100);
	}

	static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null once the latest dialog has been dismissed.
		return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	static String snackbar(Activity activity) {
		return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
	}

	static String notification(int id) {
		// Reaches the activity through HomeActivityContext, which lets this static helper work
		// without a test instance.
		NotificationManager manager = (NotificationManager) home().getSystemService(Context.NOTIFICATION_SERVICE);
		return String.valueOf(shadowOf(shadowOf(manager).getNotification(id)).getContentText());
	}

	static HomeActivity home() {
		return grant.video.converter.cache.HomeActivityContext.instance().activity;
	}

	static String[] files(File dir) {
		// Sorted so comparisons are stable, because the order in which the file system lists names
		// is unspecified.
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}
}
