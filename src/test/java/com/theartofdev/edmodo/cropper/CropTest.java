/*
 * Draws a 300x200 PNG that is red, with a green band 200 pixels wide in its middle. The image goes
 * through CropImage's activity with a fixed 1:1 ratio, and the crop activity is created on the
 * intent that was started for a result. The saved result is then decoded and measured. Native
 * graphics mode makes the Canvas drawing and the PNG encoding and decoding do real pixel work.
 */
package com.theartofdev.edmodo.cropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The crop that PhotoChooserActivity asks for: 1:1 from the centre of a 300x200 image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    @Test
    public void cropKeepsTheCentreInTheAskedRatio() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        // Clipping to x 50 to 250 keeps the green fill to the centred 200x200 square and leaves
        // 50-pixel red strips on both sides.
        canvas.clipRect(50, 0, 250, 200);
        canvas.drawColor(Color.GREEN);
        File source = new File(host.getCacheDir(), "source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropImage.activity(Uri.fromFile(source)).setFixAspectRatio(true).setAspectRatio(1, 1)
                .setActivityMenuIconColor(0x545454).setGuidelines(CropImageView.Guidelines.ON).start(host);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode);
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).create().get();
        // Only create() is run on the crop activity, so the result code and intent must already be
        // set by then.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        Uri result = CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getUri();
        Bitmap cropped;
        try (FileInputStream in = new FileInputStream(result.getPath())) {
            cropped = BitmapFactory.decodeStream(in);
        }
        // The largest centred 1:1 square of 300x200 is 200x200, taken from x 50 to 250. Columns 2,
        // 100 and 197 on row 100 therefore all fall in the green band, and the green and red
        // limits leave room for small colour shifts near the edges.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        for (int x : new int[]{2, 100, 197}) {
            int pixel = cropped.getPixel(x, 100);
            assertTrue("green at " + x, Color.green(pixel) > 200 && Color.red(pixel) < 60);
        }
    }
}
