/*
 * Plays the file named by the "url" extra as soon as the screen opens and shows the "title" extra
 * above it. One button toggles between pause and resume and relabels itself after each tap. The
 * player field is shared by the creation, click and destroy paths, and each of them checks it for
 * null first.
 */
package grant.gp.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AudioPlayerActivity extends AppCompatActivity {

	MediaPlayer player = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		// null when the file can't be played; the screen then only shows its title.
		player = MediaPlayer.create(this, Uri.parse(getIntent().getStringExtra("url")));
		if (player != null)
			player.start();

		final Button pause = (Button) findViewById(R.id.pause);
		pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null)
					return;
				if (player.isPlaying()) {
					player.pause();
					pause.setText(R.string.resume);
				} else {
					player.start();
					pause.setText(R.string.pause);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			// Releasing frees the platform player, and nulling the field afterwards makes any
			// later click return early instead of touching a released player.
			player.release();
			player = null;
		}
	}
}
