/*
 * Backs an editable list of recipe steps, with each row holding a step number, a description
 * field, a photo and a delete button. Description edits reach the step in two ways: a TextWatcher
 * added on each bind, and onFocusChange when the field loses focus. Tapping the photo records the
 * step in a static field and launches PhotoChooserActivity for a result through the fragment given
 * to the constructor. Deleting a step that has a photo_url also asks the server to delete that
 * step's image before the step leaves the list.
 */
package com.brirenex.fuudly.adapters;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.PhotoChooserActivity;
import com.brirenex.fuudly.objects.PhotoVideoObject;
import com.brirenex.fuudly.objects.RecipeElement;

import java.util.ArrayList;
import java.util.List;

public class EditableStepsAdapter extends BaseAdapter implements View.OnFocusChangeListener {
    ImageLoader iml = ImageLoader.getInstance();

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            ViewHolder vh = (ViewHolder) view.getTag();
            switch (view.getId()) {
                case R.id.description:
                    vh.element.description = ((EditText) view).getText().toString();
                    break;

            }
        }
    }

    /**
     * Id returned by getItemId for positions outside the list.
     */
    final int INVALID_ID = -1;


    /**
     * A Step that can also carry a photo picked on the device. getView prefers img over photo_url
     * when drawing the thumbnail.
     */
    public static class StepBitmap extends RecipeElement.Step {
        public StepBitmap(String id_, String description_, PhotoVideoObject img) {
            super(id_, description_, null);
        }

        public PhotoVideoObject img;
    }

    List<StepBitmap> steps = new ArrayList<>();
    Fragment fragment;
    String recipeId;

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    }

    @Override
    public Object getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int i) {
        if (i >= 0 && i < steps.size()) {
            return steps.get(i).hashCode();
        }
        return INVALID_ID;
    }

    /**
     * Keeps the caller's list by reference, so removals made here are seen by the caller.
     */
    public EditableStepsAdapter(Fragment f, List<StepBitmap> steps_, String recipeId_) {
        super();
        steps = steps_;
        fragment = f;
        recipeId = recipeId_;
    }

    class ViewHolder {
        ImageView img;
        View delete;
        TextView number;
        EditText desc;
        RecipeElement.Step element;
    }

    /**
     * The step whose photo is being chosen. It is set just before PhotoChooserActivity starts and
     * is not cleared in this adapter.
     */
    public static StepBitmap imageResquestingElement;

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        StepBitmap e = steps.get(position);
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.editable_step_item, parent, false);
            vh.desc = (EditText) convertView.findViewById(R.id.description);
            vh.img = (ImageView) convertView.findViewById(R.id.photo);
            vh.number = (TextView) convertView.findViewById(R.id.step_number);
            vh.delete= convertView.findViewById(R.id.delete);
            vh.element = e;
            vh.desc.setOnFocusChangeListener(this);
            // Both the field and the row carry the holder: onFocusChange reads it from the field,
            // and recycling reads it from the row.
            vh.desc.
                    setTag(vh);
            convertView.setTag(vh);

        } else
            vh = (ViewHolder) convertView.getTag();
        // Pointing the holder at this position's step lets the watchers and the focus handler tell
        // the current row content from stale content.
        vh.element = e;
        final StepBitmap step = e;
        final ViewHolder holder = vh;

        // setOnClickListener replaces the previous listener, so each bind's delete action targets
        // only the step bound now.
        vh.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image name uses the step's index before removal, so deleting the third step
                // sends step_2. The call must come before steps.remove, after which indexOf would
                // return -1.
                if (step.photo_url != null && !step.photo_url.isEmpty())
                    API.deleteRecipeImage(recipeId, "step_" + steps.indexOf(step)).vai(NetUtils.Origin.WEB_NO_CACHE, null);
                steps.remove(step);
                notifyDataSetChanged();
            }
        });

        // setText fires every watcher left on this row. Each older watcher compares holder.element
        // with its own step, which no longer matches unless the row is showing that same step
        // again.
        vh.desc.setText(e.description);
        vh.desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i2, int i3) {
                // Watchers pile up on recycled rows; only the step currently shown in the row is updated
                if (holder.element == step)
                    step.description = text.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Steps are numbered from 1.
        vh.number.setText((position + 1) + "");
        vh.number.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                }
                return false;
            }
        });
        // Cancels thumbnail and network loads still aimed at this ImageView and clears it. A
        // recycled row then shows neither the previous step's picture nor a late result for it.
        PhotoVideoObject.cancelThumbTask(vh.img);
        iml.cancelDisplayTask(vh.img);
        vh.img.setImageBitmap(null);
        // A locally chosen photo takes precedence over the stored photo_url. With neither, the
        // image stays empty.
        if (step.img != null) {
            step.img.setImageViewThumb(vh.img);
        } else if (step.photo_url != null && !step.photo_url.isEmpty()) {
            iml.displayImage(step.photo_url, vh.img);
        }

        vh.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageResquestingElement = step;
                // Going through the fragment's startActivityForResult, with request code 0,
                // delivers the result to that fragment.
                fragment.startActivityForResult(new Intent(parent.getContext(), PhotoChooserActivity.class), 0);
            }
        });
        return convertView;
    }


}
