/*
 * Holds four content lists, recipes, events, lessons and media, each parsed from the array of the
 * same name in one JSON object. A list is filled only when its key is present, so an absent
 * section stays null rather than empty, and callers must check for that. The per-type getElements
 * methods do the conversion.
 */
package com.brirenex.fuudly.objects;

import com.brirenex.cavagrande.objects.Element;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeElement extends Element {
    private static final String RECIPES = "recipes";
    private static final String EVENTS = "events";
    private static final String LESSONS = "lessons";
    private static final String MEDIA = "media";


    public RecipesElement[] recipesElements;
    public EventsElement[] eventsElements;
    public LessonsElement[] lessonsElements;
    public MediaElement[] mediaElements;

    public HomeElement(String _id) {
        super(_id);
    }

    public HomeElement(JSONObject json) throws JSONException {
        super(json);
        if (json.has(RECIPES))
            recipesElements = RecipesElement.getElements(json.getJSONArray(RECIPES));

        if (json.has(EVENTS))
            eventsElements = EventsElement.getElements(json.getJSONArray(EVENTS));

        if (json.has(LESSONS))
            lessonsElements = LessonsElement.getElements(json.getJSONArray(LESSONS));

        if (json.has(MEDIA))
            mediaElements = MediaElement.getElements(json.getJSONArray(MEDIA));

    }


}
