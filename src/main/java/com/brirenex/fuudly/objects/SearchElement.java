/*
 * Holds one search response split into four lists: users, recipes, and the names of hashtags and
 * of ingredients. The JSON constructor fills each list from its own array, keeping input order and
 * dropping any entry that fails to parse.
 */
package com.brirenex.fuudly.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchElement extends GenericObject{

    public List<UsersElement> users = new ArrayList<>();
    public List<RecipesElement> recipes = new ArrayList<>();
    public List<String> hashtags = new ArrayList<>();
    public List<String> ingredients = new ArrayList<>();


    public SearchElement(String id) {
        super(id);
    }

    /**
     * optJSONArray returns null for a missing key, which leaves that list empty.
     */
    public SearchElement(JSONObject object) throws JSONException {
        super(object);
        JSONArray usersArray = object.optJSONArray("users");
        JSONArray recipesArray = object.optJSONArray("recipes");
        JSONArray hashtagsArray = object.optJSONArray("hashtags");
        JSONArray ingredientsArray = object.optJSONArray("ingredients");

        // The null test in the loop condition skips a missing array, and the try inside the loop
        // makes one bad entry drop only itself, not the entries after it.
        for (int i = 0; usersArray != null && i < usersArray.length(); i++) {
            try {
                users.add(new UsersElement(usersArray.getJSONObject(i)));
            } catch (Exception e) {
            }
        }
        for (int i = 0; recipesArray != null && i < recipesArray.length(); i++) {
            try {
                recipes.add(new RecipesElement(recipesArray.getJSONObject(i)));
            } catch (Exception e) {
            }
        }
        for (int i = 0; hashtagsArray != null && i < hashtagsArray.length(); i++) {
            try {
                // Each hashtag must be an object with a "name" value; for
                // [{"name":"vegan"},{"x":1}] only "vegan" is kept.
                hashtags.add(hashtagsArray.getJSONObject(i).getString("name"));
            } catch (Exception e) {
            }
        }
        for (int i = 0; ingredientsArray != null && i < ingredientsArray.length(); i++) {
            try {
                // Ingredients follow the same rule as hashtags, keeping only entries that are
                // objects with a "name".
                ingredients.add(ingredientsArray.getJSONObject(i).getString("name"));
            } catch (Exception e) {
            }
        }
    }
}
