/*
 * Concatenates every file in a folder whose name ends in "mp4" into one output file, first
 * shortening each clip's duration by a padding. Each clip gets its canonical path and is passed to
 * getInfo before the padding is subtracted. Shell output is printed with an "fc>" prefix, and a
 * non-zero exit is reported on standard error.
 */
package org.ffmpeg.android.test;

import java.io.File;
import java.util.ArrayList;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FFmpegController;
import org.ffmpeg.android.ShellUtils;

public class ConcatTest {

    public static void test(String testInput, String workPath, String testOutput, double padding) throws Exception
    {

    	File fileOut = new File(workPath);
        File ffmpegBinary = new File("");
        File tmpFolder = new File(testInput);

    	FFmpegController ffmpegController = new FFmpegController(null, fileOut);
    	new SoxController(null, ffmpegBinary, null);

		ArrayList<Clip> clips = new ArrayList<Clip>();
        // testInput must name a readable directory; File.list returns null otherwise, and the loop
        // cannot run over null.
        for (String f: tmpFolder.list())
        	if (f.endsWith("mp4"))
        	{
	        	Clip clip = new Clip();
	        	File fileVideo = new File(tmpFolder,f);
	        	clip.path = fileVideo.getCanonicalPath();
	        	ffmpegController.getInfo(clip);
                // A 10.0 second clip with padding 0.5 is passed on as 9.5.
                clip.duration = clip.duration - padding;
	        	clips.add(clip);
        	}

        Clip output = new Clip();
        output.path = new File(testOutput).getCanonicalPath();
		ffmpegController.concatAndTrimFilesMP4Stream(clips, output, false, false, new ShellUtils.ShellCallback () {

			@Override
			public void shellOut(String shellLine) {
				System.out.println("fc>" + shellLine);
			}

			@Override
			public void processComplete(int exitValue) {
				if (exitValue != 0)
					System.err.println("concat non-zero exit: " + exitValue);
			}

		});


    }



}
