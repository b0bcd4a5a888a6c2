/*
 * A variant of the converter page whose list holds many file paths. The picker callback adds
 * validated paths to songs, each row can preview or remove its file, and convertAll queues one
 * conversion per path through the inherited queueConversion and then startConversion. The songs
 * list is the state shared by the adapter, the picker callback and convertAll, and every change to
 * it is followed by reloadItems, which builds a fresh adapter. A single MediaPlayer at a time
 * serves the previews.
 */
package grant.video.converter.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nononsenseapps.filepicker.FilePickerActivity;

import grant.gp.player.R;
import grant.video.converter.adapter.BatchConverterAdapter;
import grant.video.converter.db.MediaDB;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The batch page: converts every listed file the way the converter page converts one.
 */
public class BatchConverterFragment extends ConverterFragment {

	ArrayList<String> songs = new ArrayList<String>();
	RecyclerView rv;
	MediaPlayer player = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_batch_converter, container, false);
		// Stored in the inherited field so the inherited helpers that read it work on this layout.
		this.view = view;
		db = new MediaDB(getActivity());

		rv = (RecyclerView) view.findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		// rv has to be assigned before this call, because reloadItems binds its adapter to it.
		reloadItems();

		view.findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), FilePickerActivity.class);
				i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
				i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
				i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
				i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
				startActivityForResult(i, ACTION_FILE_CODE);
			}
		});

		view.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				convertAll();
			}
		});

		listenToOutputs(view);
		return view;
	}

	/** Queues every listed file in the default folder, then starts them as the converter page does. */
	void convertAll() {
		if (songs.isEmpty()) {
			show(getString(R.string.select_file_prompt));
			return;
		}
		// All paths are checked before any is queued, so a single file ending in EXTENSION cancels
		// the whole batch rather than leaving part of it queued.
		for (String song : songs) {
			if (song.endsWith(EXTENSION)) {
				show(getString(R.string.select_output_prompt));
				return;
			}
		}
		for (String song : songs) {
			// For example, "/sdcard/a.mp4" gives the display name "a.mp4" and the base name "a".
			String display_name = song.substring(song.lastIndexOf("/") + 1);
			queueConversion(song, display_name, display_name.substring(0, display_name.lastIndexOf(".")));
		}
		startConversion();
	}

	/** The picker returns the chosen files as a ClipData of file:// Uris. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_FILE_CODE && resultCode == Activity.RESULT_OK) {
			String[] legit_codecs = getResources().getStringArray(R.array.inputs);
			ClipData paths = data.getClipData();
			for (int i = 0; i < paths.getItemCount(); i++) {
				String path = Uri.decode(paths.getItemAt(i).getUri().toString()).replace("file://", "");
				boolean is_legit = false;
				for (String codec : legit_codecs) {
					// The match is case-insensitive on the path and compares it against the
					// suffixes listed in R.array.inputs.
					is_legit |= path.toLowerCase(Locale.getDefault()).endsWith(codec);
				}
				if (is_legit) {
					songs.add(path);
				} else {
					// Shown once for each rejected file, while accepted files from the same pick
					// are still kept.
					show("Invalid audio format!!!");
				}
			}
			reloadItems();
		}
	}

	/** This page has no remove-ads button. */
	@Override
	public void validateAds() {
	}

	public void playAudio(String path, FloatingActionButton play) {
		// Releases any earlier preview first, so only one file plays at a time.
		stopAudio();
		player = MediaPlayer.create(getActivity(), Uri.parse(path));
		// create returns null when the file can't be played, and the preview is then skipped
		// without any message.
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// When the file ends, the player is released and the list rebuilt, which BatchTest
				// sees as the stop icon leaving the row after 3.5 s of a 3 s file.
				stopAudio();
				reloadItems();
			}
		});
		player.start();
	}

	public void stopAudio() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public void reloadItems() {
		// Rebinds with position -1, which is the form used after a preview ends.
		reloadItems("audio_path", -1);
	}

	public void reloadItems(String path, int position) {
		// A new adapter on each call rebinds every row from songs and drops the current scroll
		// position.
		rv.setAdapter(new BatchConverterAdapter(this, songs, path, position));
	}

	public void removeSong(int position) {
		// Later rows shift down one index, so positions held by old row views stay stale until the
		// rebuild below.
		songs.remove(position);
		reloadItems();
	}
}
