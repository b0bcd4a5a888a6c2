/*
 * Stand-in for the ffmpeg4android library's ProgressCalculator, which no registry serves. It reads
 * the vk.log that LoadJNI writes: the percent done is the last "time=" against the input's
 * "Duration:", and 100 once ffmpeg has written its closing summary.
 */
package com.netcompss.ffmpeg4android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

	private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

	private final String logPath;
	private double duration = 0;

	public ProgressCalculator(String logPath) {
		this.logPath = logPath;
	}

	public int calcProgress() {
		String log;
		try {
			log = new String(Files.readAllBytes(Paths.get(logPath)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return 0;
		}
		if (log.contains("muxing overhead")) {
			return 100;
		}
		if (duration == 0) {
			Matcher d = DURATION.matcher(log);
			if (d.find()) {
				duration = seconds(d);
			}
		}
		double time = 0;
		Matcher t = TIME.matcher(log);
		while (t.find()) {
			time = seconds(t);
		}
		if (duration == 0 || time == 0) {
			return 0;
		}
		return (int) Math.min(99, time * 100 / duration);
	}

	/** Forgets the duration read, so the next conversion's log is read afresh. */
	public void initCalcParamsForNextInter() {
		duration = 0;
	}

	private static double seconds(Matcher m) {
		return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
	}
}
