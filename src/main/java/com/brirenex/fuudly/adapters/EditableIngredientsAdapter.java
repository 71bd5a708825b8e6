/*
 * Backs an editable ingredient list whose rows hold a name field, a quantity field, a unit spinner
 * and a delete button. Edits go straight into the Ingredient objects of the list given to the
 * constructor, which the adapter keeps by reference rather than copying. Listeners are attached
 * once per inflated row and read the holder's element, which getView resets on every bind, so a
 * recycled row edits whichever ingredient it now shows. Deleting a row removes the ingredient from
 * that list and, if it has a server id, adds it to the removed list that was also passed in.
 */
package com.brirenex.fuudly.adapters;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.RecipeElement;

import java.util.ArrayList;
import java.util.List;

public class EditableIngredientsAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
    /**
     * Id returned by getItemId for positions outside the list.
     */
    final int INVALID_ID = -1;

    /**
     * The spinner's tag is its row's ViewHolder, set in getView. The selected position is stored
     * as the ingredient's index into units, so position 1 means kg.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ViewHolder vh = (ViewHolder) parent.getTag();
        vh.element.type = position;
    }

    /**
     * Replaced by the caller's list in the constructor, so this empty list exists only until then.
     */
    List<RecipeElement.Ingredient> ingredients = new ArrayList<>();
    List<RecipeElement.Ingredient> ingredients_removed;

    ArrayAdapter<String> adapter;

    @Override
    public int getCount() {
        return ingredients.size();
    }

    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }

    @Override
    public Object getItem(int position) {
        return ingredients.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Positions outside the list return INVALID_ID instead of throwing.
        if (i >= 0 && i < ingredients.size()) {
            return ingredients.get(i).hashCode();
        }
        return INVALID_ID;
    }

    public EditableIngredientsAdapter(Activity a, List<RecipeElement.Ingredient> i_array, List<RecipeElement.Ingredient> i_array_removed) {
        super();
        // The order of this array defines Ingredient.type, which is an index into it. Reordering
        // the array changes the unit of every stored ingredient.
        String[] units = new String[]{"gr.", "kg", "ml", "l", "tazze", "cucchiai", "cucchiaini", "ptz", "q.b"};
        adapter = new ArrayAdapter<>(a,
                android.R.layout.simple_spinner_item, units);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ingredients = i_array;
        ingredients_removed = i_array_removed;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    class ViewHolder {
        Spinner type;
        EditText name, quantity;
        View delete;
        RecipeElement.Ingredient element;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipeElement.Ingredient e = ingredients.get(position);
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.editable_ingredients_item, parent, false);
            vh.name = (EditText) convertView.findViewById(R.id.ingredient_name);
            vh.quantity = (EditText) convertView.findViewById(R.id.quantity);
            vh.type = (Spinner) convertView.findViewById(R.id.type);
            vh.delete=convertView.findViewById(R.id.delete);
            vh.element = e;
            // Lets onItemSelected find this row's holder from the spinner alone.
            vh.type.setTag(vh);
            vh.type.setAdapter(adapter);
            vh.type.setOnItemSelectedListener(this);
            final ViewHolder finalVh = vh;
            vh.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ingredients.remove(finalVh.element);
                    // Only ingredients already stored on the server need to be tracked for removal
                    if (finalVh.element.id != null && !finalVh.element.id.isEmpty() && !finalVh.element.id.equals("0"))
                        ingredients_removed.add(finalVh.element);
                    notifyDataSetChanged();
                }
            });
            vh.name.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence text, int i, int i2, int i3) {
                    finalVh.element.name = text.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            vh.quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence text, int i, int i2, int i3) {
                    // Text that does not parse as a double, such as an empty field, is ignored,
                    // and the quantity keeps its last parsed value.
                    try {
                        finalVh.element.quantity = Double.valueOf(text.toString());
                    } catch (Exception e) {

                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The element must be set before the setText calls below, because those calls fire the
        // row's TextWatchers, which write into the holder's element. If it were set later, the
        // previous ingredient would receive this one's values.
        vh.element = e;
        // Shows the quantity through string concatenation, so a quantity of 2 appears as 2.0.
        vh.quantity.setText(e.quantity + "");
        vh.name.setText(e.name);
        // Selects the unit by index. This may call onItemSelected, which writes the same index
        // back.
        vh.type.setSelection(e.type);
        return convertView;

    }

}
