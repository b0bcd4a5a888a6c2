/*
 * Stand-in for the ffmpeg4android library's LoadJNI, which no registry serves. Instead of the
 * library's bundled native ffmpeg it runs the machine's ffmpeg (Debian's package) with the same
 * arguments and writes ffmpeg's output to the work folder's vk.log, as the library does.
 */
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class LoadJNI {

	public void run(String[] complexCommand, String workFolder, Context ctx) throws IOException, InterruptedException {
		Process ffmpeg = new ProcessBuilder(Arrays.asList(complexCommand))
				.redirectErrorStream(true)
				.redirectOutput(new File(workFolder + "vk.log"))
				.start();
		int exit = ffmpeg.waitFor();
		if (exit != 0) {
			throw new IOException("ffmpeg exited with " + exit + ", see " + workFolder + "vk.log");
		}
	}
}
