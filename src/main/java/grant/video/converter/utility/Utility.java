/*
 * Static helpers for the converter: path resolution, timestamps, file sizes, list reversal, saved
 * preferences, free space, and building and running ffmpeg commands. Each conversion option is
 * stored as an int preference that indexes one of the option arrays. convertAudio reads these
 * indexes, turns every choice other than "Auto" into an ffmpeg flag, adds codec options chosen by
 * the output extension, and runs the command through LoadJNI. On success the output is inserted
 * into MediaStore.
 */
package grant.video.converter.utility;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import grant.video.converter.model.Conversion;
import grant.video.converter.model.Media;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {
	
	/**
	 * These strings are preference keys. Each one stores an index into the option array of the
	 * same name below.
	 */
	static public String audio_bitrate = "audio_bitrate";
	static public String audio_sampling_rate = "audio_sampling_rate";
	static public String audio_number_channel = "audio_number_channel";
	static public String video_frame_rate = "video_frame_rate";
	static public String video_resolution = "video_resolution";
	
	/**
	 * Index 0 is "Auto", which adds no flag. It is also the default read back by convertAudio when
	 * nothing was saved.
	 */
	static String[] audio_bitrates = { "Auto", "320k", "256k", "192k", "160k", "128k", "96k", "64k", "32k", "16k", "12k", "8k", "6k" };
	static String[] audio_sampling_rates = { "Auto", "192000", "96000", "48000", "44100", "32000", "24000", "22050", "16000", "11025", "8000" };
	static String[] audio_number_channels = { "Auto", "1", "2" };
	static String[] video_frame_rates = { "Auto", "5", "7.5", "10", "14.985", "15", "19.98", "20", "20", "23.976", "24", "29.97", "30", "50", "59.94", "60" };
	/**
	 * Saved preferences hold positions, not values, so inserting or reordering entries changes
	 * what existing saved indexes select. Some values appear more than once.
	 */
	public static String[] video_resolutions = { 
		"Auto", "720x480", "720x576", "352x240", "352x240", "640x480", "768x576", "352x240", "352x240", "128x96", "176x144", "352x288", "704x576", "1408x1152",
		"160x120", "320x240", "640x480", "800x600", "1024x768", "1600x1200", "2048x1536", "1280x2048", "5120x4096", "852x480", "1366x768", "1600x1024", "1920x1200", "2560x1600", "3200x2048", "3840x2400", "7680x4500",
		"320x200", "640x350", "852x480", "1280x720", "1920x1080", "3840x2160" };
	
	/**
	 * Get path of MEDIA file
	 * @param media
	 */
	public static String getMediaFilePath(Media media) {	
		String FILE_PATH = null;		
		// A path that contains the card root is used as is. Any other path is treated as relative
		// to the home folder: "a.mp4" becomes HOME + "/a.mp4".
		if(media.MEDIA_FILE_PATH.contains(FileManager.SD_CARD)) {
			FILE_PATH = media.MEDIA_FILE_PATH;
		} else {
			FILE_PATH = FileManager.getHOME() + "/" + media.MEDIA_FILE_PATH;
		}			
		return FILE_PATH;
	}
	
	/**
	 * Get time stamp of current time
	 */
	public static long getTimeStampLong() {
		return Calendar.getInstance().getTime().getTime();
	}
	
	/**
	 * Get time stamp of current time
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTimeStamp() {	
		Calendar cal = Calendar.getInstance();
		// Uses a 12-hour clock with an AM/PM marker. Hyphens and underscores separate the fields,
		// so the result contains no slashes or colons.
		SimpleDateFormat sdf = new SimpleDateFormat("M-dd-yyyy___hh-mm-ss_a");
		return (sdf.format(cal.getTime()));
	}
	
	/**
	 * Get current date
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDate() {	
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("M-dd-yyyy");
		return (sdf.format(cal.getTime()));
	}
	
	/**
	 * Get current time
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime() {	
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");     
		return (sdf.format(cal.getTime()));
	}
	
	public static void clearUpLogFiles(String SELECTED_STORAGE_FOLDER) {	
		// Removes the license and vk.log files that sit in the output folder once a conversion
		// succeeds.
		String licenseFile = SELECTED_STORAGE_FOLDER + "ffmpeglicense.lic"; 
		String logFile = SELECTED_STORAGE_FOLDER + "vk.log";		
		FileManager.deleteFile(licenseFile);
		FileManager.deleteFile(logFile);
	}
	
	public static String getFileSize(String file_path) {
		String size;
		DecimalFormat formatter = new DecimalFormat();
		formatter.setMaximumFractionDigits(2);
		// Bytes are divided by 1024 to get KB, and values of 1024 KB or more are shown in MB with
		// up to two decimals. For example, 1,572,864 bytes is 1536 KB, which prints "1.5MB", and
		// 512,000 bytes prints "500KB". A missing file has length 0 and prints "0KB".
		double Filesize = (double) new File(file_path).length() / 1024;
		if (Filesize >= 1024) {
			size = formatter.format(Filesize / 1024) + "MB";
		} else {
			size = formatter.format(Filesize) + "KB";
		}
		return size;
	}
	
	/**
	 * Keeps, in the original order, only the entries whose resolved path exists on disk.
	 */
	public static ArrayList<Media> filterMedias(ArrayList<Media> medias) {		
		ArrayList<Media> new_medias = new ArrayList<Media>();			
		for(int i = 0; i < medias.size(); i++) {
			Media media = medias.get(i);
			String MEDIA_FILE_PATH = getMediaFilePath(media);
			File file = new File(MEDIA_FILE_PATH);
			if(file.exists()) {
				new_medias.add(medias.get(i));
			}
		}
		return new_medias;
	}
	
	public static ArrayList<Conversion> reverseConversions(ArrayList<Conversion> conversion_list) {				
		ArrayList<Conversion> new_conversion_list = new ArrayList<Conversion>();	
		// Copies from the last index down to 0, so [a, b, c] becomes [c, b, a]. An empty list
		// gives an empty list.
		int count = conversion_list.size() - 1;	
		for(int i = 0; i < conversion_list.size(); i++) {
			new_conversion_list.add(conversion_list.get(count));
			count--;
		}			
		return new_conversion_list;
	}
		

	public static ArrayList<Media> reverseMedia(ArrayList<Media> file_names) {				
		ArrayList<Media> new_file_names = new ArrayList<Media>();	
		int count = file_names.size() - 1;	
		for(int i = 0; i < file_names.size(); i++) {
			new_file_names.add(file_names.get(count));
			count--;
		}			
		// Unlike reverseConversions, this result is also filtered down to files that exist.
		return filterMedias(new_file_names);
	}
	
	public static long getExternalAvailableSpace() {
		
		long SIZE_MB = 1048576;	
		long availableSpace = -1L;
		
		try {

			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The cast to long comes before the multiplication, so a large block count times the
			// block size does not overflow int.
			availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The result is in whole megabytes, rounded down. If StatFs throws, -1 stays, and integer
		// division by 1048576 turns it into 0.
		return availableSpace / SIZE_MB;
	}
	
	/**
	 * Check if service is running
	 * @param serviceClass
	 * @param context
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {	    
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);	       
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by fully qualified class name against every service the ActivityManager
			// reports as running.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Save preference
	 * @param context
	 * @param preference
	 * @param value
	 */
	public static void savePrefrence(Context context, String preference, int value) {		
		// Every preference is stored in one private file named after the app's package.
		SharedPreferences saves = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saves.edit();
		editor.putInt(preference, value);
		editor.apply();
	}
	
	/**
	 * Get preference
	 * @param context
	 * @param preference
	 * @param def_value
	 */
	public static int getPrefrence(Context context, String preference, int def_value) {	
		SharedPreferences saves = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);		
		return saves.getInt(preference, def_value);
	}

	/**
	 * Returns true only when vk.run and the MediaStore insert both return without throwing. A
	 * saved index outside its array throws ArrayIndexOutOfBoundsException, which the outer catch
	 * handles, and the method returns false. vk.run works in the output file's folder, which is
	 * the same folder ConversionService reads the log from.
	 */
	public static boolean convertAudio(Context context, LoadJNI vk, String selected_audio_path, String output_audio_path) {

		boolean done = false;
		String SELECTED_STORAGE_FOLDER = output_audio_path.substring(0, output_audio_path.lastIndexOf("/") + 1);
		int audio_bitrate_index = getPrefrence(context, Utility.audio_bitrate, 0);
		int audio_sampling_rate_index = getPrefrence(context, Utility.audio_sampling_rate, 0);
		int audio_number_channel_index = getPrefrence(context, Utility.audio_number_channel, 0);
		int video_frame_rate_index = getPrefrence(context, Utility.video_frame_rate, 0);
		int video_resolution_index = getPrefrence(context, Utility.video_resolution, 0);
		
		try {
			
			String audio_source = Uri.encode(selected_audio_path);		
			String output = Uri.encode(output_audio_path);
			String command = "";

			// Each non-Auto choice becomes a flag followed by a trailing space. For example,
			// bitrate index 5 gives "-ab 128k ". The output path always comes last in params.
			String audio_bitrate = audio_bitrates[audio_bitrate_index].equalsIgnoreCase("Auto") ? "" : ("-ab " + audio_bitrates[audio_bitrate_index] + " ");
			String audio_sampling_rate = audio_sampling_rates[audio_sampling_rate_index].equalsIgnoreCase("Auto") ? "" : ("-ar " + audio_sampling_rates[audio_sampling_rate_index] + " ");
			String audio_number_channel = audio_number_channels[audio_number_channel_index].equalsIgnoreCase("Auto") ? "" : ("-ac " + audio_number_channels[audio_number_channel_index] + " ");			
			String video_frame_rate = video_frame_rates[video_frame_rate_index].equalsIgnoreCase("Auto") ? "" : ("-r " + video_frame_rates[video_frame_rate_index] + " ");
			String video_resolution = video_resolutions[video_resolution_index].equalsIgnoreCase("Auto") ? "" : ("-s " + video_resolutions[video_resolution_index] + " ");
			String params = audio_bitrate + audio_sampling_rate + audio_number_channel + video_frame_rate + video_resolution + output;
			
			// Each check stands alone, and an extension not listed here leaves command empty.
			// ".mpg" does not match ".mpeg" because endsWith compares the whole suffix. For
			// example, ".mp4" with bitrate index 5 and everything else Auto gives "ffmpeg -y -i
			// SRC -vcodec mpeg4 -strict experimental -ab 128k OUT".
			if(output_audio_path.endsWith(".3gp")){
				command = "ffmpeg -y -i " + audio_source + " " + params;
			}
			
			if(output_audio_path.endsWith(".flv")){
				command = "ffmpeg -y -i " + audio_source + " -strict experimental -vcodec flv1 " + params;
			}
			
			if(output_audio_path.endsWith(".avi")){
				command = "ffmpeg -y -i " + audio_source + " -vcodec mpeg4 -vtag XVID -acodec libmp3lame " + params;
			}
			
			if(output_audio_path.endsWith(".mov")){
				command = "ffmpeg -y -i " + audio_source + " -acodec copy -vcodec copy " + params;
			}
			
			if(output_audio_path.endsWith(".mkv")){
				command = "ffmpeg -y -i " + audio_source + " -vcodec ffv1 -acodec pcm_s16le " + params;
			}

			if(output_audio_path.endsWith(".mp4")){
				command = "ffmpeg -y -i " + audio_source + " -vcodec mpeg4 -strict experimental " + params;
			}

			if(output_audio_path.endsWith(".mpeg")){
				command = "ffmpeg -y -i " + audio_source + " " + params;
			}

			if(output_audio_path.endsWith(".mpg")){
				command = "ffmpeg -y -i " + audio_source + " " + params;
			}

			if(output_audio_path.endsWith(".swf")){
				command = "ffmpeg -y -i " + audio_source + " " + params;
			}

			if(output_audio_path.endsWith(".vob")){
				// This branch appends output directly, so the saved bitrate, rate, channel, frame
				// rate and resolution choices are left out.
				command = "ffmpeg -y -i " + audio_source + " -target pal-dvd " + output;
			}
			
			if(output_audio_path.endsWith(".webm")){
				command = "ffmpeg -y -i " + audio_source + " -vcodec libvpx -acodec libvorbis " + params;
			}
			
			if(output_audio_path.endsWith(".wmv")){
				command = "ffmpeg -y -i " + audio_source + " -b:v 2M -vcodec msmpeg4 -acodec wmav2 " + params;
			}

			try {
				vk.run(GeneralUtils.utilConvertToComplex(command), SELECTED_STORAGE_FOLDER, context);
				// The MediaStore insert is inside the same try, so an exception there also makes
				// the method return false.
				updateMediaDB(context, output_audio_path);
				done = true;
			}
			catch (Throwable e) {
				Log.e("ffmpeg", "vk run exeption.", e);
				done = false;
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return done;
		
	}
	
	/**
	 * Inserts the file as an audio entry with fixed placeholder fields. If the insert returns a
	 * Uri, it also broadcasts a scan request for the file. It returns the new row's Uri, or null
	 * when the insert yields none.
	 */
	public static Uri updateMediaDB(Context context, String fileName){
		ContentValues values = new ContentValues();
		File file = new File(fileName);
		long current = System.currentTimeMillis();
		long modDate = file.lastModified();
		Date date = new Date(current);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
		Locale.getDefault());
		// The title is the insertion time, not the file name.
		String title = formatter.format(date);
		values.put(MediaStore.Audio.Media.IS_MUSIC, "1");
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		// Milliseconds are divided by 1000 because the MediaStore date columns hold seconds.
		values.put(MediaStore.Audio.Media.DATE_ADDED,(int) (current / 1000));
		values.put(MediaStore.Audio.Media.DATE_MODIFIED,(int) (modDate / 1000));
		values.put(MediaStore.Audio.Media.DURATION, 1L);
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
		ContentResolver contentResolver = context.getContentResolver();
		Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri mAudioRecordUri = contentResolver.insert(base, values);
		if (mAudioRecordUri != null) {
			context.sendBroadcast(new Intent(
			Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		}
		return mAudioRecordUri;
	}
}
