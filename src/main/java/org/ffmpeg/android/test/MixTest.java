/*
 * Muxes the audio file and the video file into the caller's output clip through FFmpegController,
 * with workPath given as the controller's file argument. Shell lines are discarded, and only a
 * non-zero exit is reported, on standard error.
 */
package org.ffmpeg.android.test;

import java.io.File;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FFmpegController;
import org.ffmpeg.android.ShellUtils;

public class MixTest {

    public static void test(String workPath, String videoPath, String audioPath, Clip output) throws Exception
    {

        File fileOut = new File(workPath);
        File ffmpegBinary = new File("");

    	FFmpegController ffmpegController = new FFmpegController(null, fileOut);

		Clip videoInput = new Clip(videoPath);
		Clip audioInput = new Clip(audioPath);

		ffmpegController.combineAudioAndVideo(videoInput, audioInput, output, new ShellUtils.ShellCallback () {

			@Override
			public void shellOut(String shellLine) {
			}

			@Override
			public void processComplete(int exitValue) {
				if (exitValue != 0)
					System.err.println("concat non-zero exit: " + exitValue);
			}

		});


    }



}
