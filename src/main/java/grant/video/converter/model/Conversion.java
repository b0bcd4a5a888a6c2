/*
 * Holds the state of one queued conversion: its ID, source path and name, output path, progress
 * and status.
 */
package grant.video.converter.model;

public class Conversion {

	public int ID = 0;
	public boolean IS_CONVERTED = false;
	public String SELECTED_FILE_PATH = null;
	public String SELECTED_FILE_NAME = null;
	public String CONVERTED_FILE_NAME = null;
	public int PROGRESS = 0;
	public int STATUS = 0;

}
