/*
 * Shows one card per converted media file in a RecyclerView, plus one trailing blank card, with
 * play, share and delete buttons on each. When a card's media ID matches the head of the shared
 * ConversionsList queue, its buttons are hidden and a background thread polls the converter's log
 * for a percentage, posting each view change through uiHandler. Deleting goes through a
 * confirmation dialog, removes the file and then its MediaDB row, and asks the owning fragment to
 * reload. Durations come from MediaPlayer and are formatted as mm:ss or HH:mm:ss.
 */
package grant.video.converter.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netcompss.ffmpeg4android.ProgressCalculator;

import grant.gp.player.AudioPlayerActivity;
import grant.gp.player.R;
import grant.video.converter.cache.ConversionsList;
import grant.video.converter.cache.HomeActivityContext;
import grant.video.converter.db.MediaDB;
import grant.video.converter.fragment.ConversionsFragment;
import grant.video.converter.model.Conversion;
import grant.video.converter.model.Media;
import grant.video.converter.utility.FileManager;
import grant.video.converter.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder>{
	
	/**
	 * Set only when the adapter is attached to a RecyclerView; the delete flow uses it to scroll
	 * and to anchor its Snackbar, so deleting needs an attached adapter.
	 */
	RecyclerView rv;
	/**
	 * Font loaded from the app assets once per adapter and applied to the size and length labels
	 * on every bind.
	 */
	Typeface tf = null;
	ConversionsFragment fragment;
	MediaDB db = null;
    
    /**
     * Bound to the looper of the thread that builds the adapter; polling threads post view updates
     * here rather than touching views themselves.
     */
    Handler uiHandler = new Handler();

    
    /**
     * Holds the looked-up child views of one card so each bind reuses them instead of searching
     * the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
    	
    	CardView cv;
    	ImageView file_screenshot = null;
    	TextView file_name = null;
    	TextView file_path = null;
    	TextView file_size = null;
    	TextView file_length = null;
    	TextView conversion_status = null;
    	SeekBar conversion_indicator;
    	FloatingActionButton play = null;
    	FloatingActionButton delete = null;
    	FloatingActionButton share = null;
    	RelativeLayout control_holder = null;
        
        ViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            file_screenshot = (ImageView)itemView.findViewById(R.id.file_screenshot);
            file_name = (TextView)itemView.findViewById(R.id.file_name);
            file_size = (TextView)itemView.findViewById(R.id.file_size);
            file_length = (TextView)itemView.findViewById(R.id.file_length);
            file_path = (TextView)itemView.findViewById(R.id.file_path);
            conversion_status = (TextView)itemView.findViewById(R.id.conversion_status);
            play = (FloatingActionButton)itemView.findViewById(R.id.play);
            delete = (FloatingActionButton)itemView.findViewById(R.id.delete);
            share = (FloatingActionButton)itemView.findViewById(R.id.share);
            conversion_indicator = (SeekBar)itemView.findViewById(R.id.conversion_indicator);
            control_holder = (RelativeLayout)itemView.findViewById(R.id.control_holder);
        }
    }
	/**
	 * Backing rows; index i of the adapter maps to medias.get(i), and the extra index equal to
	 * medias.size() has no entry.
	 */
	List<Media> medias;
	
	/**
	 * Needs HomeActivityContext to already hold an activity, since both the font and the MediaDB
	 * are built from it here.
	 */
	public ConversionsAdapter(ConversionsFragment fragment, List<Media> medias){
		this.tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
		this.medias = medias;
		this.fragment = fragment;
		
		this.db = new MediaDB(HomeActivityContext.instance().activity);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		
		this.rv = recyclerView;
	}
	

	@Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_media_list_with_notification, viewGroup, false);
        ViewHolder pvh = new ViewHolder(v);
        return pvh;
    }

    /**
     * Resets per-card state first, since a recycled holder may still carry the previous row's
     * status tag and visibility.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
    	
    	viewHolder.file_size.setTypeface(tf);
    	viewHolder.file_length.setTypeface(tf);
    	// A maximum of 100 lets the percentage from the progress calculator go straight into
    	// setProgress.
    	viewHolder.conversion_indicator.setMax(100);
    	viewHolder.conversion_indicator.setOnTouchListener(null);
    	// The tag names the polling thread that may write into this card; none until one starts.
    	viewHolder.conversion_status.setTag(null);
    	
    	// Indices at or past medias.size() are the trailing slot added by getItemCount, which is
    	// bound as an invisible card.
    	if(i < medias.size()){
    		
    		final Media m = medias.get(i);
        	viewHolder.cv.setVisibility(View.VISIBLE);
        	final int POSITION = i;
        	final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
			// Takes the text after the last slash, e.g. "/sdcard/Music/a.mp3" gives "a.mp3"; with
			// no slash, lastIndexOf returns -1 and the whole path is kept.
			final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1);
        	final int MEDIA_ID = m.MEDIA_ID;
			
        	viewHolder.file_name.setText(MEDIA_NAME);
        	viewHolder.file_path.setText(MEDIA_FILE_PATH);
        	viewHolder.file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
        	viewHolder.file_length.setText(getVideoLength(MEDIA_FILE_PATH));
        	
        	viewHolder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					// The button vanishes for 50 ms as tap feedback and reappears before the
					// player activity is started with the path and file name as extras.
					v.setVisibility(View.INVISIBLE);
					
					new Handler().postDelayed(new Runnable(){
						public void run(){
							
							v.setVisibility(View.VISIBLE);
							
							Intent i = new Intent(HomeActivityContext.instance().activity, AudioPlayerActivity.class);
							i.putExtra("url", MEDIA_FILE_PATH);
							i.putExtra("title", MEDIA_NAME);
							HomeActivityContext.instance().activity.startActivity(i);
						}
					}, 50);
				}
			});
        	
        	viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					v.setVisibility(View.INVISIBLE);
					
					new Handler().postDelayed(new Runnable(){
						public void run(){
							
							v.setVisibility(View.VISIBLE);
							
							Intent share = new Intent(Intent.ACTION_SEND);
					        share.putExtra(Intent.EXTRA_SUBJECT, "Opus To Mp3 Converter");
					        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MEDIA_FILE_PATH)));
					        share.setType("audio/*");
					        HomeActivityContext.instance().activity.startActivity(Intent.createChooser(share, "Share with"));
						}
					}, 50);
				}
			});
        	
        	viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					
					v.setVisibility(View.INVISIBLE);
					
					new Handler().postDelayed(new Runnable(){
						public void run(){
							
							v.setVisibility(View.VISIBLE);
							
							// Passes the bound position so the dialog can scroll to the row above
							// after a successful delete.
							openDeleteDialog(m, POSITION);
						}
					}, 50);
				}
			});
        	
        	// Only the head of the queue counts as converting; queued items further back are shown
        	// with their normal controls.
        	boolean isConverting = false;
        	if(ConversionsList.instance().conversion.size() > 0){
        		final Conversion conversion = ConversionsList.instance().conversion.get(0);
        		if(MEDIA_ID == conversion.ID){
        			isConverting = true;
        		}
        	}
        	
        	// Everything is hidden first so either branch below starts from the same state
        	// regardless of what the recycled card showed before.
        	viewHolder.control_holder.setVisibility(View.GONE);
        	viewHolder.conversion_status.setVisibility(View.GONE);
        	viewHolder.conversion_indicator.setVisibility(View.GONE);
        	if(isConverting){
        		
        		viewHolder.control_holder.setVisibility(View.GONE);
            	viewHolder.conversion_status.setVisibility(View.VISIBLE);
            	viewHolder.conversion_indicator.setVisibility(View.INVISIBLE);
        		
        		updateConversionProgress(viewHolder.conversion_indicator, viewHolder.conversion_status, 
        				viewHolder.file_size, viewHolder.file_length, m, viewHolder.control_holder);
        		
        	}else{
        		viewHolder.control_holder.setVisibility(View.VISIBLE);
            	viewHolder.conversion_status.setVisibility(View.GONE);
            	viewHolder.conversion_indicator.setVisibility(View.GONE);
        	}
        	
        	// isShown is true only when the holder and all its ancestors are visible, so the
        	// progress views are forced off again whenever the controls are really on screen.
        	if(viewHolder.control_holder.isShown()){
        		viewHolder.conversion_status.setVisibility(View.GONE);
            	viewHolder.conversion_indicator.setVisibility(View.GONE);
        	}
        	
        	
    	}else{
    		// Kept INVISIBLE rather than GONE, so the trailing slot still takes a card's space
    		// below the last row.
    		viewHolder.cv.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Starts a polling thread for one card and marks the status view's tag with it; a later bind
     * that resets or replaces the tag makes the older thread and its pending posts do nothing.
     */
    public void updateConversionProgress(final SeekBar conversion_indicator, final TextView conversion_status, final TextView file_size, 
    		final TextView file_length, final Media m, final RelativeLayout control_holder){
    	
    	final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
    	// The log sits beside the output file, e.g. "/sdcard/Music/a.mp3" gives the folder
    	// "/sdcard/Music/" and the log "/sdcard/Music/vk.log".
    	final String SELECTED_STORAGE_FOLDER = MEDIA_FILE_PATH.substring(0, MEDIA_FILE_PATH.lastIndexOf("/")+1);
    	final String LOG_PATH = SELECTED_STORAGE_FOLDER + "vk.log";
    	
    	// Shows a loading text until the first non-zero percentage arrives; while calcProgress
    	// returns 0 during conversion nothing is posted and this text stays.
    	conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.loading) + " ...");
    	
       	// Polls the converter log every 500 ms on a background thread and posts each view change
       	// to uiHandler, since views may only be touched on the main thread. A new thread starts on
       	// every bind of a converting row; each stops on reaching 100, once the media has left the
       	// head of the queue, on an exception, or once the card is rebound (its tag is no longer it).
       	Thread threadTime = new Thread() {

			// One calculator per thread, reading the log at LOG_PATH on each calcProgress call.
			ProgressCalculator pc = new ProgressCalculator(LOG_PATH);

			@Override
			public void run() {
				final Thread self = this;
				boolean update_progress = true;
				while (update_progress && conversion_status.getTag() == self) {
					try {
						int n = pc.calcProgress();
						// Once the media has left the head of the queue (done or failed), the
						// controls are restored as at 100 and the thread stops.
						boolean converting = !ConversionsList.instance().conversion.isEmpty()
								&& ConversionsList.instance().conversion.get(0).ID == m.MEDIA_ID;
						// Progress from 1 to 99 is posted, refreshing the size and length labels
						// as the output file grows, e.g. n = 42 shows the status text followed by
						// " (42%)".
						if (converting && n != 0 && n < 100) {
							
							uiHandler.post(new Runnable() {
								public void run() {
									if (conversion_status.getTag() != self)
										return;
									
									// The queue is checked again on the main thread because it may
									// have changed between the post and this run; if the media is
									// gone the card falls back to its controls.
									boolean isConverting = false;
									if(ConversionsList.instance().conversion.size() > 0){
							    		final Conversion conversion = ConversionsList.instance().conversion.get(0);
							    		if(m.MEDIA_ID == conversion.ID){
							    			isConverting = true;
							    		}
							    	}
									
									if(isConverting){
										conversion_indicator.setProgress(n);
										
										conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.conversion_status) + 
												" (" + n + "%" + ")");
										
										file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
							        	file_length.setText(getVideoLength(MEDIA_FILE_PATH));
							        	
							        	conversion_status.setVisibility(View.VISIBLE);
							        	conversion_indicator.setVisibility(View.VISIBLE);
									}else{
										file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
							        	file_length.setText(getVideoLength(MEDIA_FILE_PATH));
							        	control_holder.setVisibility(View.VISIBLE);
							        	conversion_status.setVisibility(View.GONE);
							        	conversion_indicator.setVisibility(View.GONE);
									}
									
								}
							});
						}else if(n >= 100 || !converting){

							uiHandler.post(new Runnable() {
								public void run() {
									if (conversion_status.getTag() != self)
										return;
									
									file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
						        	file_length.setText(getVideoLength(MEDIA_FILE_PATH));
						        	control_holder.setVisibility(View.VISIBLE);
						        	conversion_status.setVisibility(View.GONE);
						        	conversion_indicator.setVisibility(View.GONE);
								}
							});
							
							// Resets the calculator's stored state before the thread exits.
							pc.initCalcParamsForNextInter();
							update_progress = false;
						}
						// Sleeps 500 ms between reads; an interrupt during the sleep lands in the
						// catch and ends the loop.
						sleep(500);
					} catch (Exception e) {
						// getMessage() can be null, which Log.e refuses, so it is turned into text.
						Log.e("threadmessage", String.valueOf(e.getMessage()));
						break;
					}
				}
			}
		};
		
		conversion_status.setTag(threadTime);
		threadTime.start();
    }

	@Override
	public int getItemCount() {
		// One more than the media count, so the last card is the invisible spacer bound by the
		// else branch.
		return medias.size() + 1;
	}
	
	/**
	 * Builds a title-less, non-cancelable confirmation dialog, so only its two buttons close it.
	 */
	public void openDeleteDialog(final Media m, final int position){
		final Dialog d = new Dialog(HomeActivityContext.instance().activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		d.setContentView(R.layout.dialog_delete);
		d.setCancelable(false);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    	lp.copyFrom(d.getWindow().getAttributes());
    	lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	
        d.show();
        // The full-width, wrap-content size is applied to the window after show, overwriting its
        // attributes with the copy taken above.
        d.getWindow().setAttributes(lp);
        
        final String MEDIA_FILE_PATH = Utility.getMediaFilePath(m);
		final String MEDIA_NAME = MEDIA_FILE_PATH.substring(MEDIA_FILE_PATH.lastIndexOf("/")+1);
        
        final String info = "Do you want to delete ''" + MEDIA_NAME + "'' ?";
        ((TextView)d.findViewById(R.id.name)).setText(info);
			
        ImageView cancel = (ImageView)d.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				v.setVisibility(View.INVISIBLE);
				
				new Handler().postDelayed(new Runnable(){
					public void run(){
						
						v.setVisibility(View.VISIBLE);
						
						 d.dismiss();
					}
				}, 100);	
			}
		});
		
		ImageView delete = (ImageView)d.findViewById(R.id.save);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				v.setVisibility(View.INVISIBLE);
				
				new Handler().postDelayed(new Runnable(){
					public void run(){
						
						v.setVisibility(View.VISIBLE);

						d.dismiss();
						
						// The file is removed first; the database row is dropped only when the
						// file deletion reports success, otherwise just a failure Snackbar is
						// shown.
						boolean deleted = FileManager.deleteFile(MEDIA_FILE_PATH);
						if(deleted){
							db.deleteMedia(m);
							
							// Scrolls to the row before the deleted one, then the fragment reload
							// rebuilds the list without the removed media.
							rv.getLayoutManager().scrollToPosition(position - 1);
        	        		
        	        		final String INFO = "''" + MEDIA_NAME + "'' was successfully removed.";
        	        		Snackbar snack = Snackbar.make(rv, INFO, Snackbar.LENGTH_LONG);
        	        		((TextView)snack.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER);
        	        		snack.show();
        	        		
        	        		fragment.reloadItems();
						}
						else{
							final String INFO = "Oopsy! " + "Failed to delete ''" + MEDIA_NAME + "''";
        	        		Snackbar snack = Snackbar.make(rv, INFO, Snackbar.LENGTH_LONG);
        	        		((TextView)snack.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER);
        	        		snack.show();
						}
					}
				}, 100);
			}
		});
	}
	
	/**
	 * Combines the two helpers below, e.g. a 125 second file gives "02:05".
	 */
	public String getVideoLength(String file_path){
		int VIDEO_LENGTH = getVideoDurationInSeconds(file_path);
		String display_time = geTimeDisplay(VIDEO_LENGTH);
		return display_time;
	}
	
	/**
	 * Creates and releases a MediaPlayer for each call, so every bind and every progress post
	 * opens the file again.
	 */
	public int getVideoDurationInSeconds(String file_path){
		MediaPlayer mp = MediaPlayer.create(HomeActivityContext.instance().activity, Uri.parse(file_path));
		if(mp == null)
			return 1000;
		int duration = mp.getDuration();
		mp.release();
		// Integer division drops the fraction, so 125,900 ms becomes 125 seconds.
		return duration/1000;
	}
	
	@SuppressLint("SimpleDateFormat")
	public String geTimeDisplay(int seconds) {
		// Seconds become milliseconds so the value can be formatted as a Date counted from the
		// epoch.
		long millis = seconds * 1000;
		SimpleDateFormat df;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Durations of an hour or more get an hour field, e.g. 3725 seconds is 3,725,000 ms and
		// formats as "01:02:05"; shorter ones use mm:ss only.
		if (millis >= 1000 * 60 * 60) { // at least one hour
			df = new SimpleDateFormat("HH:mm:ss");
		} else {
			df = new SimpleDateFormat("mm:ss");
		}
		// UTC keeps the device's zone offset out of the result, so an epoch-based Date of 125,000
		// ms formats as "02:05" and not shifted by local hours.
		df.setTimeZone(tz);
		String time = df.format(new Date(millis));
		return time;

	}
}
