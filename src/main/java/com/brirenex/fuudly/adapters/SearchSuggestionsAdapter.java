/*
 * Backs a search suggestion list. Each row is a generic-search entry for the typed query or a
 * recipe, user, hashtag or ingredient from the current SearchElement. getCount, getItem and
 * getItemViewType all walk the same order: an optional query row at position 0, then recipes,
 * users, hashtags and ingredients. getView binds each row's text, icon and tap target from that
 * type. The public query field and setSearchElement both shape the list, but only setSearchElement
 * asks the list to redraw.
 */
package com.brirenex.fuudly.adapters;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.activitys.SearchActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.objects.SearchElement;
import com.brirenex.fuudly.objects.UsersElement;

public class SearchSuggestionsAdapter extends BaseAdapter {
    /**
     * Read on every count and bind. Assigning it directly does not redraw the list; the change
     * shows at the next notify, such as the one setSearchElement sends.
     */
    public String query = "";
    SearchElement se;

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1 so the list can reuse rows by
     * type.
     */
    private final static int GENERIC_SEARCH = 0;
    private final static int RECIPE = 1;
    private final static int USER = 2;
    private final static int HASHTAGS = 3;
    private final static int INGREDIENTS = 4;

    @Override
    public int getCount() {
        // With no SearchElement the list is empty, even when a query is set. Otherwise one extra
        // row is added for a non-empty query. For example, query "pasta" with 2 recipes, 1 user, 0
        // hashtags and 3 ingredients gives 7 rows.
        if (se == null)
            return 0;
        else
            return se.recipes.size() + se.users.size() + se.hashtags.size() + se.ingredients.size() + (query.isEmpty() ? 0 : 1);
    }


    /**
     * Swaps the whole result set and redraws the list with the current query.
     */
    public void setSearchElement(SearchElement se) {
        this.se = se;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // start is the first position of the current section. It moves past the query row and then
        // past each section in turn. In the 7-row example, position 5 ends with start 4 after the
        // hashtags and returns ingredients.get(1).
        int start = 0;
        // The query row has no backing object, so its item is null and the row is rendered from
        // query instead.
        if (query.isEmpty() == false) {
            start = 1;
            if (position == 0)
                return null;
        }

        if (position < start + se.recipes.size()) {
            return se.recipes.get(position - start);
        }

        start += se.recipes.size();
        if (position < start + se.users.size()) {
            return se.users.get(position - start);
        }

        start += se.users.size();
        if (position < start + se.hashtags.size()) {
            return se.hashtags.get(position - start);
        }

        start += se.hashtags.size();
        if (position < start + se.ingredients.size()) {
            return se.ingredients.get(position - start);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the five view type constants. All five types share one layout.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with getItem. The type chosen here decides which cast getView applies
        // to the item, so any mismatch would cast the wrong object.
        int start = 0;

        if (query.isEmpty() == false) {
            start = 1;
            if (position == 0)
                return GENERIC_SEARCH;
        }

        if (position < start + se.recipes.size()) {
            return RECIPE;
        }

        start += se.recipes.size();
        if (position < start + se.users.size()) {
            return USER;
        }

        start += se.users.size();
        if (position < start + se.hashtags.size()) {
            return HASHTAGS;
        }

        start += se.hashtags.size();
        if (position < start + se.ingredients.size()) {
            return INGREDIENTS;
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // View holder pattern. Child views are looked up once when a row is inflated, then read
        // back from the tag when the row is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false);
            vh = new ViewHolder();
            vh.icon = (ImageView) convertView.findViewById(R.id.icon);
            vh.title = (TextView) convertView.findViewById(R.id.title);
            vh.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            vh.root = convertView;
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final Object item = getItem(position);

        switch (getItemViewType(position)) {
            case GENERIC_SEARCH:
                vh.title.setText(Html.fromHtml("Cerca: <b>" + query + "</b>"));
                vh.subtitle.setText("Fai una ricerca generica tra tutti i contenuti di Fuudly");
                // The icon is cleared because a reused row may still hold the icon of an earlier
                // suggestion type.
                vh.icon.setImageBitmap(null);

                // A new click listener is set on every bind. Otherwise a reused row would keep the
                // action of the item it showed before.
                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchActivity.startActivity(v.getContext(), query, null);
                    }
                });
                break;
            case RECIPE:
                final RecipesElement re = (RecipesElement) item;
                vh.title.setText(Html.fromHtml("Ricetta <b>" + re.name + "</b>"));
                vh.subtitle.setText("Leggi la ricetta");
                vh.icon.setImageResource(R.drawable.ricerca_ricette);

                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the recipe screen through the element viewer helper, passing the
                        // recipe and an intent aimed at RecipeActivity.
                        ElementViewerFragment.startActivity(v.getContext(), re, new Intent(v.getContext(), RecipeActivity.class));
                    }
                });
                break;
            case INGREDIENTS:
                final String ingredient = (String) item;
                vh.title.setText(Html.fromHtml("Ricette a base di <b>" + ingredient + "</b>"));
                vh.subtitle.setText("Mostra le ricette con questo ingrediente");
                vh.icon.setImageResource(R.drawable.ricerca_ricette);

                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs a search for the ingredient, with "ingredient" as the search kind.
                        SearchActivity.startActivity(v.getContext(), ingredient, "ingredient");
                    }
                });
                break;
            case HASHTAGS:
                final String tag = (String) item;
                vh.title.setText(Html.fromHtml("Contenuti taggati con <b>#" + tag + "</b>"));
                vh.subtitle.setText("Mostra tutti i contenuti con questo hashtag");
                vh.icon.setImageResource(R.drawable.ricerca_hashtag);

                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Searches by the tag text without the leading #, which is added only for
                        // display.
                        SearchActivity.startActivity(v.getContext(), tag, "hashtag");
                    }
                });
                break;
            case USER:
                final UsersElement ue = (UsersElement) item;
                // The title joins first and last name with a single space.
                vh.title.setText(Html.fromHtml("Vai al profilo di <b>" + ue.first_name + " " + ue.last_name + "</b>"));
                vh.subtitle.setText("Vai al profilo di questo utente");
                vh.icon.setImageResource(R.drawable.ricerca_persone);

                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActivity.startActivity(v.getContext(), ue);
                    }
                });
                break;
        }

        return convertView;
    }


    /**
     * Holds the views of one inflated row. root is the whole row and takes the click listener.
     */
    class ViewHolder {
        View root;
        ImageView icon;
        TextView title, subtitle;
    }
}
