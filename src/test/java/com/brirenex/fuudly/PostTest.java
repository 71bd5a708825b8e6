/*
 * Drives the posting screens end to end under Robolectric against the test backend that each test
 * starts and tearDown stops. The flows covered are a status with a photo, a mention and a place;
 * sharing a recipe or a feed post; refusing an empty post; suggesting a recipe to another user;
 * picking device media or a camera shot; and one element with its photo and map. Each screen that
 * another screen launches is read from the launcher's shadow, opened with that intent, and its
 * result code handed back through receiveResult, so the caller sees the chain as the system would
 * run it. A shadowed Geocoder answers place searches with one fixed address.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenex.cavagrande.ImageViewActivity;
import com.brirenex.fuudly.activitys.CaptureActivity;
import com.brirenex.fuudly.activitys.MapActivity;
import com.brirenex.fuudly.activitys.PhotoChooserActivity;
import com.brirenex.fuudly.activitys.PlacePickerActivity;
import com.brirenex.fuudly.activitys.SingleElementViewActivity;
import com.brirenex.fuudly.activitys.SuggestElementActivity;
import com.brirenex.fuudly.activitys.WriteStatusActivity;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.NotifyElement;
import com.brirenex.fuudly.objects.PhotoElement;
import com.brirenex.fuudly.objects.PostElement;
import com.brirenex.fuudly.widget.MentionEditText;
import com.brirenex.fuudly.widget.UserChooserText;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Posts (mention, photo, place, share), suggestions, picking media, one element, its photo and map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1500dp")
public class PostTest {

    /** The device's geocoder knows one place, the pastry shop in Via Etnea. */
    @Implements(Geocoder.class)
    public static class ShadowEtneaGeocoder {
        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent goes on to
         * search instead of skipping it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Answers at once, on the calling thread, through the listener. A name containing "Etnea",
         * such as "Via Etnea", gets the single address; any other name, such as "Roma", gets an
         * empty list.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            Address a = new Address(Locale.ITALY);
            a.setFeatureName("Pasticceria Etnea");
            a.setAddressLine(0, "Via Etnea 10, Catania");
            a.setLatitude(37.5079);
            a.setLongitude(15.083);
            listener.onGeocode(name.contains("Etnea") ? Collections.singletonList(a) : Collections.<Address>emptyList());
        }
    }

    /**
     * Runs after every test, passing or failing, so the backend that Live.start began does not
     * outlive its test.
     */
    @After
    public void tearDown() {
        Live.stop();
    }

    /** Types text as the keyboard does: the cursor stays at its end. */
    static void type(EditText field, String text) {
        // Sets all but the last character, so the text must be non-empty or substring(0, -1)
        // throws; for "Cannoli con @Pa" the field first holds "Cannoli con @P".
        field.setText(text.substring(0, text.length() - 1));
        // The cursor must sit at the end before appending, so watchers see the last character
        // inserted where a keyboard would put it.
        field.setSelection(field.length());
        // Appending one character, here "a", is what fires the mention or user suggestions the way
        // a keystroke does.
        field.append(text.substring(text.length() - 1));
    }

    @Test
    @Config(shadows = ShadowEtneaGeocoder.class)
    public void postWithAMentionAPhotoAndAPlaceShowsInTheFeed() throws Exception {
        Live.start("mario@fuudly.it");
        // Puts one photo (false marks it as not a video) among the device's media for the chooser
        // to offer.
        Live.deviceMedia("cannoli", false);
        // "publish media": the chooser opens at once
        Intent i = new Intent().setClassName("com.brirenex.fuudly", WriteStatusActivity.class.getName()).putExtra("photo_chooser", true);
        WriteStatusActivity w = Live.open(WriteStatusActivity.class, i);
        // With a photo chosen, the media preview must turn visible.
        Live.choosePhoto(w);
        assertEquals(View.VISIBLE, w.findViewById(R.id.mediaPreview).getVisibility());

        MentionEditText text = (MentionEditText) w.findViewById(R.id.statusText);
        type(text, "Cannoli con @Pa");
        // Choosing the suggestion replaces the partial "@Pa" with the user's full name, which is
        // the text the feed later shows.
        Live.choose(w, "Paolo Neri");

        w.findViewById(R.id.addPlace).performClick();
        Intent asked = shadowOf(w).getNextStartedActivity();
        // The picker is built here, not through Live.open, so the test keeps its controller and
        // can pause, stop and destroy it below.
        ActivityController<PlacePickerActivity> pick = Robolectric.buildActivity(PlacePickerActivity.class, asked).setup();
        PlacePickerActivity picker = pick.get();
        ((EditText) picker.findViewById(R.id.searchText)).setText("Via Etnea");
        // Searching and choosing the only result must finish the picker.
        Live.choose(picker, "Pasticceria Etnea, Via Etnea 10, Catania");
        assertTrue(picker.isFinishing());
        // closed, the picker searches no more
        pick.pause().stop().destroy();
        ((EditText) picker.findViewById(R.id.searchText)).setText("Roma");
        // The picker is already destroyed, so the search for "Roma" must never run: the shadow
        // geocoder would return no address for it and the list would drop from 1 to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, ((ListView) picker.findViewById(R.id.placeList)).getAdapter().getCount());
        // Only the result code is handed back, with null data, yet the writer is expected to show
        // the chosen place.
        shadowOf(w).receiveResult(asked, shadowOf(picker).getResultCode(), null);
        assertEquals("• Pasticceria Etnea", ((TextView) w.findViewById(R.id.placeText)).getText().toString());

        w.findViewById(R.id.publish).performClick();
        // Publishing finishes the writer; the newest item in the stream of user "1" is then the
        // post just made.
        assertTrue(Live.waitFor(w::isFinishing));
        MediaElement posted = (MediaElement) API.getUserStream("1", null).dai()[0];
        // The latitude must equal the shadow geocoder's 37.5079 exactly, which shows the chosen
        // place's coordinates reached the server unchanged.
        assertTrue(posted.photo.endsWith(".jpg") && posted.gps.lat == 37.5079);

        MainActivity main = Live.open(MainActivity.class, new Intent());
        ((ViewGroup) main.findViewById(R.id.viewPagerIndicator)).getChildAt(1).performClick();
        // Child 1 of the pager indicator is the second tab, which holds the feed.
        View feed = main.findViewById(R.id.viewPager);
        assertTrue(Live.waitFor(() -> Live.texts(feed).contains("Cannoli con @Paolo Neri")));
        assertTrue(Live.texts(feed).contains("• Pasticceria Etnea"));
        // The mention is stored as a placeholder carrying the user's id, not only as rendered
        // text.
        assertEquals("4", posted.placeholders[0].id);
    }

    @Test
    public void shareARecipeWithAWord() throws Exception {
        Live.start("mario@fuudly.it");
        Intent i = new Intent().setClassName("com.brirenex.fuudly", WriteStatusActivity.class.getName())
                .putExtra("share_element", API.getRecipe("10").dai());
        WriteStatusActivity w = Live.open(WriteStatusActivity.class, i);
        assertEquals("Bocconi di castagne", ((TextView) w.findViewById(R.id.sharedElement)).getText().toString());
        ((EditText) w.findViewById(R.id.statusText)).setText("Da provare!");
        w.findViewById(R.id.publish).performClick();
        assertTrue(Live.waitFor(w::isFinishing));
        PostElement post = (PostElement) API.getUserStream("1", null).dai()[0];
        assertEquals("Da provare!", post.post);
        // The post keeps a reference to the shared recipe by its id, "10".
        assertEquals("10", post.element.id);
    }

    @Test
    public void shareAPostFromTheFeedShowsItsText() throws Exception {
        Live.start("mario@fuudly.it");
        MainActivity main = Live.open(MainActivity.class, new Intent());
        ((ViewGroup) main.findViewById(R.id.viewPagerIndicator)).getChildAt(1).performClick();
        View feed = main.findViewById(R.id.viewPager);
        String text = "Ciao a tutti @Mario Rossi, vi aspetto a Treviso! #formaggi";
        // Waits until the feed has bound the card with this text; MainScreenTest.card returns null
        // until then.
        assertTrue(Live.waitFor(() -> MainScreenTest.card(feed, text) != null));
        MainScreenTest.card(feed, text).findViewById(R.id.share).performClick();
        // The share button opens the writer, which shows the shared post's full text in place of a
        // recipe title.
        WriteStatusActivity w = Live.next(main);
        assertEquals(text, ((TextView) w.findViewById(R.id.sharedElement)).getText().toString());
    }

    /** Nothing to say, show or share: no post is sent. */
    @Test
    public void anEmptyPostIsRefused() throws Exception {
        Live.start("mario@fuudly.it");
        WriteStatusActivity w = Live.open(WriteStatusActivity.class, new Intent());
        w.findViewById(R.id.publish).performClick();
        // Refusing shows an error on the status field rather than sending anything.
        assertNotNull(((EditText) w.findViewById(R.id.statusText)).getError());
        // The publish button stays enabled, so the user can fill in the post and try again.
        assertTrue(w.findViewById(R.id.publish).isEnabled());
    }

    @Test
    public void suggestARecipeToAFuudler() throws Exception {
        Live.start("mario@fuudly.it");
        SuggestElementActivity s = Live.open(SuggestElementActivity.class,
                new Intent().setClassName("com.brirenex.fuudly", SuggestElementActivity.class.getName()).putExtra("element", API.getRecipe("12").dai()));
        UserChooserText chooser = (UserChooserText) s.findViewById(R.id.userChooser);
        // The leading space is part of the typed text; "Lau" is enough for the chooser to offer
        // the user.
        type((EditText) chooser.findViewById(R.id.editText), " Lau");
        Live.choose(s, "Laura Bianchi");
        // Choosing adds exactly one user to the chooser's list and shows that user's name in the
        // field.
        assertEquals(1, chooser.getUsers().size());
        assertTrue(Live.texts(chooser).contains("Laura Bianchi"));
        s.findViewById(R.id.send).performClick();
        assertTrue(Live.waitFor(s::isFinishing));

        // Logging in as the recipient lets the test read that user's notifications.
        assertTrue(API.login("laura@fuudly.it", "fuudly").dai());
        NotifyElement n = API.getNotifications().dai()[0];
        // The newest notification names the suggested recipe; the title is the assertion message,
        // so a failure prints it.
        assertTrue(n.title, n.title.contains("Caponata"));
    }

    /** "Publish media" with the chooser showing photos and videos; the picked item is posted. */
    static WriteStatusActivity publishMedia() {
        // The "photo_chooser" extra makes the writer open the chooser as soon as it starts; the
        // caller takes the started intent from its shadow.
        Intent i = new Intent().setClassName("com.brirenex.fuudly", WriteStatusActivity.class.getName()).putExtra("photo_chooser", true);
        return Live.open(WriteStatusActivity.class, i);
    }

    /**
     * Publishes and returns the newest item in user "1"'s stream, taken to be the post just made;
     * the cast throws ClassCastException if that item is not a MediaElement.
     */
    static MediaElement publish(WriteStatusActivity w) throws Exception {
        w.findViewById(R.id.publish).performClick();
        assertTrue(Live.waitFor(w::isFinishing));
        return (MediaElement) API.getUserStream("1", null).dai()[0];
    }

    @Test
    public void deviceVideoOrANewPhotoFromTheCamera() throws Exception {
        Live.start("mario@fuudly.it");
        Live.deviceMedia("torta", false);
        Live.deviceMedia("ricetta", true);
        // Without this permission the chooser could not list the device's media, and the grid
        // would never reach two items.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the device's photos and videos; the video is picked
        WriteStatusActivity w = publishMedia();
        Intent asked = shadowOf(w).getNextStartedActivity();
        PhotoChooserActivity c = Live.open(PhotoChooserActivity.class, asked);
        GridView grid = (GridView) c.findViewById(R.id.gridView);
        // Waits until the adapter is set and holds both items, the photo and the video.
        assertTrue(Live.waitFor(() -> grid.getAdapter() != null && grid.getCount() == 2));
        // The grid's order is not assumed: if item 0 is not the video, the video is at position 1.
        int video = ((PhotoElement) grid.getItemAtPosition(0)).isVideo ? 0 : 1;
        // Only the video's cell shows the play icon; the photo's cell hides it entirely (GONE).
        assertEquals(View.VISIBLE, grid.getChildAt(video).findViewById(R.id.playIcon).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1 - video).findViewById(R.id.playIcon).getVisibility());
        // Clicking the video's position picks it; the chooser's result code is then handed back to
        // the writer.
        grid.performItemClick(null, video, 0);
        shadowOf(w).receiveResult(asked, shadowOf(c).getResultCode(), null);
        assertTrue(publish(w).isVideo);

        // a new photo: the camera app writes it where it is told
        w = publishMedia();
        asked = shadowOf(w).getNextStartedActivity();
        c = Live.open(PhotoChooserActivity.class, asked);
        c.findViewById(R.id.takeNow).performClick();
        Intent capture = shadowOf(c).getNextStartedActivity();
        // Tapping "take now" starts the capture screen, which offers a choice between taking a
        // photo and other options.
        CaptureActivity camera = Live.open(CaptureActivity.class, capture);
        Live.choose(camera, "Scatta una foto");
        // The capture screen asks the camera app for a photo through ACTION_IMAGE_CAPTURE, passing
        // in EXTRA_OUTPUT the Uri to write to.
        Intent shot = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        try (OutputStream out = camera.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Writes a 64×48 JPEG to that Uri, as a camera app would, so the file exists before
            // the result arrives.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // Results travel back innermost first, camera to capture screen, capture screen to
        // chooser, chooser to writer; each step needs the one before it to have set its result
        // code.
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(c).receiveResult(capture, shadowOf(camera).getResultCode(), null);
        shadowOf(w).receiveResult(asked, shadowOf(c).getResultCode(), null);
        assertEquals(View.VISIBLE, w.findViewById(R.id.mediaPreview).getVisibility());
        assertTrue(!publish(w).isVideo);
    }

    @Test
    public void oneElementItsPhotoAndItsPlace() throws Exception {
        Live.start("mario@fuudly.it");
        SingleElementViewActivity single = Live.open(SingleElementViewActivity.class,
                SingleElementViewActivity.getStartIntent(RuntimeEnvironment.getApplication(), "40", "1"));
        View list = single.findViewById(R.id.container);
        assertTrue(Live.waitFor(() -> Live.texts(list).contains("Spaventoso!")));
        assertTrue(Live.texts(list).contains("• Pasticceria Etnea"));

        list.findViewById(R.id.photo).performClick();
        Intent viewer = shadowOf(single).getNextStartedActivity();
        // The viewer receives the image URLs as a string array; the first ends in the element's
        // media path.
        assertTrue(viewer.getStringArrayExtra(ImageViewActivity.EXTRA_URLS)[0].endsWith("/data/media/40.png"));
        ImageViewActivity images = Live.open(ImageViewActivity.class, viewer);
        // The viewer's pager holds exactly one page, the element's single photo.
        assertEquals(1, RecipeTest.find(images.getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());

        Live.tap(list, "• Pasticceria Etnea");
        // Tapping the place line opens the map, titled with the place's feature name.
        MapActivity map = Live.next(single);
        assertEquals("Pasticceria Etnea", map.getTitle().toString());
        assertTrue(Live.waitFor(() -> {
            // Waits until a pin view appears in the map whose tag is a Marker titled with the same
            // place name.
            View pin = RecipeTest.find(map.findViewById(R.id.map), ImageView.class);
            return pin != null && "Pasticceria Etnea".equals(((Marker) pin.getTag()).getTitle());
        }));
    }
}
