// Stand-in for the Android ffmpeg wrapper's org.ffmpeg.android.Clip (not served): a media file
// and its duration in seconds.
package org.ffmpeg.android;

public class Clip {
    public String path;
    public double duration;

    public Clip() {
    }

    public Clip(String path) {
        this.path = path;
    }
}
