/*
 * Robolectric tests, with native graphics, for RecipeActivity's detail screen and the four-page
 * NewRecipeActivity editor, run against a session started by Live. openRecipe opens a recipe and
 * waits for a given text, onServer reads a recipe back from the server, started takes the next
 * started intent off an activity's shadow, and next presses the editor's button and idles. The
 * tests check what the detail shows and which screens its buttons start, the owner's publish, edit
 * and delete controls, that the editor saves what was entered with its photos and survives
 * recreation, and the static publish check.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.NewRecipeActivity;
import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.RecipeElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UsersElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** A recipe's detail, its owner's controls, and the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipeTest {

    @After
    public void tearDown() {
        Live.stop();
    }

    static RecipeActivity openRecipe(String id, String shows) {
        // Opens the recipe through the same intent ElementViewerFragment builds, then waits until
        // the fragment container shows the expected text.
        RecipeActivity a = Live.open(RecipeActivity.class, ElementViewerFragment.getIntent(id, "RECIPE"));
        assertTrue(Live.waitFor(() -> Live.texts(a.findViewById(R.id.container)).contains(shows)));
        return a;
    }

    /** The recipe as the server has it now (null: none). */
    static RecipeElement onServer(String id) {
        try {
            // Any error becomes an AssertionError, so callers and waitFor lambdas need no throws
            // clause.
            return API.getRecipe(id).dai();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    static Intent started(Activity a) {
        // Each call takes one intent off the queue, so two calls in a row return two different
        // starts.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void detailShowsTheRecipeAndLeadsOn() throws Exception {
        Live.start("mario@fuudly.it");
        // Recipe 10 is Laura Bianchi's, opened while Mario is logged in.
        RecipeActivity a = openRecipe("10", "Da provare a Natale");
        String shown = Live.texts(a.findViewById(R.id.container));
        // "burro" is among the hidden ingredients, so it must not show before "show all" is
        // pressed.
        assertTrue(shown, shown.contains("Bocconi di castagne") && shown.contains("Dolci") && shown.contains("Laura Bianchi")
                && shown.contains("Caramella le castagne con il miele") && shown.contains("2 tag") && !shown.contains("burro"));
        // The publish controls stay hidden because Mario does not own this recipe.
        assertEquals(View.GONE, a.findViewById(R.id.publishLayout).getVisibility());

        // more than five ingredients: four, then all six
        ViewGroup ingredients = (ViewGroup) a.findViewById(R.id.ingredientsContainer);
        assertEquals(4, ingredients.getChildCount());
        a.findViewById(R.id.showAllIngredients).performClick();
        assertTrue(Live.texts(ingredients).contains("burro") && ingredients.getChildCount() == 6);

        // Mario likes it and has it among his favourites: both are undone
        text(a, R.id.likesCounter).performClick();
        // Mario had liked it, so the click undoes his like and the counter drops to 1.
        assertTrue(Live.waitFor(() -> text(a, R.id.likesCounter).getText().toString().equals("1")));
        text(a, R.id.add_favourite).performClick();
        assertTrue(Live.waitFor(() -> text(a, R.id.add_favourite).getText().toString().equals("Aggiungi ai preferiti")));
        RecipeElement r = onServer("10");
        // The server confirms both undos: one like left, not liked by Mario, not a favourite.
        assertTrue(r.likes == 1 && !r.liked && !API.isFavourite(r));

        // tags -> search, author -> profile, comments, share, suggest
        text(a, R.id.tagCounter).performClick();
        // find reaches the ListView inside the tag dialog; position 1 picks the second tag,
        // "miele".
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
        Intent search = started(a);
        assertEquals("miele", search.getStringExtra("query"));
        assertEquals("hashtag", search.getStringExtra("kind"));
        text(a, R.id.author_text).performClick();
        // The author's name opens the profile of user 2.
        assertEquals("2", ((UsersElement) started(a).getSerializableExtra("user_element")).id);
        text(a, R.id.readAll).performClick();
        // "Read all" opens the comments for element 10.
        assertEquals("10", ((StreamElement) started(a).getSerializableExtra("element")).id);

        // popupMenu is a private field of ElementViewerFragment; reflection reads it from the
        // fragment in the container so its items can be run directly.
        Field f = ElementViewerFragment.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        PopupMenu share = (PopupMenu) f.get(a.getSupportFragmentManager().findFragmentById(R.id.container));
        text(a, R.id.shareCounter).performClick();
        // The Menu.FIRST item shares the recipe, and Menu.FIRST + 1 opens the suggest screen.
        share.getMenu().performIdentifierAction(Menu.FIRST, 0);
        assertEquals("10", ((StreamElement) started(a).getSerializableExtra("share_element")).id);
        share.getMenu().performIdentifierAction(Menu.FIRST + 1, 0);
        Intent suggest = started(a);
        assertTrue(suggest.getComponent().getClassName().endsWith("SuggestElementActivity"));

        // a recipe told on a site: its link instead of the steps
        RecipeActivity link = openRecipe("13", "Arancini al ragù");
        // Recipe 13 has a preparation link and no step cards; tapping the link starts an intent
        // with that URL as its data.
        assertEquals(0, ((ViewGroup) link.findViewById(R.id.preparation_card_container)).getChildCount());
        text(link, R.id.preparationUrl).performClick();
        assertEquals("https://recipes.example.org/arancini", started(link).getDataString());
    }

    /** Presses "next" on the editor and lets the new step settle. */
    static void next(NewRecipeActivity e) {
        e.findViewById(R.id.nextBtn).performClick();
        Live.idle();
    }

    @Test
    public void ownerPublishesEditsAndDeletes() throws Exception {
        Live.start("mario@fuudly.it");
        RecipeActivity a = openRecipe("14", "Bozza non pubblicata");
        // Mario owns draft 14, so its publish controls are shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.publishLayout).getVisibility());

        // incomplete: publishing opens the editor on what is missing
        a.findViewById(R.id.publishBtn).performClick();
        Intent fill = started(a);
        // An incomplete draft is not published: the editor opens with show_required set and the
        // draft in its extras.
        assertTrue(fill.getBooleanExtra("show_required", false));
        assertEquals("14", ((RecipeElement) fill.getSerializableExtra("recipeElement")).id);
        // The draft is still unpublished on the server.
        assertEquals(0, onServer("14").published ? 1 : 0);

        // editing keeps the category (Dolci) though the list arrives after the form is filled
        a.findViewById(R.id.editBtn).performClick();
        NewRecipeActivity e = Live.open(NewRecipeActivity.class, started(a));
        Spinner category = (Spinner) e.findViewById(R.id.category_spinner);
        // Waits because the category list arrives after the form is filled; the selection must
        // still land on "Dolci".
        assertTrue(Live.waitFor(() -> "Dolci".equals(category.getSelectedItem())));
        // Four presses pass the last of the four pages, which saves and finishes the editor.
        for (int i = 0; i < 4; i++)
            next(e);
        assertTrue(e.isFinishing());
        // The next button is enabled again only once the save has ended, so the server is read
        // after that.
        assertTrue(Live.waitFor(() -> e.findViewById(R.id.nextBtn).isEnabled()));
        assertEquals("5", onServer("14").category);

        a.findViewById(R.id.deleteBtn).performClick();
        // Confirming the delete dialog finishes the detail screen, and the server then has no
        // recipe 14.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Live.waitFor(a::isFinishing));
        assertNull(onServer("14"));
    }

    static void type(View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
    }

    /**
     * The tall screen gives each ListView room to lay out all rows used here, since getChildAt
     * only reaches laid-out rows.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void newRecipeInFourStepsOpensAsEnteredAndIsPublished() throws Exception {
        Live.start("mario@fuudly.it");
        // Puts a photo named "torta" on the device for every choosePhoto in this test.
        Live.deviceMedia("torta", false);
        // An empty intent opens the editor for a new recipe.
        NewRecipeActivity e = Live.open(NewRecipeActivity.class, new Intent());
        // 1: title, category, tags, cover
        type(e.getWindow().getDecorView(), R.id.title, "Torta al caffè");
        Spinner category = (Spinner) e.findViewById(R.id.category_spinner);
        // Waits for all five categories before choosing position 2, which the detail later shows
        // as "Secondi".
        assertTrue(Live.waitFor(() -> category.getCount() == 5));
        category.setSelection(2);
        type(e.getWindow().getDecorView(), R.id.hashtags, "caffe,dolci");
        e.findViewById(R.id.addCoverPhoto).performClick();
        Live.choosePhoto(e);
        next(e);
        // 2: description, price, difficulty, times, people
        View form = e.findViewById(R.id.fragment_container);
        type(form, R.id.description, "Soffice e profumata");
        ((ViewGroup) e.findViewById(R.id.price)).getChildAt(1).performClick();
        ((ViewGroup) e.findViewById(R.id.difficultyRadioGroup)).getChildAt(2).performClick();
        type(form, R.id.people_numbers, "6");
        type(form, R.id.preparation_time, "20");
        type(form, R.id.cooking_time, "35");
        next(e);
        // 3: the three ingredient rows offered
        ListView ingredients = (ListView) e.findViewById(R.id.listViewIngredients);
        String[] names = {"farina", "caffè", "zucchero"};
        for (int i = 0; i < 3; i++)
            type(ingredients.getChildAt(i), R.id.ingredient_name, names[i]);
        next(e);
        // 4: three steps, a photo on the first
        ListView steps = (ListView) e.findViewById(R.id.listViewSteps);
        for (int i = 0; i < 3; i++)
            e.findViewById(R.id.add_step).performClick();
        // Idling lays out the three added step rows before getChildAt reads them.
        Live.idle();
        for (int i = 0; i < 3; i++)
            type(steps.getChildAt(i), R.id.description, "Passo " + (i + 1));
        // Only the first step gets a photo, so the second must be saved without one.
        steps.getChildAt(0).findViewById(R.id.photo).performClick();
        Live.choosePhoto(e);
        next(e);

        // The last press saves and starts the new recipe's detail; its "element" extra holds the
        // new id.
        assertTrue(Live.waitFor(() -> shadowOf(e).peekNextStartedActivity() != null));
        Intent opened = started(e);
        assertTrue(Live.waitFor(() -> e.findViewById(R.id.nextBtn).isEnabled()));
        RecipeElement saved = onServer(opened.getStringExtra("element"));
        // Pictures are named by role and position: the cover as cover.jpg and the first step's as
        // step_0.jpg.
        assertTrue(saved.photo.endsWith("/cover.jpg") && saved.steps[0].photo_url.endsWith("/step_0.jpg") && saved.steps[1].photo_url == null);
        RecipeActivity r = Live.open(RecipeActivity.class, opened);
        // Waits for "Secondi", the category from position 2, before reading the rest of the shown
        // text.
        assertTrue(Live.waitFor(() -> Live.texts(r.findViewById(R.id.container)).contains("Secondi")));
        String shown = Live.texts(r.findViewById(R.id.container));
        for (String s : new String[]{"Torta al caffè", "2 tag", "Soffice e profumata", "20 min", "35 min", "6", "medio", "caffè", "Passo 3", "Bozza non pubblicata"})
            assertTrue(s + " in " + shown, shown.contains(s));

        // Publishing the complete recipe changes the draft notice and marks it published on the
        // server.
        r.findViewById(R.id.publishBtn).performClick();
        assertTrue(Live.waitFor(() -> text(r, R.id.info_bozza).getText().toString().equals("Ricetta pubblicata")));
        assertTrue(onServer(saved.id).published);
    }

    /** Removing a step in the editor removes its picture (pictures are named by position). */
    @Test
    @Config(qualifiers = "h2000dp")
    public void removingAStepRemovesItsPicture() throws Exception {
        Live.start("mario@fuudly.it");
        // Opens the editor on recipe 11 as read from the server; three presses reach the steps
        // page.
        NewRecipeActivity e = Live.open(NewRecipeActivity.class, new Intent()
                .setClassName("com.brirenex.fuudly", NewRecipeActivity.class.getName()).putExtra("recipeElement", onServer("11")));
        for (int i = 0; i < 3; i++)
            next(e);
        ListView steps = (ListView) e.findViewById(R.id.listViewSteps);
        // Deletes the second of recipe 11's two steps; the server must then have no photo at index
        // 1, and one step stays.
        steps.getChildAt(1).findViewById(R.id.delete).performClick();
        assertTrue(Live.waitFor(() -> onServer("11").steps[1].photo_url == null));
        assertEquals(1, steps.getAdapter().getCount() - steps.getFooterViewsCount());
    }

    /** A cover that can't be uploaded (here: the server is gone) is told. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void aFailedCoverUploadIsTold() throws Exception {
        Live.start("mario@fuudly.it");
        Live.deviceMedia("torta", false);
        // Opens the editor on recipe 11 and sets a new cover, the upload this test makes fail.
        NewRecipeActivity e = Live.open(NewRecipeActivity.class, new Intent()
                .setClassName("com.brirenex.fuudly", NewRecipeActivity.class.getName()).putExtra("recipeElement", onServer("11")));
        e.findViewById(R.id.addCoverPhoto).performClick();
        Live.choosePhoto(e);
        for (int i = 0; i < 3; i++)
            next(e);
        // Stopping the session before the last press makes the save fail; the editor then enables
        // its button again and shows the upload error toast.
        Live.stop();
        next(e);
        assertTrue(Live.waitFor(() -> e.findViewById(R.id.nextBtn).isEnabled()));
        assertEquals("Errore durante l'upload di una o più foto", ShadowToast.getTextOfLatestToast());
    }

    /** Turned (recreated) on a later step, the editor goes on to the step after it. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void aTurnedEditorGoesOnFromItsStep() throws Exception {
        Live.start("mario@fuudly.it");
        // Built through a controller so the editor can be recreated as on a rotation.
        ActivityController<NewRecipeActivity> c = Robolectric.buildActivity(NewRecipeActivity.class, new Intent()
                .setClassName("com.brirenex.fuudly", NewRecipeActivity.class.getName()).putExtra("recipeElement", onServer("11"))).setup();
        next(c.get());
        next(c.get());
        // Two presses reach the ingredients page.
        assertTrue(c.get().findViewById(R.id.listViewIngredients) != null);
        // Recreates the editor; after idling, one press must take it on to the steps page.
        NewRecipeActivity e = c.recreate().get();
        Live.idle();
        next(e);
        assertTrue(e.findViewById(R.id.listViewSteps) != null);
    }

    /** The publish check: everything filled, and steps or a link; "no difficulty" is 0 in the editor. */
    @Test
    public void publishCheckWantsAWholeRecipe() {
        RecipeElement r = new RecipeElement();
        r.name = "Torta";
        r.description = "Soffice";
        r.photo = "/data/recipes/1/cover.jpg";
        r.level = 2;
        r.ingredients = new RecipeElement.Ingredient[]{new RecipeElement.Ingredient(), new RecipeElement.Ingredient(), new RecipeElement.Ingredient()};
        r.steps = new RecipeElement.Step[0];
        // Every field is filled, but with no steps and no link the recipe fails the check; a link
        // alone makes it pass, and level 0 fails it again.
        assertFalse(RecipeActivity.PlaceholderFragment.checkRecipe(r));
        r.recipeUrl = "https://recipes.example.org/torta";
        assertTrue(RecipeActivity.PlaceholderFragment.checkRecipe(r));
        r.level = 0;
        assertFalse(RecipeActivity.PlaceholderFragment.checkRecipe(r));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }
}
