/*
 * Exercises a recipe's comments screen against the Live backend. open starts the screen from a
 * RecipeElement fetched from the API and waits for a known comment; row finds a comment's row in
 * the view tree by its text; onServer reads the recipe's comments back through the API, so each
 * action on screen is checked on the server too. The tests post a comment with an @-mention chosen
 * from suggestions, edit it, like another user's comment and delete it. They also follow a
 * deletion back to the recipe page and keep unsent text when the server is gone.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.CommentsActivity;
import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.objects.CommentElement;
import com.brirenex.fuudly.objects.RecipeElement;
import com.brirenex.fuudly.widget.MentionEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The comments of a recipe: list, post with a mention, edit and delete one's own, like one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1500dp")
public class CommentsTest {

    @After
    public void tearDown() {
        // Also stopped early by aFailedCommentStaysToRetry, which then needs the server gone.
        Live.stop();
    }

    /** The comments screen as the recipe's "comments" opens it. */
    static CommentsActivity open(RecipeElement recipe) {
        Intent i = new Intent();
        // The recipe travels as the element extra, and the component is set by package and class
        // name.
        i.putExtra("element", recipe);
        CommentsActivity a = Live.open(CommentsActivity.class, i.setClassName("com.brirenex.fuudly", CommentsActivity.class.getName()));
        // The screen counts as ready once recipe 10's comment starting with Da provare a Natale is
        // listed.
        assertTrue(Live.waitFor(() -> Live.texts(a.findViewById(R.id.list_1)).contains("Da provare a Natale")));
        return a;
    }

    /** The row (comment_item) whose comment starts with this text, or null. */
    static View row(View v, String text) {
        // A match is a comment TextView whose text starts with the given prefix. The search then
        // climbs the parents to the first view whose subtree holds a menuBtn, so it returns the
        // whole row and not just the text.
        if (v instanceof TextView && v.getId() == R.id.comment && ((TextView) v).getText().toString().startsWith(text)) {
            while (v.findViewById(R.id.menuBtn) == null)
                v = (View) v.getParent();
            return v;
        }
        // Otherwise each child of a ViewGroup is searched in order and the first hit wins; a plain
        // view that doesn't match gives null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = row(((ViewGroup) v).getChildAt(i), text);
            if (r != null)
                return r;
        }
        return null;
    }

    static CommentElement[] onServer() throws Exception {
        // The tests rely on the server's order: a newly posted comment comes first, and Paolo's
        // comes after it.
        return API.getComments(API.getRecipe("10").dai()).dai();
    }

    @Test
    public void commentWithAMentionThenEditDeleteAndLike() throws Exception {
        Live.start("mario@fuudly.it");
        CommentsActivity a = open(API.getRecipe("10").dai());
        assertTrue(Live.texts(a.findViewById(R.id.list_1)).contains("Buonissimi! @Laura Bianchi"));

        MentionEditText text = RecipeTest.find(a.getWindow().getDecorView(), MentionEditText.class);
        // Typing @L and then appending a, with the cursor at the end, makes the field look up
        // mentions; choosing Laura Bianchi replaces @La with the full name and a trailing space.
        text.setText("Ottimi, grazie @L");
        text.setSelection(text.length());
        text.append("a");
        Live.choose(a, "Laura Bianchi");
        assertEquals("Ottimi, grazie @Laura Bianchi ", text.getText().toString());
        a.findViewById(R.id.sendComment).performClick();
        assertTrue(Live.waitFor(() -> row(a.findViewById(R.id.list_1), "Ottimi, grazie @Laura Bianchi") != null));
        // A sent comment clears the field.
        assertEquals("", text.getText().toString());
        CommentElement mine = onServer()[0];
        // The mention is stored as a placeholder carrying the mentioned user's id, 2, alongside
        // the text.
        assertEquals("2", mine.placeholders[0].id);

        // edit it
        row(a.findViewById(R.id.list_1), "Ottimi, grazie @Laura Bianchi").findViewById(R.id.menuBtn).performClick();
        Live.choose(a, "Modifica");
        // The edit dialog is the latest dialog shown.
        EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        edit.setText("Ottimi davvero");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(Live.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Ottimi davvero", onServer()[0].comment);

        // like Paolo's comment; nobody else's comment has the menu
        View paolo = row(a.findViewById(R.id.list_1), "Da provare a Natale #castagne");
        // Only the signed-in user's own comments show the menu.
        assertEquals(View.GONE, paolo.findViewById(R.id.menuBtn).getVisibility());
        paolo.findViewById(R.id.i_eat_it).performClick();
        // The like button is clickable again once its request is over, and only then is the server
        // checked.
        assertTrue(Live.waitFor(() -> paolo.findViewById(R.id.i_eat_it).isClickable()));
        assertTrue(onServer()[1].liked);

        // delete it
        row(a.findViewById(R.id.list_1), "Ottimi davvero").findViewById(R.id.menuBtn).performClick();
        Live.choose(a, "Elimina");
        assertTrue(Live.waitFor(() -> row(a.findViewById(R.id.list_1), "Ottimi davvero") == null));
        // The count is back to the two comments there were before posting.
        assertEquals(2, onServer().length);
    }

    @Test
    public void aDeletedLastCommentLeavesTheRecipePage() throws Exception {
        // Signed in as Paolo, so his own comment has the menu and can be deleted.
        Live.start("paolo@fuudly.it");
        RecipeActivity recipe = RecipeTest.openRecipe("10", "Da provare a Natale #castagne");
        CommentsActivity a = open(API.getRecipe("10").dai());
        row(a.findViewById(R.id.list_1), "Da provare a Natale").findViewById(R.id.menuBtn).performClick();
        Live.choose(a, "Elimina");
        assertTrue(Live.waitFor(() -> row(a.findViewById(R.id.list_1), "Da provare a Natale") == null));
        // Finishing the comments screen returns to the recipe, whose comment preview must switch
        // to the comment that is left.
        a.finish();
        assertTrue(Live.waitFor(() -> !Live.texts(recipe.findViewById(R.id.container)).contains("Da provare a Natale")
                && Live.texts(recipe.findViewById(R.id.container)).contains("Buonissimi!")));
    }

    /** A comment the server can't take (here: it is gone) stays in the field to try again. */
    @Test
    public void aFailedCommentStaysToRetry() throws Exception {
        Live.start("mario@fuudly.it");
        CommentsActivity a = open(API.getRecipe("10").dai());
        // The backend stops after the screen has loaded, so the send request fails.
        Live.stop();
        MentionEditText text = RecipeTest.find(a.getWindow().getDecorView(), MentionEditText.class);
        text.setText("Buonissimi");
        a.findViewById(R.id.sendComment).performClick();
        long sent = System.currentTimeMillis();
        // The result of waitFor is ignored here: its condition turns true only after two seconds,
        // so it serves as a fixed wait for the failed send to come back.
        Live.waitFor(() -> System.currentTimeMillis() > sent + 2000);
        assertEquals("Buonissimi", text.getText().toString());
    }
}
