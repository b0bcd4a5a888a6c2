/*
 * Drives the batch page end to end: picking files through the real picker, previewing rows with
 * the shadow media player, and removing a row through its confirmation dialog. The remaining rows
 * are then converted from inputs made by ffmpeg, and the output is checked with ffprobe. A second
 * test covers the refusals for an empty list and for unusable inputs. Because HomeActivity keeps
 * no field for this page, batch finds it among the fragment manager's fragments, and rows are read
 * from laid-out view holders.
 */
package grant.gp.player;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import grant.video.converter.cache.ConversionsList;
import grant.video.converter.fragment.BatchConverterFragment;
import grant.video.converter.utility.FileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BatchTest extends AppTest {

	View batch(int id) {
		// Returns null when the batch fragment has not been created yet.
		for (Fragment page : home.getSupportFragmentManager().getFragments())
			if (page instanceof BatchConverterFragment)
				return page.getView().findViewById(id);
		return null;
	}

	View row(int position, int id) {
		// The row has to be laid out, because a position with no view holder gives null and this
		// line then throws.
		return ((RecyclerView) batch(R.id.rv)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	/** Which of the rows show the stop icon. */
	String stops() {
		RecyclerView list = (RecyclerView) batch(R.id.rv);
		String stops = "";
		// The adapter reports one more item than there are files, as the counts asserted below
		// show, so the last item is skipped.
		for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) row(i, R.id.play)).getDrawable();
			// For example, "-S-" means only the second row shows the stop icon.
			stops += icon.getBitmap().sameAs(BitmapFactory.decodeResource(home.getResources(), R.drawable.stop)) ? "S" : "-";
		}
		return stops;
	}

	/** Job 11: add three, preview, remove one, convert the rest for real. */
	@Test
	public void convertsSeveralFiles() throws Exception {
		home.pager.setCurrentItem(1);
		for (String name : new String[] { "a.mp4", "b.mp4", "c.mp4" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video(name).getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		tap(batch(R.id.select));
		pick(home, "a.mp4", "b.mp4", "c.mp4");
		idle(100);
		assertEquals(3 + 1, ((RecyclerView) batch(R.id.rv)).getAdapter().getItemCount());
		// The count labels are 1-based, so the row at index 1 reads "2.".
		assertEquals("2.", text(row(1, R.id.count)));
		assertEquals("b.mp4", text(row(1, R.id.file_name)));

		assertEquals("---", stops());
		tap(row(1, R.id.play));
		assertEquals("-S-", stops());
		// Starting another row moves the stop icon to that row, and a second tap on the playing
		// row stops it.
		tap(row(2, R.id.play));
		assertEquals("--S", stops());
		tap(row(2, R.id.play));
		assertEquals("---", stops());
		tap(row(0, R.id.play));
		assertEquals("S--", stops());
		idle(3500);
		// By now the preview has ended and its completion has rebuilt the list.
		assertEquals("---", stops());

		tap(row(0, R.id.delete));
		// Cancelling the dialog leaves the list unchanged.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel));
		assertEquals("a.mp4", text(row(0, R.id.file_name)));
		tap(row(0, R.id.delete));
		assertEquals("Do you wish to remove ''a.mp4'' from the list?", text(ShadowDialog.getLatestDialog().findViewById(R.id.name)));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.save));
		idle(100);
		// After the removal the rows renumber, and b.mp4 becomes "1.".
		assertEquals("1.", text(row(0, R.id.count)));
		assertEquals("b.mp4", text(row(0, R.id.file_name)));

		((Spinner) batch(R.id.outputs)).setSelection(1);
		idle(100);
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(batch(R.id.create));
		// Both remaining files are queued before the service runs.
		assertEquals(2, ConversionsList.instance().conversion.size());
		idle(2000);
		// Page 2 is the conversions list, and after the wait the screen has switched to it.
		assertEquals(2, home.pager.getCurrentItem());
		convert();
		assertArrayEquals(new String[] { "b.avi", "c.avi" }, files(new File(FileManager.HOME)));
		assertTrue(probe(new File(FileManager.HOME, "c.avi")).contains("codec_name=mpeg4"));
		home.openConversions();
		idle(100);
		// Two converted files plus the extra item.
		assertEquals(2 + 1, ((RecyclerView) home.conversions.getView().findViewById(R.id.rv)).getAdapter().getItemCount());
	}

	/** Job 11: inputs that can't be taken, an empty list and the same format are refused. */
	@Test
	public void refusesWhatItCannotConvert() throws Exception {
		home.pager.setCurrentItem(1);
		tap(batch(R.id.create));
		// An empty list is the first thing refused.
		assertEquals(home.getString(R.string.select_file_prompt), message());
		new File(SDCARD, "notes.txt").createNewFile();
		// Empty files are enough here, because a pick checks only the names.
		new File(SDCARD, "clip.mp4").createNewFile();
		tap(batch(R.id.select));
		pick(home, "notes.txt", "clip.mp4");
		// notes.txt is rejected while clip.mp4 is kept, which gives one row plus the extra item.
		assertEquals("Invalid audio format!!!", message());
		assertEquals(1 + 1, ((RecyclerView) batch(R.id.rv)).getAdapter().getItemCount());
		tap(batch(R.id.create));
		// clip.mp4 ends with the page's EXTENSION, so convertAll refuses the batch and queues
		// nothing.
		assertEquals(home.getString(R.string.select_output_prompt), message());
		assertTrue(ConversionsList.instance().conversion.isEmpty());
	}
}
