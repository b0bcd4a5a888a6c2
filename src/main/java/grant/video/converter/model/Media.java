/*
 * A plain record for one media file: its ID, stored path, name, extension, bitrate and frequency
 * strings.
 */
package grant.video.converter.model;

public class Media {

	public int MEDIA_ID = 0;
	public String MEDIA_FILE_PATH = null;
	public String MEDIA_NAME = null;
	public String MEDIA_EXTENSION = null;
	public String MEDIA_BITRATE = null;
	public String MEDIA_FREQUENCY = null;

}
