/*
 * Converts the queued files one at a time in the background and reports each through a
 * notification whose ID is the conversion's ID. Work starts in onCreate, which takes the entry at
 * index 0 of the shared ConversionsList. A Converter task runs the ffmpeg command through
 * Utility.convertAudio, while a second thread polls the ffmpeg log and updates the progress bar.
 * When a conversion ends, whether it succeeds or fails, the head entry is removed and
 * nextConversion is posted to the main thread, which starts the new head. When the list is empty
 * the service stops itself.
 */
package grant.video.converter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import grant.gp.player.HomeActivity;
import grant.gp.player.R;
import grant.video.converter.cache.ConversionsList;
import grant.video.converter.model.Conversion;
import grant.video.converter.utility.FileManager;
import grant.video.converter.utility.Utility;

import java.io.File;
import java.io.IOException;

public class ConversionService extends Service {
	
	/**
	 * The handler is bound to the main looper because the service object is created on the main
	 * thread. Worker threads use it to post notification updates and the next conversion.
	 */
	Handler uiHandler = new Handler();
	
	/**
	 * Holds the progress-polling thread of the conversion now running. Each Converter overwrites
	 * it.
	 */
	Thread converter = null;

	// The next queued conversion is started on the main thread, where AsyncTask.execute() belongs.
	final Runnable nextConversion = new Runnable() {
		@Override
		public void run() {
			convertFiles();
		}
	};
	
	@Override
	public void onCreate() {		
		super.onCreate();
		// The queue starts only here, so further start requests while the service is alive do not
		// launch parallel conversions.
		convertFiles();		
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {	
		// Asks the system to recreate the service if it is killed. Recreation runs onCreate again,
		// which restarts from the list head.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {		
		// The service is started, never bound.
		return null;
	}

	@Override
	public void onRebind(Intent intent) {	
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		// Clears the notification of every entry still in the list. After stopSelf the list is
		// already empty, so this only matters when the system destroys the service while work is
		// pending.
		int ID = 0;
		int size = ConversionsList.instance().conversion.size();
		for (int i = 0; i < size; i++) {
			ID =  ConversionsList.instance().conversion.get(i).ID;
			cancelNotifications(this, ID);
		}
		
	}
	
	public static int getSize() {
		return ConversionsList.instance().conversion.size();
	}
	
	public static void cancelNotifications(Context context, int ID) {
		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(ID);
	}
	
	/**
	 * Posts an "In Queue" notification for the entry added last. It must be called after the entry
	 * is appended, and an empty list throws IndexOutOfBoundsException. The Converter later reuses
	 * the same ID, so its notification replaces this one.
	 */
	public static void setUpNotifications(Context context) {	
		
		Conversion conversion = ConversionsList.instance().conversion.get(getSize() - 1);
		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);		
		String FILE_PATH = conversion.CONVERTED_FILE_NAME;
		// Takes the text after the last slash: "/x/Movies/clip.mp4" gives "clip.mp4". With no
		// slash, lastIndexOf returns -1, so the whole path is used.
		String MEDIA_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1);

