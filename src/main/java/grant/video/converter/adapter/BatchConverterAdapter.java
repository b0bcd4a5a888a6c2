/*
 * Binds a list of media file paths to cards that show a 1-based number, the file name, a play/stop
 * button and a delete button. Playback and removal requests go to the owning
 * BatchConverterFragment. The playing row is tracked by the pair isPlayingAudio (a path) and
 * song_position; both come from the constructor and are updated by the play handler. Delete opens
 * a confirmation dialog, which calls removeSong with the row's bound position.
 */
package grant.video.converter.adapter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import grant.gp.player.R;
import grant.video.converter.fragment.BatchConverterFragment;

import java.util.ArrayList;

public class BatchConverterAdapter extends RecyclerView.Adapter<BatchConverterAdapter.ViewHolder> {
	
	ArrayList<String> songs;
	BatchConverterFragment fragment;
	/**
	 * The literal "audio_path" is the value used when no row is marked as playing; rows compare
	 * their path against this field, ignoring case.
	 */
	String isPlayingAudio = "audio_path";
	int song_position = -1;
	RecyclerView rv;
	Bitmap play_icon = null,stop_icon = null;
	Typeface tf;
	
	public BatchConverterAdapter(BatchConverterFragment fragment, ArrayList<String> songs, String isPlayingAudio, int song_position) {
		this.tf = Typeface.createFromAsset(fragment.getActivity().getAssets(),"fonts/font.ttf");
		this.songs = songs;
		this.fragment = fragment;
		this.isPlayingAudio = isPlayingAudio;
		this.song_position = song_position;
		
		play_icon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.play);
		stop_icon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.stop);
	}
	
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		rv = recyclerView;
	}
	
	
	@Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_batch_list, viewGroup, false);
		ViewHolder pvh = new ViewHolder(v);
		return pvh;
	}
	
	

	
	@Override public void onBindViewHolder(ViewHolder viewHolder, int i) {
		viewHolder.file_name.setTypeface(tf);
		viewHolder.count.setTypeface(tf);
		// The extra last row is kept invisible
		if(i<songs.size()) {
			viewHolder.cv.setVisibility(View.VISIBLE);
			final int POSITION = i;
			final String MEDIA_FILE_PATH = songs.get(i);
			// This takes the text after the last slash, so "/music/a.mp3" gives "a.mp3"; a path
			// with no slash gives lastIndexOf -1, and the whole string is kept.
			final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/") + 1, MEDIA_FILE_PATH.length());
			final ViewHolder viewHolder1 = viewHolder;
			
			viewHolder.file_name.setText(MEDIA_NAME);
			viewHolder.count.setText((i + 1) + ".");
			// Both path and index must match, so if the same path appears twice, only the clicked
			// row shows the stop icon.
			if (MEDIA_FILE_PATH.equalsIgnoreCase(isPlayingAudio) && song_position == POSITION) {
				viewHolder.play.setImageBitmap(stop_icon);
			} else {
				viewHolder.play.setImageBitmap(play_icon);
			}
			
			
			viewHolder.play.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// The button is hidden and the toggle runs 50 ms later; an invisible view
					// receives no clicks, so a second tap in that gap is not delivered.
					v.setVisibility(View.INVISIBLE);
					
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							v.setVisibility(View.VISIBLE);
							
							// This test uses the adapter fields as they are when the task fires:
							// the playing row stops and resets isPlayingAudio, and any other row
							// starts playing and becomes the tracked row.
							if (MEDIA_FILE_PATH.equalsIgnoreCase(isPlayingAudio) && song_position == POSITION) {
								fragment.stopAudio();
								viewHolder1.play.setImageBitmap(play_icon);
								isPlayingAudio = "audio_path";
								fragment.reloadItems();
							} else {
								fragment.playAudio(MEDIA_FILE_PATH, viewHolder1.play);
								viewHolder1.play.setImageBitmap(stop_icon);
								isPlayingAudio = MEDIA_FILE_PATH;
								fragment.reloadItems(MEDIA_FILE_PATH, POSITION);
							}
							
						}
					}, 50);
				}
			});
			
			
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					v.setVisibility(View.INVISIBLE);
					
					new Handler().postDelayed(new Runnable() {@Override public void run() {
						v.setVisibility(View.VISIBLE);
						// Playback stops before the confirmation opens, whether or not removal is
						// then confirmed.
						fragment.stopAudio();
						openDeleteDialog(MEDIA_FILE_PATH, POSITION);
					}}, 50);
				}
			});
		} else {viewHolder.cv.setVisibility(View.INVISIBLE);}
	}
	
	
	@Override
	public int getItemCount() {
		// Because of the extra row, an empty list still yields one hidden card.
		return songs.size()+1;
	}
	
	static public class ViewHolder extends RecyclerView.ViewHolder {
		CardView cv;
		TextView file_name = null,count = null;
		FloatingActionButton play = null,delete = null;
		
		
		ViewHolder(View itemView) {
			super(itemView);
			cv = (CardView)itemView.findViewById(R.id.cv);
			file_name = (TextView)itemView.findViewById(R.id.file_name);
			count = (TextView)itemView.findViewById(R.id.count);
			play = (FloatingActionButton)itemView.findViewById(R.id.play);
			delete = (FloatingActionButton)itemView.findViewById(R.id.delete);
		}
	}
	
	
	public void openDeleteDialog(final String MEDIA_FILE_PATH, final int position) {
		String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/") + 1, MEDIA_FILE_PATH.length());
		// Because the dialog is not cancelable, back presses and outside taps do not close it;
		// only the cancel and save buttons dismiss it.
		final Dialog d = new Dialog(fragment.getActivity());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		d.setContentView(R.layout.dialog_delete);
		d.setCancelable(false);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		// The window is stretched to full width with content height, and the copied attributes are
		// applied after show().
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		d.show();
		d.getWindow().setAttributes(lp);
		
		String info = "Do you wish to remove ''" + MEDIA_NAME + "'' from the list?";
		((TextView) d.findViewById(R.id.name)).setText(info);
		
		
		d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				
				new Handler().postDelayed(new Runnable() {@Override public void run() {
					v.setVisibility(View.VISIBLE);
					d.dismiss();
					
				}}, 100);
			}
		});
		
		
		
		d.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				
				new Handler().postDelayed(new Runnable() {@Override public void run() {
					v.setVisibility(View.VISIBLE);
					d.dismiss();
					// The dialog closes first, then the entry at the position captured at bind
					// time is removed, 100 ms after the tap.
					fragment.removeSong(position);
					
				}}, 100);
			}
		});
	}
	
	
}
