// Stand-in for the Android ffmpeg wrapper's org.ffmpeg.android.FFmpegController (not served):
// runs Debian's ffprobe and ffmpeg (/usr/bin) instead of a bundled binary. The joining and
// mixing commands pass their output lines and exit value to the callback and throw nothing when
// ffmpeg fails; getInfo throws when ffprobe fails.
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FFmpegController {
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final String FFPROBE = "/usr/bin/ffprobe";

    private final File workDir;

    /** workDir holds the files the commands need besides the clips. */
    public FFmpegController(Context context, File workDir) {
        this.workDir = workDir;
    }

    /** Fills clip.duration, in seconds, from the file's container. */
    public void getInfo(Clip clip) throws Exception {
        final StringBuilder out = new StringBuilder();
        int exit = run(Arrays.asList(FFPROBE, "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", clip.path), new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
                out.append(shellLine.trim());
            }

            @Override
            public void processComplete(int exitValue) {
            }
        });
        if (exit != 0)
            throw new IOException("ffprobe failed on " + clip.path + ": " + out);
        clip.duration = Double.parseDouble(out.toString());
    }

    /**
     * Joins the clips, each cut to its duration, into out without re-encoding. preConvert
     * re-encodes them instead (for clips whose codecs differ); no intermediate files are made, so
     * useCache has nothing to reuse.
     */
    public void concatAndTrimFilesMP4Stream(ArrayList<Clip> videos, Clip out, boolean preConvert, boolean useCache, ShellUtils.ShellCallback callback) throws Exception {
        workDir.mkdirs();
        File list = new File(workDir, "concat.txt");
        try (Writer w = new FileWriter(list)) {
            for (Clip clip : videos) {
                w.write("file '" + clip.path.replace("'", "'\\''") + "'\n");
                w.write(String.format(Locale.US, "outpoint %.3f\n", clip.duration));
            }
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(FFMPEG, "-y", "-f", "concat", "-safe", "0", "-i", list.getAbsolutePath()));
        if (!preConvert)
            cmd.addAll(Arrays.asList("-c", "copy"));
        cmd.add(out.path);
        callback.processComplete(run(cmd, callback));
    }

    /** Puts the video's picture and the audio clip's sound into out, as long as the shorter. */
    public void combineAudioAndVideo(Clip videoIn, Clip audioIn, Clip out, ShellUtils.ShellCallback callback) throws Exception {
        callback.processComplete(run(Arrays.asList(FFMPEG, "-y", "-i", videoIn.path, "-i", audioIn.path,
                "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", "-shortest", out.path), callback));
    }

    /** Runs the command, passing each line it prints (both streams) to callback.shellOut. */
    private static int run(List<String> cmd, ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null)
                callback.shellOut(line);
        }
        return process.waitFor();
    }
}
