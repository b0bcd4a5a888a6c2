/*
 * Tests the conversions page against rows put straight into MediaDB and files made on the fake SD
 * card. It covers ordering and filtering, the size and length text, following a running
 * conversion's log, and play, share and delete. converted writes a file of a chosen size, gives it
 * a duration in the shadow media player and records it; converting also puts it on the shared
 * queue and writes a half-done log. openList goes through HomeActivity.openConversions, so each
 * test sees rows that were added after the page was built.
 */
package grant.gp.player;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import grant.video.converter.adapter.ConversionsAdapter;
import grant.video.converter.cache.ConversionsList;
import grant.video.converter.db.MediaDB;
import grant.video.converter.model.Conversion;
import grant.video.converter.model.Media;
import grant.video.converter.utility.FileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversionsTest extends AppTest {

	/**
	 * Set at the start of each test, because home is only ready after setup.
	 */
	MediaDB db;

	/** A converted file of the given size and length, as a row of the database. */
	Media converted(String name, int kb, int ms) throws Exception {
		File file = new File(FileManager.getHOME(), name);
		RandomAccessFile data = new RandomAccessFile(file, "rw");
		// setLength makes a file of exactly kb KiB without writing any data; for example, 3048
		// gives 3121152 bytes.
		data.setLength(kb * 1024L);
		data.close();
		// This duration in ms is what the row later shows as the file's length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		Media media = new Media();
		media.MEDIA_FILE_PATH = file.getPath();
		// Stores the new row's id, narrowed to int to match MEDIA_ID.
		media.MEDIA_ID = (int) db.insertMedia(media);
		return media;
	}

	/** Queues a converted file as the running conversion, its log half way; the log is left open. */
	FileWriter converting(String name) throws Exception {
		Conversion running = new Conversion();
		// The queued conversion's ID matches the media row's id, which ties that row to the
		// running conversion.
		running.ID = converted(name, 1, 1000).MEDIA_ID;
		ConversionsList.instance().conversion.add(running);
		FileWriter log = new FileWriter(new File(FileManager.HOME, "vk.log"));
		// A duration of 10 s and a time of 5 s put the progress at 50%; the trailing \r ends the
		// progress line without a newline.
		log.write("  Duration: 00:00:10.00, start: 0.000000\nframe=  5 time=00:00:05.00 bitrate=1k\r");
		// Flushed so readers on other threads can see the text, while the writer stays open so a
		// test can append the ending later.
		log.flush();
		return log;
	}

	RecyclerView openList() {
		// openConversions switches to the page and reloads it from the database.
		home.openConversions();
		idle(100);
		return (RecyclerView) home.conversions.getView().findViewById(R.id.rv);
	}

	static View row(RecyclerView list, int position, int id) {
		// The row has to be laid out, or the lookup throws.
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	/** Job 9: existing converted files, newest first, with name, path, size and length. */
	@Test
	public void listsConvertedFilesNewestFirst() throws Exception {
		db = new MediaDB(home);
		converted("old.mp4", 2, 125000);
		converted("gone.avi", 1, 1000);
		// The file is gone from disk but its row remains, and the list leaves that row out.
		new File(FileManager.HOME, "gone.avi").delete();
		converted("new.avi", 3048, 3725000);
		RecyclerView list = openList();
		// Two existing files plus the extra item.
		assertEquals(2 + 1, list.getAdapter().getItemCount());
		assertEquals("new.avi", text(row(list, 0, R.id.file_name)));
		assertEquals(FileManager.HOME + "/new.avi", text(row(list, 0, R.id.file_path)));
		// 3048 KB divided by 1024 is about 2.976, which shows to two decimals as 2.98MB.
		assertEquals("2.98MB", text(row(list, 0, R.id.file_size)));
		// 3725000 ms is 1 h 2 min 5 s; the 125000 ms file, being under an hour, shows as 02:05
		// with no hour field.
		assertEquals("01:02:05", text(row(list, 0, R.id.file_length)));
		assertEquals("old.mp4", text(row(list, 1, R.id.file_name)));
		assertEquals("2KB", text(row(list, 1, R.id.file_size)));
		assertEquals("02:05", text(row(list, 1, R.id.file_length)));
		assertEquals(View.VISIBLE, row(list, 1, R.id.control_holder).getVisibility());
	}

	/** Job 9: the row being converted follows the log, then shows its controls. */
	@Test
	public void followsTheRunningConversion() throws Exception {
		db = new MediaDB(home);
		FileWriter log = converting("clip.avi");
		final RecyclerView list = openList();
		// While the file is queued, its row hides the controls.
		assertEquals(View.GONE, row(list, 0, R.id.control_holder).getVisibility());
		// Polled in real time, because the log is read by a background thread.
		waitFor(() -> text(row(list, 0, R.id.conversion_status)).equals("Converting (50%)"));
		// This closing line marks the conversion as done, after which the row shows its controls
		// and hides its status.
		log.write("video:11kB audio:8kB muxing overhead: 5%\n");
		log.close();
		waitFor(() -> row(list, 0, R.id.control_holder).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(list, 0, R.id.conversion_status).getVisibility());
	}

	/** Job 9: a card rebound to another file, or whose conversion has left the queue, stops following the log. */
	@Test
	public void stopsFollowingWhatIsNoLongerConverting() throws Exception {
		db = new MediaDB(home);
		// Inserted first, so newest-first ordering puts it at position 1, below clip.avi.
		converted("other.avi", 2, 1000);
		// Closed at once, because the half-way content is all the follower needs.
		converting("clip.avi").close();
		final RecyclerView list = openList();
		final View card = list.findViewHolderForAdapterPosition(0).itemView;
		waitFor(() -> text(card.findViewById(R.id.conversion_status)).equals("Converting (50%)"));
		// Rebinds the same card to the other file, and the follower thread must then leave the
		// card alone.
		list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 1);
		// Allows real time for the follower to act, then idles so anything it posted runs and a
		// stale write would show.
		Thread.sleep(1000);
		idle(100);
		assertEquals("other.avi", text(card.findViewById(R.id.file_name)));
		assertEquals("2KB", text(card.findViewById(R.id.file_size)));
		assertEquals(View.GONE, card.findViewById(R.id.conversion_status).getVisibility());

		list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 0);
		// Emptying the queue ends the conversion as far as the card is concerned.
		ConversionsList.instance().conversion.clear();
		// Waits until no live thread's class is nested in ConversionsAdapter, since nested class
		// names start with the outer class name followed by "$".
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(ConversionsAdapter.class.getName())));
		idle(100);
		assertEquals(View.VISIBLE, card.findViewById(R.id.control_holder).getVisibility());
	}

	/** Job 10: play, share, and delete with its confirmation. */
	@Test
	public void playsSharesAndDeletes() throws Exception {
		db = new MediaDB(home);
		converted("old.mp4", 1, 1000);
		File file = new File(FileManager.HOME, "new.avi");
		converted("new.avi", 1, 1000);
		RecyclerView list = openList();

		// Row 0 is new.avi, the newest file.
		tap(row(list, 0, R.id.play));
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(file.getPath(), play.getStringExtra("url"));
		assertEquals("new.avi", play.getStringExtra("title"));

		tap(row(list, 0, R.id.share));
		// The share launch wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
		Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(row(list, 0, R.id.delete));
		assertEquals("Do you want to delete ''new.avi'' ?", text(ShadowDialog.getLatestDialog().findViewById(R.id.name)));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
		assertTrue(file.exists());
		tap(row(list, 0, R.id.delete));
		// Confirming deletes both the file and its database row.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
		assertFalse(file.exists());
		assertEquals(1, db.getAllMedia().size());
		assertEquals("''new.avi'' was successfully removed.", snackbar(home));
		assertEquals(1 + 1, list.getAdapter().getItemCount());
		// Lets the list rebind so that old.mp4 moves up to row 0.
		idle(100);
		assertEquals("old.mp4", text(row(list, 0, R.id.file_name)));
	}

	/** Job 10: a file that can't be deleted keeps its row and says so. */
	@Test
	public void reportsAFailedDelete() throws Exception {
		db = new MediaDB(home);
		converted("clip.avi", 1, 1000);
		RecyclerView list = openList();
		// Deleted after the list loaded, so the row still shows but deleting its file fails.
		new File(FileManager.HOME, "clip.avi").delete();
		tap(row(list, 0, R.id.delete));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
		assertEquals("Oopsy! Failed to delete ''clip.avi''", snackbar(home));
		// The database row stays because the file could not be deleted.
		assertEquals(1, db.getAllMedia().size());
	}
}
