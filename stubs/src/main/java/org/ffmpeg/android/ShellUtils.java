// Stand-in for the Android ffmpeg wrapper's org.ffmpeg.android.ShellUtils (not served): the
// callback that hears a command's output lines and its exit value.
package org.ffmpeg.android;

public class ShellUtils {

    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
