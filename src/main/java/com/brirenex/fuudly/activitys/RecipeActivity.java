/*
 * Shows one recipe, loaded by slug or by id, inside a fragment hosted by a full-screen activity.
 * PlaceholderFragment builds on ElementViewerFragment. headAPI picks the request, and displayData
 * fills every view, which can happen more than once. The author also gets publish, edit and delete
 * controls. The fragment registers for recipe updates in onViewCreated and unregisters in
 * onDestroyView. An update for the shown id forces a reload. TagDialog lists the recipe's tags
 * with a "#" prefix and opens a hashtag search when one is tapped.
 */
package com.brirenex.fuudly.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.RecipeElement;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.utils.FuudlyUtils;
import com.brirenex.fuudly.widget.CustomScrollView;

public class RecipeActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);
        // The layout-stable and layout-fullscreen flags exist only from API 16. They let the
        // content draw under the status bar while keeping insets stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores the old one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Recipe viewer. View references are bound in onViewCreated, filled by displayData, and kept
     * current through the API recipe-update listener.
     */
    public static class PlaceholderFragment extends ElementViewerFragment implements CustomScrollView.onScrollListener, API.OnRecipeUpdate {

        View addToFavourite;
        TextView likeCounter;
        TextView tagCounter;
        TextView date;
        TextView recipeName;
        TextView description;
        ImageView authorImage;
        TextView authorText;
        TextView preparationTime;
        TextView cookingTime;
        TextView peopleNumer;
        TextView price;
        TextView infoEditLayout;
        View publishLayout;
        View publishBtn;
        View editBtn;
        View deleteBtn;
        TextView category;
        ViewGroup ingredientContainer;
        ViewGroup preparationCardContainer;
        ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Null until the first displayData call, so handlers that fire earlier must cope with it
         * being unset.
         */
        RecipeElement recipeElement;
        View showAllIngredients;
        TextView preparationUrl;

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            likeCounter = (TextView) view.findViewById(R.id.likesCounter);
            addToFavourite = view.findViewById(R.id.add_favourite);
            date = (TextView) view.findViewById(R.id.date);
            tagCounter = (TextView) view.findViewById(R.id.tagCounter);
            // cardContainer and commentsCounter are not declared in this class; both are inherited
            // fields that this fragment assigns or fills.
            cardContainer = (ViewGroup) view.findViewById(R.id.cards_container);
            preparationCardContainer = (ViewGroup) view.findViewById(R.id.preparation_card_container);
            ingredientContainer = (ViewGroup) view.findViewById(R.id.ingredientsContainer);
            recipeName = (TextView) view.findViewById(R.id.recipe_name);
            description = (TextView) view.findViewById(R.id.description);
            authorImage = (ImageView) view.findViewById(R.id.author_image);
            authorText = (TextView) view.findViewById(R.id.author_text);
            preparationTime = (TextView) view.findViewById(R.id.preparation_time);
            cookingTime = (TextView) view.findViewById(R.id.cooking_time);
            peopleNumer = (TextView) view.findViewById(R.id.people_numbers);
            price = (TextView) view.findViewById(R.id.price);
            infoEditLayout = (TextView) view.findViewById(R.id.info_bozza);
            publishLayout = view.findViewById(R.id.publishLayout);
            publishBtn = view.findViewById(R.id.publishBtn);
            editBtn = view.findViewById(R.id.editBtn);
            deleteBtn = view.findViewById(R.id.deleteBtn);
            category = (TextView) view.findViewById(R.id.category);
            showAllIngredients = view.findViewById(R.id.showAllIngredients);
            preparationUrl = (TextView) view.findViewById(R.id.preparationUrl);

            showAllIngredients.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recipeElement == null){
                        return;
                    }
                    FuudlyUtils.animate(cardContainer);
                    // Continues from index 4, because displayData already added ingredients 0 to 3
                    // when there are more than five.
                    for (int i = 4; i < recipeElement.ingredients.length; i++) {
                        addIngredient(recipeElement.ingredients[i]);
                    }
                    // Hiding the button stops a second tap from appending the same ingredients
                    // again.
                    showAllIngredients.setVisibility(View.GONE);
                }
            });

            publishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkRecipe(recipeElement)){
                        // Clicks are disabled while the publish request is in flight, to avoid
                        // duplicate requests. Clicking is turned back on whatever the result.
                        publishBtn.setClickable(false);
                        API.publishRecipe(recipeElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                publishBtn.setClickable(true);
                                if (result != null && result) {
                                    Toast.makeText(Base.getContext(), "Pubblicata!", Toast.LENGTH_LONG).show();
                                    // The flag is updated locally and the recipe redrawn, so the
                                    // publish button hides and the status text changes without
                                    // fetching again.
                                    recipeElement.published = true;
                                    displayData(recipeElement);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(Base.getContext(), "Completa i campi obbligatori per pubblicare la ricetta", Toast.LENGTH_LONG).show();
                        // An incomplete recipe opens the editor with show_required set, instead of
                        // sending a publish request.
                        Intent intent = new Intent(view.getContext(), NewRecipeActivity.class);
                        intent.putExtra("recipeElement",recipeElement);
                        intent.putExtra("show_required",true);
                        startActivity(intent);
                    }
                }
            });

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = new AlertDialog.Builder(view.getContext())
                            .setTitle("Eliminare la ricetta?")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    API.deleteRecipe(recipeElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                        @Override
                                        public void onComplete(Boolean result) {
                                            if (result != null && result) {
                                                // After a successful delete, the other lists are
                                                // reloaded so they drop the recipe before this
                                                // screen closes.
                                                API.reloadLists();
                                                // The fragment may already be detached when the
                                                // response arrives, so the activity is only finished
                                                // if it still exists.
                                                if (getActivity()!=null){
                                                    getActivity().finish();
                                                }
                                            }
                                        }
                                    });
                                }
                            }).setNegativeButton("No",null).setMessage("Questa operazione è irreversibile!").create();
                    dialog.show();
                }
            });

            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), NewRecipeActivity.class);
                    intent.putExtra("recipeElement",recipeElement);
                    PlaceholderFragment.this.startActivity(intent);
                }
            });

            // Paired with removeRecipeUpdateListener in onDestroyView, so the API does not keep
            // calling a destroyed view.
            API.addRecipeUpdateListener(this);
        }

        /**
         * Publishing needs name, description, a level of 1 or more, a photo, at least 3
         * ingredients, and either at least 3 steps or a recipe link.
         */
        public static boolean checkRecipe(RecipeElement element){
            // Checks are chained with && so later checks are skipped once one fails. level is a
            // nullable number and is null-checked before the comparison. steps is read without a
            // null check, so it must never be null. Example: two steps plus a non-empty recipeUrl
            // still pass the step rule.
            boolean ok = element.name != null && !element.name.isEmpty();
            ok = ok && (element.description != null && !element.description.isEmpty());
            ok = ok && (element.level != null && element.level > 0);
            ok = ok && (element.photo != null && !element.photo.isEmpty());
            ok = ok && (element.ingredients != null && element.ingredients.length >= 3);
            return (element.steps.length >= 3 ||
                    (element.recipeUrl !=null && !element.recipeUrl.isEmpty())) && ok;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            API.removeRecipeUpdateListener(this);
        }

        @Override
        protected TextView getTextViewTitle() {
            return recipeName;
        }

        @Override
        protected BaseDo headAPI(Object... param) {
            // A slug takes precedence over the id when both are set.
            return slug != null ? API.getRecipeBySlug(slug) : API.getRecipe(id);
        }


        @Override
        public int getHeaderLayout() {
            return R.layout.cards_recipe_head;
        }

        @Override
        public int getLayout() {
            return R.layout.cards_recipe;
        }

        @Override
        public void displayData(StreamElement data) {
            // The superclass runs first, then the shared data is cast to the recipe type that this
            // screen needs.
            super.displayData(data);
            recipeElement = (RecipeElement) data;
            // The content-view event is only tracked for data that did not come from the cache, so
            // a cached display followed by a network one is counted once.
            if (lastOriginHead != NetUtils.Origin.CACHE){
                Bundle params = new Bundle();
                params.putString("fb_content_id", data.id);
                params.putString("fb_content_type", "RECIPE");

                params.putString("fb_description", data.getTitle());
                Base.trackFB("fb_mobile_content_view",null,params);
            }

            // Edit, delete and publish controls appear only when the logged-in user id matches the
            // recipe author's id.
            if (API.getUserId().equals(recipeElement.usersElement.id)) {
                publishLayout.setVisibility(View.VISIBLE);
            } else {
                publishLayout.setVisibility(View.GONE);
            }
            // The draft state drives both the publish button and the status text, which is why
            // publishing calls displayData again.
            if (!recipeElement.published){
                publishBtn.setVisibility(View.VISIBLE);
                infoEditLayout.setText("Bozza non pubblicata");
            } else {
                publishBtn.setVisibility(View.GONE);
                infoEditLayout.setText("Ricetta pubblicata");
            }

            loadBackgroundImage(recipeElement.photo);
            recipeName.setText(recipeElement.name);
            setTitle(recipeElement.name);
            // Plain links in the description are turned into HTML anchors, and LinkMovementMethod
            // makes them tappable.
            description.setText(Html.fromHtml(FuudlyUtils.autoLinkToHtml(recipeElement.description)));
            description.setMovementMethod(LinkMovementMethod.getInstance());
            peopleNumer.setText("" + recipeElement.peopleNumber);
            cookingTime.setText(recipeElement.cookingTime + " min");
            preparationTime.setText(recipeElement.preparationTime + " min");
            price.setText(recipeElement.getPriceString());
            // A missing date clears the field, so text left from an earlier display does not
            // remain.
            if (recipeElement.date != null) {
                date.setText(DateUtils.getLocalizedDate(recipeElement.date.getTime()));
            } else {
                date.setText("");
            }
            // Categories arrive through a callback, so the category label may be filled after the
            // rest of the view. An empty category key clears the label.
            API.getRecipeCategories(new API.CategoryListener() {
                @Override
                public void onCategories(ArrayMap<String, String> result) {
                    if (!recipeElement.category.isEmpty()) {
                        category.setText(result.get(recipeElement.category));
                    } else {
                        category.setText("");
                    }
                }
            });

            // Counts are concatenated to strings so that setText does not read them as resource
            // ids.
            commentsCounter.setText("" + recipeElement.comments);

            likeCounter.setText("" + recipeElement.likes);
            tagCounter.setText(recipeElement.tags.length + " tag");
            tagCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TagDialog(getActivity()).setTags(recipeElement.tags).show();
                }
            });

            authorText.setText(recipeElement.usersElement.first_name + " " + recipeElement.usersElement.last_name);
            // The author's name and photo share one listener that opens the author's profile.
            View.OnClickListener onUserClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserActivity.startActivity(getActivity(), recipeElement.usersElement);
                }
            };
            authorText.setOnClickListener(onUserClick);
            authorImage.setOnClickListener(onUserClick);

            imageLoader.displayImage(recipeElement.usersElement.icon_url, authorImage);

            // Both containers are cleared first because displayData can run several times, for
            // example for cache then network or after publish and reload. Without this, steps and
            // ingredients would repeat.
            preparationCardContainer.removeAllViews();
            ingredientContainer.removeAllViews();
            // A recipe link replaces the step list. The steps are only drawn when no link is set.
            if (recipeElement.recipeUrl!=null && !recipeElement.recipeUrl.isEmpty()){
                preparationUrl.setVisibility(View.VISIBLE);
                preparationUrl.setText(recipeElement.recipeUrl);
                preparationUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(recipeElement.recipeUrl));
                        startActivity(browserIntent);
                    }
                });
            } else {
                preparationUrl.setVisibility(View.GONE);
                // Steps are numbered from 1 in list order.
                int number = 1;
                for (RecipeElement.Step step : recipeElement.steps) {
                    View stepItem = LayoutInflater.from(cardContainer.getContext()).inflate(R.layout.step_item_layout, preparationCardContainer, false);
                    ((TextView) stepItem.findViewById(R.id.step_description)).setText(step.description);
                    ((TextView) stepItem.findViewById(R.id.step_number)).setText("" + number);
                    // Steps without a photo hide the image view instead of leaving an empty slot.
                    if (step.photo_url != null) {
                        imageLoader.displayImage(step.photo_url, ((ImageView) stepItem.findViewById(R.id.photo)));
                    } else {
                        stepItem.findViewById(R.id.photo).setVisibility(View.GONE);
                    }
                    preparationCardContainer.addView(stepItem);
                    number++;
                }
            }

            // More than five ingredients shows only the first four plus the show-all button. Five
            // or fewer shows them all. So 5 ingredients shows 5, while 6 shows 4, and the button
            // later adds the other 2.
            for (int i = 0; i < (recipeElement.ingredients.length>5 ? 4 : recipeElement.ingredients.length); i++) {
                addIngredient(recipeElement.ingredients[i]);
            }
            if (recipeElement.ingredients.length >5){
                showAllIngredients.setVisibility(View.VISIBLE);
            } else {
                showAllIngredients.setVisibility(View.GONE);
            }
        }

        /**
         * Inflates one ingredient row with its name and quantity string and appends it, which the
         * show-all handler reuses.
         */
        private void addIngredient(RecipeElement.Ingredient ingredient) {
            View ingredientItem = LayoutInflater.from(ingredientContainer.getContext()).inflate(R.layout.ingredient_item_layout, ingredientContainer, false);
            ((TextView) ingredientItem.findViewById(R.id.ingredient_name)).setText(ingredient.name);
            ((TextView) ingredientItem.findViewById(R.id.quantity)).setText(ingredient.getStringQuantity());
            ingredientContainer.addView(ingredientItem);
        }

        @Override
        public void onRecipeUpdate(RecipesElement recipe) {
            // Only updates for the recipe on screen matter. loadedUrl is cleared before reload()
            // is called.
            if (recipe.id.equals(id)){
                loadedUrl = null;
                reload();
            }
        }
    }
    /**
     * Dialog that lists tags and starts a hashtag search for the one tapped. setTags must be
     * called before show, because onCreate builds the adapter from tags.
     */
    public static class TagDialog extends Dialog implements AdapterView.OnItemClickListener {

        ListView listView;
        String[] tags;

        public TagDialog(Context context) {
            super(context);
        }

        public TagDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        protected TagDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public TagDialog setTags(String[] tags) {
            // Stores a prefixed copy of the tags, so ["pasta"] becomes ["#pasta"] and the caller's
            // array is left unchanged.
            this.tags = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                this.tags[i] = "#" + tags[i];
            }
            return this;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            listView = new ListView(getContext());
            listView.setOnItemClickListener(this);
            ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.tag_item, R.id.text, tags);
            listView.setAdapter(adapter);
            // The no-title feature is requested before setContentView, which Android requires for
            // window features.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(layout);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Removes every "#" from the tapped tag before searching, so "#pasta" searches for
            // "pasta", and a tag containing "#" inside loses that character too.
            SearchActivity.startActivity(getContext(), tags[i].replace("#", ""), "hashtag");
        }
    }
}