		mBuilder.setContentTitle(MEDIA_NAME).setContentText("In Queue. Waiting ...").setSmallIcon(R.drawable.ic_launcher);
		mNotifyManager.notify(conversion.ID, mBuilder.build());
		
	}
	
	public void convertFiles() {
		
		if(getSize() > 0) {
			convert(ConversionsList.instance().conversion.get(0));
		} else {
			stopSelf();
		}
	}
	
	public void convert(Conversion conversion) {
		Converter converter = new Converter(conversion);
		// A new task is made for each conversion, because an AsyncTask instance can execute only
		// once.
		converter.execute();
	}
	
	/**
	 * Blocks until the given thread finishes. An interruption during the wait is ignored and the
	 * method returns.
	 */
	private void closeThread(Thread thread) {
		if (thread != null) {
			if (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {}
			}
		}
	}
	
	public class Converter extends AsyncTask<String, Integer, String> {
	
		protected String doInBackground(String... files) {

			String FILE_PATH = conversion.CONVERTED_FILE_NAME;
			String MEDIA_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1);
			// Keeps the trailing slash: "/x/Movies/out.mp4" gives "/x/Movies/", so the log is
			// "/x/Movies/vk.log". Utility.convertAudio derives the same folder for vk.run, so the
			// log that ProgressCalculator reads lies in that folder.
			String SELECTED_STORAGE_FOLDER = FILE_PATH.substring(0, FILE_PATH.lastIndexOf("/") + 1);
			String LOG_PATH = SELECTED_STORAGE_FOLDER + "vk.log";

			File log_file = new File(LOG_PATH);
			// createDefaultFolder makes only the public Movies folder. If createNewFile fails, the
			// stack trace is printed and the conversion still goes ahead.
			if(!log_file.exists()) {
				FileManager.createDefaultFolder();
				try {
					log_file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			Intent myPlayer = new Intent(ConversionService.this, HomeActivity.class);
			myPlayer.putExtra("CONVERTER", "CONVERTER");
			myPlayer.putExtra("ID", conversion.ID);
			myPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			// The conversion ID is the request code, so each conversion gets its own PendingIntent
			// carrying its own ID extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(ConversionService.this, conversion.ID, myPlayer, PendingIntent.FLAG_ONE_SHOT);
			NotificationManager mNotifyManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ConversionService.this);
			mBuilder.setContentTitle(MEDIA_NAME).setContentText("Conversion in progress").setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false)
			.setTicker(MEDIA_NAME).setContentIntent(pendingIntent);

			mNotifyManager.notify(conversion.ID, mBuilder.build());
			final ProgressCalculator progressCalculator =  new ProgressCalculator(LOG_PATH);
			converter = new Thread(new Runnable() {

				@Override
				public void run() {

					// Polls the ffmpeg log and mirrors the progress into the notification
					boolean update_progress = true;

					try {
						while(update_progress) {
							int progress = progressCalculator.calcProgress();
							// A reading of 0 is treated as "no data yet" and skipped. A reading
							// from 1 to 99 is drawn on the main thread. A reading of 100 or more
							// resets the calculator and ends the loop.
							if (progress != 0 && progress < 100) {
								final int currentProgress = progress;
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										mBuilder.setProgress(100, currentProgress, false);
										mBuilder.setContentText("Conversion in progress  (" + currentProgress + "%)");
										mNotifyManager.notify(conversion.ID, mBuilder.build());
									}
								});
							} else if (progress >= 100) {
								progressCalculator.initCalcParamsForNextInter();
								update_progress = false;
							}

							try {
								// Polls every 4 seconds. An interrupt during the sleep ends the
								// loop, and the failure path relies on this to stop the poller.
								Thread.sleep(4000);
							} catch (InterruptedException e) {
								update_progress = false;
							}
						}
					} catch (Exception e1) {
						Log.e("threadmessage", String.valueOf(e1.getMessage()));
					}
				}						
			});

			converter.setPriority(Thread.MAX_PRIORITY);
			converter.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					e.printStackTrace();
				}
			});

			converter.start();
			
			vk = new LoadJNI();
			
			// Blocks this background thread until the ffmpeg run returns.
			boolean done = Utility.convertAudio(ConversionService.this, vk, conversion.SELECTED_FILE_PATH, conversion.CONVERTED_FILE_NAME);
			if(done) {
				// Waits for the poller, which exits only after it reads a progress of 100 or more.
				closeThread(converter);
				Utility.clearUpLogFiles(SELECTED_STORAGE_FOLDER);
				// The head is removed before nextConversion is posted, so convertFiles picks up
				// the following entry and does not repeat this one.
				ConversionsList.instance().conversion.remove(0);
				uiHandler.post(nextConversion);
				mBuilder.setContentIntent(pendingIntent);
				mBuilder.setAutoCancel(true);
				mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
				mBuilder.setContentText("Conversion complete!").setProgress(0, 0, false);
				mNotifyManager.notify(conversion.ID, mBuilder.build());
				progressCalculator.initCalcParamsForNextInter();
			} else {
				// The interrupt wakes the poller from its sleep, so the join that follows can
				// return.
				converter.interrupt();
				closeThread(converter);
				ConversionsList.instance().conversion.remove(0);
				uiHandler.post(nextConversion);
				mBuilder.setContentText("Conversion Failed!").setProgress(0, 0, false);
				mNotifyManager.notify(conversion.ID, mBuilder.build());
			}

			return("");
		}
		
		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
		}
		
		/**
		 * Each task creates its own LoadJNI instance inside doInBackground.
		 */
		LoadJNI vk = null;
		Conversion conversion = null;
		public Converter(Conversion conversion) {
			this.conversion = conversion;
		}

		@Override
		protected void onPreExecute() {}		
	}
}
