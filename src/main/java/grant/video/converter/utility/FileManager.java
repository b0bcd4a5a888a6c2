/*
 * Static helpers for the app's storage. The public Movies folder serves as the home folder, and
 * there is a probe for a writable card under /mnt. Several existence and delete helpers call
 * createDefaultFolder before touching the given path.
 */
package grant.video.converter.utility;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileManager {
	
	/**
	 * Both constants are computed once, when the class loads, so a card mounted later is not seen.
	 */
	public static final String SD_CARD = getExternalSdCardPath();
	public static final String HOME = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
	
	/**
	 * Creates the home folder if it is missing before returning its path.
	 */
	public static String getHOME() {
		createDefaultFolder();
		return HOME;
	}
		
	public static void createDefaultFolder() {
		File home = new File(HOME);	
		if(!home.exists()) {
			home.mkdirs();
		}
	}
	
	public static boolean doesFileExist(String file_path) {
	
		createDefaultFolder();
	
		boolean saved = false;
		File file = new File(file_path);
		if(file.exists()) {
			saved = true;
		}		
		return saved;
	}
	
	public static boolean isSDCardAvailable() {

		boolean isAvailable = false;		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isAvailable = true;
		} 	
		return isAvailable;
	}
	
	/**
	 * Returns false when the file is absent or when delete fails.
	 */
	public static boolean deleteFile(String name) {
	
		createDefaultFolder();
	
		boolean deleted = false;
		File file = new File(name);
		if(file.exists()) {
			deleted = file.delete();
		}		
		return deleted;
	}
	
	public static boolean deleteFileOnExit(String name) {
	
		createDefaultFolder();
	
		boolean deleted = false;
		File file = new File(name);
		if(file.exists()) {
			// Returns true as soon as the file exists. The actual deletion waits until the VM
			// exits.
			file.deleteOnExit();
			deleted = true;
		}		
		return deleted;
	}

	public static String getExternalSdCardPath() {
		String path = null;

		File sdCardFile = null;
		List<String> sdCardPossibleSPath = Arrays.asList("external_sd", "ext_sd", "external", "extSdCard");

		// The loop never breaks, so the last writable candidate wins. If both "external_sd" and
		// "extSdCard" qualify, the result is "/mnt/extSdCard".
		for (String sdPath : sdCardPossibleSPath) {
			File file = new File("/mnt/", sdPath);

			if (file.isDirectory() && file.canWrite()) {
				path = file.getAbsolutePath();
			}
		}

		// Fall back to the primary external storage if no writable sd card was found
		if (path != null)
			sdCardFile = new File(path);
		else
			sdCardFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath());

		return sdCardFile.getAbsolutePath();
	}
	
}
