/*
 * Robolectric tests for the static helpers in J, DateUtils, CopyUtils, BlurUtils and ImageUtils.
 * Each test calls them on inputs built in place and checks the results directly. Native graphics
 * mode is used so bitmap pixels, compression and blurring work on real pixel data.
 */
package com.brirenex.cavagrande.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

/** Helpers: the rules the parsers, dates, prices and images rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    @Test
    public void jsonReadersFallBackInsteadOfThrowing() throws Exception {
        // Each J reader falls back instead of throwing. A JSON null reads as "" and an absent key
        // gives the passed default. An absent int reads as 0. The strings "5" and "1" convert to 5
        // and true, and a numeric 0 is false. An absent array gives a zero-length array, not null.
        JSONObject o = new JSONObject("{\"name\":\"Laura\",\"gone\":null,\"n\":\"5\",\"on\":\"1\",\"off\":0,\"tags\":[\"pasta\",\"dolci\"]}");
        assertEquals("Laura", J.getString(o, "name"));
        assertEquals("", J.getString(o, "gone"));
        assertNull(J.getString(o, "id", null));
        assertEquals(5, J.getInt(o, "n"));
        assertEquals(0, J.getInt(o, "missing"));
        assertTrue(J.getBool(o, "on", false));
        assertFalse(J.getBool(o, "off", true));
        assertTrue(J.getBool(o, "missing", true));
        assertArrayEquals(new String[]{"pasta", "dolci"}, J.getStringArray(o, "tags"));
        assertEquals(0, J.getStringArray(o, "missing").length);
    }

    @Test
    public void serverDatesRoundTrip() {
        // Calendar months are zero-based, so February reads as MONTH 1.
        GregorianCalendar gc = DateUtils.getGC("2015-02-09 17:30:00");
        assertEquals(2015, gc.get(GregorianCalendar.YEAR));
        assertEquals(1, gc.get(GregorianCalendar.MONTH));
        assertEquals(17, gc.get(GregorianCalendar.HOUR_OF_DAY));
        assertEquals("17:30", DateUtils.getSimpleTime(gc, "HH:mm"));

        // getGC(1990, 11, 31) is December 31, which formats as "1990-12-31" and parses back to an
        // equal calendar.
        String date = DateUtils.getDate(DateUtils.getGC(1990, 11, 31));
        assertEquals("1990-12-31", date);
        assertTrue(DateUtils.validFormat(date));
        assertEquals(DateUtils.getGC(1990, 11, 31), DateUtils.getGC(date));
        // Only the yyyy-MM-dd form is accepted. An empty string parses to null, a null date gives
        // "" from timeAgo, and 2014 spans 365 days.
        assertFalse(DateUtils.validFormat("31/12/1990"));
        assertNull(DateUtils.getGC(""));
        assertEquals("", DateUtils.timeAgo(null));
        assertEquals(365, DateUtils.daysDiff(DateUtils.getGC(2014, 0, 1), DateUtils.getGC(2015, 0, 1)));
    }

    @Test
    public void copyHelpers() {
        // Formats with a comma as the decimal mark and two decimals.
        assertEquals("12,50", CopyUtils.getVal(Float.valueOf(12.5f)));
        assertEquals("Lun", CopyUtils.capitalizeFirst("lun"));
    }

    @Test
    public void blurMixesNeighboursAndKeepsTheSource() {
        // Black on the left and white from column 20 onwards.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        for (int y = 0; y < 40; y++)
            for (int x = 20; x < 40; x++)
                b.setPixel(x, y, Color.WHITE);
        // With radius 2, the pixel at the boundary mixes both halves, so its red lies between 60
        // and 200. Column 0, 20 px away, stays pure black, and the source pixel stays white.
        Bitmap blurred = BlurUtils.fastblur(b, 2);
        int edge = Color.red(blurred.getPixel(20, 20));
        assertTrue("edge " + edge, edge > 60 && edge < 200);
        assertEquals(Color.BLACK, blurred.getPixel(0, 20));
        assertEquals(Color.WHITE, b.getPixel(20, 20));
        // Radius 25 spreads light across the 20 px to column 0.
        Bitmap strong = BlurUtils.CreateBlurredImage(RuntimeEnvironment.getApplication(), b, 25);
        assertTrue(Color.red(strong.getPixel(0, 20)) > 0);
    }

    @Test
    public void exifOrientationTurnsTheImageUpright() throws Exception {
        // Saved as JPEG only to get a file that ExifInterface can read and rewrite.
        Bitmap wide = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        // With no orientation tag, exifCorrect returns the input bitmap.
        assertEquals(wide, ImageUtils.exifCorrect(wide, exif));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A 90° rotation swaps the sides, giving 20×60.
        Bitmap upright = ImageUtils.exifCorrect(wide, new ExifInterface(f.getAbsolutePath()));
        assertEquals(20, upright.getWidth());
        assertEquals(60, upright.getHeight());
    }
}
