/*
 * Lazily created, process-wide holder of the conversion queue. The tests add entries to it, wait
 * for ConversionService to empty it, and clear it before each run.
 */
package grant.video.converter.cache;

import grant.video.converter.model.Conversion;

import java.util.ArrayList;

public class ConversionsList {

	private static ConversionsList instance = null;

	public ArrayList<Conversion> conversion = new ArrayList<Conversion>();

	public static synchronized ConversionsList instance() {
		if (instance == null) {
			instance = new ConversionsList();
		}
		return instance;
	}
}
