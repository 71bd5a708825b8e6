/*
 * Makes short test clips with the ffmpeg binary at /usr/bin/ffmpeg and runs MixTest.test and
 * ConcatTest.test on them. The outputs are checked with ffprobe for their streams and through
 * FFmpegController.getInfo for their duration. Each test writes only inside its own
 * TemporaryFolder.
 */
package org.ffmpeg.android.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FFmpegController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MixTest and ConcatTest on one-second clips made with Debian's ffmpeg. */
public class MixConcatTest {
    /**
     * Two lavfi sources: a 64x48 test picture at 10 frames per second, and a sine tone, each one
     * second long.
     */
    private static final String VIDEO = "testsrc=size=64x48:rate=10:duration=1", AUDIO = "sine=duration=1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String... cmd) throws Exception {
        // Stderr is merged into stdout, so one read drains the process. When the exit code is not
        // 0, the whole output becomes the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static File clip(File file, String... inputs) throws Exception {
        // With -v error the output holds only errors. Each input is a lavfi source, so passing
        // both VIDEO and AUDIO gives a clip with two streams.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-v", "error"));
        for (String input : inputs)
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", input));
        // No B-frames, so a cut without re-encoding falls on the asked time (within a frame).
        cmd.addAll(Arrays.asList("-pix_fmt", "yuv420p", "-bf", "0", file.getPath()));
        run(cmd.toArray(new String[0]));
        return file;
    }

    private static double duration(File file) throws Exception {
        Clip c = new Clip(file.getPath());
        // The duration comes from the code under test's getInfo, which fills the Clip in place;
        // the controller gets null and the file's folder.
        new FFmpegController(null, file.getParentFile()).getInfo(c);
        return c.duration;
    }

    @Test
    public void mixPutsTheAudioUnderTheVideo() throws Exception {
        File video = clip(tmp.newFile("v.mp4"), VIDEO);
        File audio = clip(tmp.newFile("a.m4a"), AUDIO);
        File out = new File(tmp.getRoot(), "mix.mp4");
        MixTest.test(tmp.newFolder("work").getPath(), video.getPath(), audio.getPath(), new Clip(out.getPath()));
        String streams = run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out.getPath());
        // With csv=p=0, ffprobe prints one codec type per line, so the mix must hold exactly one
        // video stream followed by one audio stream.
        assertEquals(Arrays.asList("video", "audio"), Arrays.asList(streams.trim().split("\\s+")));
        // The mixed clip keeps the one-second length of its inputs, within 0.2 s.
        assertEquals(1.0, duration(out), 0.2);
    }

    @Test
    public void concatJoinsEveryMp4CutByThePadding() throws Exception {
        File in = tmp.newFolder("in");
        clip(new File(in, "a.mp4"), VIDEO, AUDIO);
        clip(new File(in, "b.mp4"), VIDEO, AUDIO);
        clip(new File(in, "c.m4a"), AUDIO);
        File out = new File(tmp.getRoot(), "out.mp4");
        ConcatTest.test(in.getPath(), tmp.newFolder("work").getPath(), out.getPath(), 0.25);
        // Two clips of 1 s, each cut to 0.75 s; the m4a is left out.
        assertEquals(1.5, duration(out), 0.2);
        assertTrue(run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out.getPath()).contains("audio"));
    }
}
