/*
 * Stand-in for the ffmpeg4android library's GeneralUtils, which no registry serves: only the
 * command splitting that Utility.convertAudio calls.
 */
package com.netcompss.ffmpeg4android;

import android.net.Uri;

public class GeneralUtils {

	/** Splits a command at spaces and Uri-decodes each part, so encoded paths keep their spaces. */
	public static String[] utilConvertToComplex(String command) {
		String[] parts = command.trim().split(" +");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = Uri.decode(parts[i]);
		}
		return parts;
	}
}
