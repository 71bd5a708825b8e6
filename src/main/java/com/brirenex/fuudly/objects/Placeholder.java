/*
 * Describes a mention or hashtag in a piece of text, parsed from JSON with a pattern, name, url,
 * start index and length. getSpannable turns a string and its placeholders into a Spannable with
 * one ClickableSpan each. A mention click opens the user screen for the placeholder id, and a
 * hashtag click opens search with it. With getIndex true, which the two-argument overload passes,
 * positions come from searching the text for each name rather than from the received indices, and
 * they are written back into the placeholders.
 */
package com.brirenex.fuudly.objects;

import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;

import com.brirenex.cavagrande.objects.Element;
import com.brirenex.fuudly.activitys.SearchActivity;
import com.brirenex.fuudly.activitys.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Placeholder extends Element{

    public static final String PATTERN = "pattern";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String STAR_INDEX = "start_index";
    public static final String LENGTH  = "length";

    public String pattern;
    public String name;
    public String url;
    public Integer startIndex;
    public Integer length;

    public Placeholder(String id) {
        super(id);
    }

    public Placeholder(JSONObject object) throws JSONException {
        super(object);

        pattern = object.optString(PATTERN);
        name = object.optString(NAME);
        url = object.optString(URL);
        // start_index and length default to 0 when missing.
        startIndex = object.optInt(STAR_INDEX);
        length = object.optInt(LENGTH);
    }


    /**
     * Any entry that is not an object makes the whole call throw.
     */
    public static Placeholder[] getElements(JSONArray array) throws JSONException {

        Placeholder[] e = new Placeholder[array.length()];

        for (int count = 0; count < array.length(); count++)
            e[count] = new Placeholder(array.getJSONObject(count));

        return e;
    }

    public static Spannable getSpannable(final String string, final Placeholder[] placeholders) {

        return getSpannable(string, placeholders, true);
    }

    public static Spannable getSpannable(final String string, final Placeholder[] placeholders, boolean getIndex) {

        SpannableStringBuilder spannable = new SpannableStringBuilder().append(string);
        // Maps each name to the index just past its last match, so repeats find later occurrences:
        // in "hi @a and @a" the first "@a" is found at 3, 5 is stored, and the second is found at
        // 10.
        ArrayMap<String, Integer> cIndexOf = new ArrayMap<>();

        for (Placeholder p : placeholders) {

            try {
                // The found position and name length overwrite startIndex and length on the
                // caller's placeholder objects.
                if(getIndex) {
                    Integer i = 0;
                    
                    if ((i = cIndexOf.get(p.name)) == null)
                        i = 0;

                    // get us a next index
                    int index = string.indexOf(p.name, i);
                    cIndexOf.put(p.name, index + p.name.length());
                    p.startIndex = index;
                    p.length = p.name.length();
                }



                // A final reference lets the anonymous click handler read the placeholder.
                final Placeholder cP = p;
                ClickableSpan click = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {

                        // pattern and id are read when the span is tapped; other patterns do
                        // nothing.
                        switch (cP.pattern) {
                            case Patterns.MENTION:
                                UserActivity.startActivity(view.getContext(), new UserElement(cP.id));
                                break;
                            case Patterns.HASHTAGS:
                                SearchActivity.startActivity(view.getContext(), cP.id, "hashtag");
                                break;
                        }
                    }
                };
                // The end is clamped to the text length: a start of 10 with length 5 in a
                // 12-character string ends at 12.
                int end = cP.startIndex + cP.length > string.length() ? string.length() : cP.startIndex + cP.length;
                spannable.setSpan(click, cP.startIndex, end, 0);

            } catch (Exception e) {
            }
        }

        return spannable;
    }

    public static class Patterns {

        public static final String MENTION = "mention";
        public static final String HASHTAGS = "hashtag";

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Placeholder c = new Placeholder(id);
        c.startIndex = startIndex;
        c.name = name;
        c.length = length;
        c.pattern = pattern;
        c.url = url;
        return c;
    }
}
