/*
 * Robolectric tests that drive the converter page of the home activity through picking, previewing
 * and saving videos, then run the queued jobs and check the files, notifications and media-store
 * rows they leave behind. Each test makes its input under SDCARD, selects it through pickFile or a
 * gallery result, chooses an output with outputs, and taps create and then save in the dialog that
 * follows. Saved jobs wait in the ConversionsList singleton until convert is called, so queue size
 * and target names can be checked before any ffmpeg run. Wherever a save must go through, the
 * storage permission is granted on the shadow application before create is tapped.
 */
package grant.gp.player;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.providers.media.MediaStoreProvider;

import grant.video.converter.cache.ConversionsList;
import grant.video.converter.service.ConversionService;
import grant.video.converter.utility.FileManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConverterTest extends AppTest {

	/**
	 * Selects the output format by spinner position and lets the looper run so the create button's
	 * label catches up; position 1 is .avi here, as the Create .avi label shows.
	 */
	void outputs(int position) {
		((Spinner) converter(R.id.outputs)).setSelection(position);
		idle(100);
	}

	/** Jobs 3, 6, 7, 8: pick, choose .avi, save two into a chosen folder, both are converted in turn. */
	@Test
	public void convertsPickedFilesIntoAChosenFolder() throws Exception {
		video("clip.mp4");
		File out = new File(SDCARD, "out");
		// Made up front so the save dialog's folder picker can choose it and files(out) has a
		// folder to list.
		out.mkdir();
		pickFile("clip.mp4");
		assertEquals("clip.mp4", text(converter(R.id.path)));
		assertEquals("Create .mp4", text(converter(R.id.create)));
		// Before an output is chosen the button names the input's own extension; position 1
		// switches it to .avi.
		outputs(1);
		assertEquals("Create .avi", text(converter(R.id.create)));

		// Without this grant, saving requests the permission instead of queuing, as
		// needsTheStoragePermission shows.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(converter(R.id.create));
		Dialog save = ShadowDialog.getLatestDialog();
		// The dialog proposes the input name without its extension and the FileManager.HOME folder
		// until another folder is picked.
		assertEquals("clip", text(save.findViewById(R.id.name)));
		assertEquals(FileManager.HOME, text(save.findViewById(R.id.selected_picture_path)));
		tap(save.findViewById(R.id.select_path));
		pick(home, "out");
		assertEquals(out.getPath(), text(save.findViewById(R.id.selected_picture_path)));
		tap(save.findViewById(R.id.save));
		assertFalse(save.isShowing());
		assertEquals("Converting ...", snackbar(home));
		// Notification 1 belongs to this first job; it reads as queued because nothing has run
		// yet.
		assertEquals("In Queue. Waiting ...", notification(1));
		assertEquals(ConversionService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		// Once the looper has run, the pager has moved to page 2, the Conversions tab.
		idle(2000);
		assertEquals(2, home.pager.getCurrentItem());

		// The second save reuses the picked file and the chosen folder, and only the name changes,
		// so both outputs land in out.
		tap(converter(R.id.create));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("second");
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
		assertEquals(2, ConversionsList.instance().conversion.size());

		// Runs the queue in order, so notification ids 1 and 2 belong to clip and second.
		convert();
		assertArrayEquals(new String[] { "clip.avi", "second.avi" }, files(out));
		assertTrue(probe(new File(out, "second.avi")).contains("codec_name=mpeg4"));
		assertEquals("Conversion complete!", notification(1));
		assertEquals("Conversion complete!", notification(2));
		// The first recorded media-store row carries the first output's full path in DATA.
		assertEquals(new File(out, "clip.avi").getPath(), MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pending intent behind notification 1 must reopen HomeActivity with the CONVERTER
		// extra, the extra that HomeTest shows selects the Conversions page.
		Intent open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasExtra("CONVERTER"));
	}

	/** Job 8: ffmpeg failing is reported, and the conversion queued behind it still runs. */
	@Test
	public void reportsAFailedConversion() throws Exception {
		// A file with a video extension but text content passes the extension check and then makes
		// ffmpeg fail.
		FileWriter broken = new FileWriter(new File(SDCARD, "broken.mp4"));
		broken.write("not a video");
		broken.close();
		pickFile("broken.mp4");
		outputs(1);
		// Queued first, so it gets notification id 1; the .avi choice is kept for the next pick.
		save();
		video("good.mp4");
		pickFile("good.mp4");
		save();
		convert();
		// The failed job leaves no output, and the good file behind it is still converted.
		assertFalse(new File(FileManager.HOME, "broken.avi").exists());
		assertTrue(probe(new File(FileManager.HOME, "good.avi")).contains("codec_name=mpeg4"));
		assertEquals("Conversion complete!", notification(2));
		assertEquals("Conversion Failed!", notification(1));
	}

	/** Job 4: a gallery pick is read from the media store's DATA column and checked the same way; one with no row is refused. */
	@Test
	public void picksFromTheGallery() throws Exception {
		// Each pass registers a row, taps the gallery button and hands the row's uri back as the
		// picker's result, so the app has to read the path from DATA before checking it.
		for (String name : new String[] { "song.mp3", "clip.mp4" }) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Video.Media.DATA, new File(SDCARD, name).getPath());
			Uri uri = home.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
			tap(converter(R.id.select));
			tap(ShadowDialog.getLatestDialog().findViewById(R.id.gallery));
			Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
			assertEquals("video/*", request.getType());
			shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
			idle(100);
		}
		// The last accepted pick is shown by its bare file name.
		assertEquals("clip.mp4", text(converter(R.id.path)));
		tap(converter(R.id.select));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.gallery));
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://nowhere/video/1")));
		idle(100);
		assertEquals("Invalid audio format!!!", message());
	}

	/** Job 3: only video extensions are taken, whatever their case. */
	@Test
	public void acceptsOnlyVideoFiles() throws Exception {
		// Upper case .MOV is accepted below, so the extension check ignores case; the refused text
		// file leaves the no_file placeholder in the path label.
		new File(SDCARD, "notes.txt").createNewFile();
		new File(SDCARD, "HOLIDAY.MOV").createNewFile();
		pickFile("notes.txt");
		assertEquals("Invalid audio format!!!", message());
		assertEquals(home.getString(R.string.no_file), text(converter(R.id.path)));
		pickFile("HOLIDAY.MOV");
		assertEquals("HOLIDAY.MOV", text(converter(R.id.path)));
	}

	/** Job 5: the picked file plays, pauses and resumes; with no file nothing opens. */
	@Test
	public void previewsThePickedFile() throws Exception {
		// With nothing picked, the preview button starts no activity.
		tap(converter(R.id.video));
		assertNull(shadowOf(home).getNextStartedActivity());
		File clip = new File(SDCARD, "clip.mp4");
		clip.createNewFile();
		// ShadowMediaPlayer only prepares sources it has info for; this registers a 5000 ms length
		// with no preparation delay, so playback can start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		pickFile("clip.mp4");
		tap(converter(R.id.video));
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The player gets the full path in the url extra and shows the name without its extension
		// as the title.
		assertEquals(clip.getPath(), intent.getStringExtra("url"));
		ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
		AudioPlayerActivity player = screen.get();
		assertEquals("clip", text(player.findViewById(R.id.title)));
		assertTrue(player.player.isPlaying());
		// The pause button toggles: the first tap pauses and relabels it Resume, the second plays
		// again.
		tap(player.findViewById(R.id.pause));
		assertFalse(player.player.isPlaying());
		assertEquals("Resume", text(player.findViewById(R.id.pause)));
		tap(player.findViewById(R.id.pause));
		assertTrue(player.player.isPlaying());
		// Kept before destroy so the player's state can still be read after the screen is gone.
		MediaPlayer played = player.player;
		screen.destroy();
		// Destroying the screen must release the player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
	}

	/** Job 7: nothing to convert, the same format, and names that can't be saved are refused. */
	@Test
	public void refusesWhatItCannotSave() throws Exception {
		// Checks come in order: a file first, then an output other than the input's own format.
		tap(converter(R.id.create));
		assertEquals(home.getString(R.string.select_file_prompt), message());
		new File(SDCARD, "clip.mp4").createNewFile();
		pickFile("clip.mp4");
		tap(converter(R.id.create));
		// The output is still at position 0, the same format as the input, so no save dialog
		// opens.
		assertEquals(home.getString(R.string.select_output_prompt), message());

		outputs(1);
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(converter(R.id.create));
		Dialog save = ShadowDialog.getLatestDialog();
		// The empty name gets its own message; a slash or a double quote gets the invalid-name
		// one.
		for (String name : new String[] { "", "a/b", "a\"b" }) {
			((EditText) save.findViewById(R.id.name)).setText(name);
			tap(save.findViewById(R.id.save));
			assertEquals(name.isEmpty() ? "Input a name!" : "Invalid name! . Cannot contain '/' or '' characters.", message());
		}
		assertTrue(ConversionsList.instance().conversion.isEmpty());
		// With clip.avi and clip(1).avi already taken, the save numbers the name with the next
		// free count, so the job targets clip(2).avi in FileManager.HOME.
		new File(FileManager.HOME, "clip.avi").createNewFile();
		new File(FileManager.HOME, "clip(1).avi").createNewFile();
		((EditText) save.findViewById(R.id.name)).setText("clip");
		tap(save.findViewById(R.id.save));
		assertEquals(FileManager.HOME + "/clip(2).avi", ConversionsList.instance().conversion.get(0).CONVERTED_FILE_NAME);
	}

	/** Job 7: without the storage permission nothing starts. */
	@Test
	public void needsTheStoragePermission() throws Exception {
		// No permission is granted here, so save must request it rather than start the service.
		new File(SDCARD, "clip.mp4").createNewFile();
		pickFile("clip.mp4");
		outputs(1);
		tap(converter(R.id.create));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
		// A denied request must show the no-permissions message and start no service.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		idle(100);
		assertEquals(home.getString(R.string.error_no_permissions), message());
		assertNull(shadowOf(home).getNextStartedService());

		// With the rationale flag set, a second save must end the same way; ShadowDialog is reset
		// first so getLatestDialog returns the new save dialog.
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		ShadowDialog.reset();
		tap(converter(R.id.create));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
		assertEquals(home.getString(R.string.error_no_permissions), message());
		assertNull(shadowOf(home).getNextStartedService());
	}
}
