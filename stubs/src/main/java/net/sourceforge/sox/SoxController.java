// Stand-in for the Android SoX wrapper's net.sourceforge.sox.SoxController (not served); its
// callers only make one and use nothing of it.
package net.sourceforge.sox;

import android.content.Context;

import org.ffmpeg.android.ShellUtils;

import java.io.File;

public class SoxController {
    public SoxController(Context context, File binaryDir, ShellUtils.ShellCallback callback) {
    }
}
