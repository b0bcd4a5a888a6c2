/*
 * Shows five spinners for audio bitrate, sampling rate, channel count, video frame rate and video
 * resolution, each preselected from a stored integer. It writes the spinners' selected positions
 * back when the save action is chosen. The same five Utility keys are read in onCreate and written
 * in onOptionsItemSelected, so what is stored for each setting is a spinner index rather than a
 * rate itself. A new setting therefore needs its spinner, key, read and write in both places.
 */
package grant.gp.player;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;

import grant.video.converter.utility.Utility;

public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Enabling home-as-up makes the toolbar deliver android.R.id.home, which
		// onOptionsItemSelected handles by finishing the screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Settings");
		
		
		// Each value falls back to 0, so on first launch every spinner starts at its first entry;
		// the stored value is passed straight to setSelection as a position.
		int audio_bitrate = Utility.getPrefrence(SettingsActivity.this,Utility.audio_bitrate, 0);
		int audio_sampling_rate = Utility.getPrefrence(SettingsActivity.this,Utility.audio_sampling_rate, 0);
		int audio_number_channel = Utility.getPrefrence(SettingsActivity.this,Utility.audio_number_channel, 0);
		int video_frame_rate = Utility.getPrefrence(SettingsActivity.this,Utility.video_frame_rate, 0);
		int video_resolution = Utility.getPrefrence(SettingsActivity.this,Utility.video_resolution, 0);
		((Spinner)findViewById(R.id.bitrate)).setSelection(audio_bitrate);
		((Spinner)findViewById(R.id.frequency)).setSelection(audio_sampling_rate);
		((Spinner)findViewById(R.id.channel)).setSelection(audio_number_channel);
		((Spinner)findViewById(R.id.video_frame_rate)).setSelection(video_frame_rate);
		((Spinner)findViewById(R.id.video_resolution)).setSelection(video_resolution);
		
		
		String info = "Do not mess with the settings, except you know what you are doing.<br/><br/><b>Default Setting:</b><br/>"
				+ "# Video Frame Rate - Auto<br/>"
				+ "# Video Resolution - Auto<br/>"
				+ "# Audio Bitrate - Auto<br/>"
				+ "# Audio Sampling Rate - Auto<br/>"
				+ "# Channels - Auto";
		// This runs on every call of onCreate, as nothing records that the dialog was already
		// shown.
		show(info);
	}
	
	
	/**
	 * Html.fromHtml renders the <br/> and <b> tags in the message, and the single button only
	 * dismisses the dialog.
	 */
	protected void show(String message) {
		new AlertDialog.Builder(this).setMessage(Html.fromHtml(message)).setNegativeButton("Okay", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						}).create().show();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_save) {
			// getSelectedItemPosition returns the same kind of index that onCreate restores, so
			// values are stored in the form they are read back.
			int audio_bitrate = ((Spinner)findViewById(R.id.bitrate)).getSelectedItemPosition();
			int audio_sampling_rate = ((Spinner)findViewById(R.id.frequency)).getSelectedItemPosition();
			int audio_number_channel = ((Spinner)findViewById(R.id.channel)).getSelectedItemPosition();
			int video_frame_rate = ((Spinner)findViewById(R.id.video_frame_rate)).getSelectedItemPosition();
			int video_resolution = ((Spinner)findViewById(R.id.video_resolution)).getSelectedItemPosition();
			
			Utility.savePrefrence(SettingsActivity.this,Utility.audio_bitrate, audio_bitrate);
			Utility.savePrefrence(SettingsActivity.this,Utility.audio_sampling_rate, audio_sampling_rate);
			Utility.savePrefrence(SettingsActivity.this,Utility.audio_number_channel, audio_number_channel);
			Utility.savePrefrence(SettingsActivity.this,Utility.video_frame_rate, video_frame_rate);
			Utility.savePrefrence(SettingsActivity.this,Utility.video_resolution, video_resolution);
			
			// The bitrate spinner is only the anchor view the snackbar attaches to; its text is
			// centered before show().
			Snackbar snack = Snackbar.make(findViewById(R.id.bitrate), "Settings was successfully updated.", Snackbar.LENGTH_LONG);
			((TextView)snack.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER);
			snack.show();
			return true;
		}
		
		// Items other than home and save fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
