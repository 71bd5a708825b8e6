/*
 * Holds a full recipe, parsed from JSON on top of the summary fields RecipesElement reads: timing,
 * servings, difficulty, cost level, category, publish flag, tags, steps and ingredients. Nested
 * Step, Category and Ingredient types parse their own objects. Step turns relative picture paths
 * into full URLs, and Ingredient turns unit codes into display text. Numeric JSON fields default
 * to 0 when absent, but level and price convert 0 to null so that callers can tell when they are
 * not set.
 */
package com.brirenex.fuudly.objects;

import com.brirenex.cavagrande.objects.Element;
import com.brirenex.fuudly.API;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeElement extends RecipesElement {

    public static final String DOSE_PEOPLE = "people";
    public static final String COOKING_TIME = "cooking_time";
    public static final String PREPARATION_TIME = "preparation_time";
    public static final String DIFFICULTY = "level";
    public static final String PRICE = "cost";
    public static final String INGREDIENTS = "ingredients";
    public static final String TAGS = "hashtags";
    public static final String STEPS = "steps";
    public static final String CATEGORY = "category";
    public static final String PUBLISHED = "published";
    public static final String DATE = "date";

    public String[] tags;
    public Step[] steps = new Step[]{};
    public Integer preparationTime;
    public Integer cookingTime;
    public Integer peopleNumber;
    public Integer level;
    public Integer price;
    public Ingredient[] ingredients = new Ingredient[]{};
    public String category;
    public boolean published;
    public GregorianCalendar date;

    public Ingredient[] ingredients_removed = new Ingredient[]{};

    /**
     * Sets the inherited objectType and type markers for a recipe built without JSON.
     */
    public RecipeElement() {
        super();
        objectType = "Recipe";
        type = "RECIPE";
    }

    /**
     * A malformed entry is logged and left as a null slot, which keeps the array length and
     * indices.
     */
    public static RecipeElement[] getElements(JSONArray array){
        RecipeElement[] elements = new RecipeElement[array.length()];
        for (int i = 0; i < array.length() ; i++) {
            try {
                elements[i] = new RecipeElement(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    public RecipeElement(String id, String title, String sottotitolo, String photo_url, UsersElement user, String category, String[] tags, Step[] steps, Integer preparationTime, Integer cookingTime, GregorianCalendar date , Integer peopleNumber, Integer price, Ingredient[] ingredients) {
        super(id, title, sottotitolo, photo_url, user);
        this.tags = tags;
        this.steps = steps;
        this.preparationTime = preparationTime;
        this.cookingTime = cookingTime;
        this.peopleNumber = peopleNumber;
        this.price = price;
        this.ingredients = ingredients;
        this.category = category;
        this.date = date;
    }

    public RecipeElement(JSONObject json) throws JSONException {
        super(json);
        // optInt yields 0 for a missing or non-numeric value, so servings and times read 0 when
        // absent.
        this.peopleNumber = json.optInt(DOSE_PEOPLE);
        this.price = json.optInt(PRICE);
        this.cookingTime = json.optInt(COOKING_TIME);
        this.preparationTime = json.optInt(PREPARATION_TIME);
        // published is true only for the integer 1; 0, any other number or a missing key give
        // false.
        this.published = json.optInt(PUBLISHED) == 1 ? true : false;
        this.level = json.optInt(DIFFICULTY);
        // A 0 difficulty or cost level becomes null, which getPriceString reports as an empty
        // string.
        this.level = this.level == 0 ? null : this.level;
        this.price = this.price == 0 ? null : this.price;

        // Tags arrive as objects with a name field, and the hash sign is stripped, so "#pasta"
        // becomes "pasta". Without the key, tags stays null, unlike steps and ingredients, which
        // keep their empty defaults.
        JSONArray array = json.optJSONArray(TAGS);
        if (array != null) {
            this.tags = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                this.tags[i] = array.getJSONObject(i).getString("name").replace("#", "");
            }
        }
        array = json.optJSONArray(STEPS);
        if (array != null) {
            this.steps = new Step[array.length()];
            for (int i = 0; i < array.length(); i++) {
                this.steps[i] = new Step(array.getJSONObject(i));
            }
        }
        array = json.optJSONArray(INGREDIENTS);
        if (array != null){
            this.ingredients = new Ingredient[array.length()];
            for (int i = 0; i < array.length(); i++) {
                this.ingredients[i] = new Ingredient(array.getJSONObject(i));
            }
        }
        this.category = json.optString(CATEGORY);
        // date is read as epoch milliseconds, the same as the post timestamp.
        if (!json.isNull(DATE)) {
            this.date = new GregorianCalendar();
            this.date.setTimeInMillis(json.getLong(DATE));
        }
    }

    /**
     * Maps the cost level to an Italian label: 1 gives "basso", 2 "medio" and 3 "alto". null gives
     * an empty string and any other value "undefined".
     */
    public String getPriceString(){
        if (this.price == null)
            return "";
        switch (this.price) {
            case 1:
                return "basso";
            case 2:
                return "medio";
            case 3:
                return "alto";
        }
        return "undefined";
    }

    public static class Step extends Element {
        public static final String DESCRIPTION = "content";
        public static final String PHOTO = "picture";

        public String description;
        public String photo_url;

        public Step(String id, String description, String photo_url) {
            super(id);
            this.description = description;
            this.photo_url = photo_url;
        }

        public Step(JSONObject json)throws JSONException{
            super(json);
            this.description = json.optString(DESCRIPTION);
            // A missing or empty picture becomes null; otherwise the relative path is prefixed, so
            // "p.jpg" becomes API.BASE_URL + "p.jpg".
            this.photo_url = json.optString(PHOTO, null);
            if (this.photo_url == null || this.photo_url.isEmpty()){
                this.photo_url = null;
            }else{
                this.photo_url = API.BASE_URL + this.photo_url;
            }
        }
    }

    public static class Category extends Element {
        public static final String ID = "id";
        public static final String NAME = "name";

        public Integer id;
        public String name;

        public Category(JSONObject json)throws JSONException{
            super(json);
            // A missing name falls back to the label "Categoria".
            this.name = json.optString(NAME, "Categoria");
        }

        public Category(String name, String id)  {
            super(id);
            this.name = name;
        }
    }

    public static class Ingredient extends Element {
        public static final String NAME = "name";
        public static final String QUANTITY = "quantity";
        public static final String TYPE = "type";

        /**
         * Unit codes stored in type; getStringQuantity switches on them.
         */
        public final static int TYPE_G = 0;
        public final static int TYPE_KG = 1;
        public final static int TYPE_ML = 2;
        public final static int TYPE_L = 3;
        public final static int TYPE_CUP = 4;
        public final static int TYPE_SPOON = 5;
        public final static int TYPE_SMALL_SPOON = 6;
        public final static int TYPE_PTZ = 7;
        public final static int TYPE_QB = 8;


        public String name;
        public Double quantity;
        public Integer type;

        /**
         * Creates an ingredient with an empty id and no name, quantity or type; type must be set
         * before getStringQuantity, which switches on it.
         */
        public Ingredient(){
            super("");
        }

        public Ingredient(JSONObject json)throws JSONException{
            super(json);
            this.name = json.optString(NAME);
            // optDouble yields NaN for a missing quantity and optInt yields 0 for a missing type,
            // so an entry lacking both formats as "0 g".
            this.quantity = json.optDouble(QUANTITY);
            this.type = json.optInt(TYPE);
        }

        /**
         * Grams, litres, millilitres and countable units drop the fraction through intValue, while
         * kilograms keep it: 250.0 g gives "250 g" and 1.5 kg gives "1.5 kg". Countable units take
         * the Italian plural when quantity exceeds 1, so 1.0 cup is "1 tazza" and 2.0 cups are "2
         * tazze". q.b. ignores the quantity, and an unknown code prints the raw Double, such as
         * "3.0".
         */
        public String getStringQuantity(){
            switch (this.type){
                case TYPE_G:
                    return quantity.intValue() + " g";
                case TYPE_KG:
                    return quantity + " kg";
                case TYPE_L:
                    return quantity.intValue() + " l";
                case TYPE_ML:
                    return quantity.intValue() + " ml";
                case TYPE_CUP:
                    return quantity.intValue() + (quantity > 1 ? " tazze" : " tazza");
                case TYPE_PTZ:
                    return quantity.intValue() + (quantity > 1 ? " pezzi" : " pezzo");
                case TYPE_SPOON:
                    return quantity.intValue() + (quantity > 1 ? " cucchiai" : " cucchiaio");
                case TYPE_SMALL_SPOON:
                    return quantity.intValue() + (quantity > 1 ? " cucchiaini" : " cucchiaino");
                case TYPE_QB:
                    return "q.b.";
            }
            return quantity + "";
        }
    }
}
