/*
 * Runs a four-stage recipe editor that puts one of four editor fragments at a time into a single
 * container. Each fragment copies its form into a recipe object it shares by reference with the
 * activity, and its onSave result decides whether the stage may be left. Next saves the current
 * stage before loading the following one, and on the last stage it starts the upload instead. The
 * upload first creates the recipe when it has no id, then sends the recipe data, then the cover
 * with a second edit carrying the cover size, and then each step image. A handler polls a counter
 * of pending requests every 100 ms, keeping Next disabled and an ongoing notification shown until
 * the counter reaches zero.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.EditableIngredientsAdapter;
import com.brirenex.fuudly.adapters.EditableStepsAdapter;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.PhotoVideoObject;
import com.brirenex.fuudly.objects.RecipeElement;
import com.brirenex.fuudly.widget.CustomSwitch;
import com.brirenex.fuudly.widget.ListSwappable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import widgets.TagEditText;

/**
 * Questa classe tratta la pagina di creazione di una nuova ricetta
 * Oppure pagina di editing
 */
public class NewRecipeActivity extends SuperActivity {

    /**
     * Oggetto contenente tutte le informazione riguardanti la ricetta
     */
    RecipeElement recipe;

    /**
     * Oggetti che contiene l'immagine della copertina, oppure null
     * se non é stato scelto o caricato nessun oggetto
     */
    PhotoVideoObject coverPhoto;

    /**
     * Attributo indicate se mostrare i campi obbligatori oppre no
     */
    boolean showRequired = false;

    /**
     * The monitor posts and cancels the upload notification under this one id, so each 100 ms
     * update replaces the previous notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 90;

    NotificationManager nm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first: after a recreation the restored fragments take the recipe as they attach,
        // in super.onCreate.
        Serializable object = getIntent().getSerializableExtra(RECIPE_ELEMENT);
        // Defaults to false, so the mandatory-field checks in every stage stay off unless the
        // caller sets this extra.
        showRequired = getIntent().getBooleanExtra(SHOW_REQUIRED, false);
        // Without an extra a blank recipe is created; with one, the passed recipe is edited in
        // place, and all fragments later write into this same object.
        recipe = object != null ?  (RecipeElement) object : new RecipeElement();
        recipe.objectType = "RECIPE";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_receipe);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        nextBtn = findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stages run from 0 to 3. On stage 3 (3+1>=4) the last fragment is saved,
                        // and the upload starts only if its checks pass; no stage 4 is ever
                        // loaded.
                        if(stage+1>=4) {
                            RecipeEditorBaseFragment f = (RecipeEditorBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if(f.onSave(NewRecipeActivity.this))
                                saveRecipeAndFinish();
                            return;
                        }
                        // loadFragment saves the current stage first and stays on it if that save
                        // fails, so a failed check blocks moving forward.
                        loadFragment(stage + 1);
                    }
                }
        );
        // After a recreation the restored fragment stays; each stage past 0 is one back-stack entry.
        if (savedInstanceState == null) loadFragment(0); else stage = getSupportFragmentManager().getBackStackEntryCount();
    }

    View nextBtn;

    /**
     * Number of network requests still in flight. Each request increments it before it is sent and
     * decrements it in its listener; the monitor treats zero as the end of the whole save.
     */
    private int requests = 0;

    /**
     * Disables Next and starts a self-repeating check. While requests is above zero it re-posts
     * the notification and itself every 100 ms. At zero it re-enables Next, shows a toast if any
     * image upload failed, removes the notification and reports the recipe to API. Because post
     * runs the first check on a later pass of the handler's queue, the increments made right after
     * this call in saveRecipeAndFinish are already counted.
     */
    private void startRequestMonitor() {
        nextBtn.setClickable(false);
        nextBtn.setEnabled(false);
        requestsMonitorHandler.post(new Runnable() {
            @Override
            public void run() {
                if(requests>0) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(NewRecipeActivity.this);
                    builder.setOngoing(true).setContentTitle("Uploading ricetta in corso...")
                            .setSmallIcon(R.mipmap.uploading);
                    nm.notify(NOTIFICATION_ID, builder.build());
                    // This is the only place the loop re-posts itself, so it stops on the first
                    // check that finds the counter at zero.
                    requestsMonitorHandler.postDelayed(this, 100);
                } else {
                    nextBtn.setClickable(true);
                    nextBtn.setEnabled(true);
                    if(uploadingErrors)
                        Toast.makeText(NewRecipeActivity.this, "Errore durante l'upload di una o più foto", Toast.LENGTH_LONG).show();
                    nm.cancel(NOTIFICATION_ID);
                    // Called once at the end of each monitor run, whether or not uploads failed.
                    API.notifyRecipeChanges(recipe);
                }
            }
        });
    }

    /**
     * Created during activity construction, so the monitor runs on the thread that built the
     * activity.
     */
    private Handler requestsMonitorHandler = new Handler();

    /**
     * Questa funzione controlla se la ricetta é una ricetta nuova, oppure un editing di una
     * precedente, e nel caso fosse una ricetta nuova, chiede alla CAVAGRANDE un ID apposito
     * nel mentre mostra all'utente l'avanzamento della procedura
     *
     * Una volta richieto ID e una EDITING della ricetta e COPERTINA, e rispettivi aggiornamenti
     * per le foto dei vari passaggi
     */
    private void saveRecipeAndFinish() {
        // finish() only asks for the activity to close and does not return, so for a recipe passed
        // in through the intent the save requests below are still sent.
        if(getIntent().hasExtra(RECIPE_ELEMENT))
            finish();

        // Inizializzazione richieste
        requests = 0;
        // Started before any request is counted; the requests++ below happen before its first
        // check runs.
        startRequestMonitor();

        // Ricetta nuova
        if(recipe.id == null) {
            // richiete ID ricetta
            requests++;
            // A new recipe is first created by name to obtain an id, because the later edits and
            // the image upload paths use recipe.id.
            API.addRecipe(recipe.name).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<RecipeElement>() {
                @Override
                public void onComplete(RecipeElement response) {
                    // Decremented before the null check, so a failed creation still lets the
                    // counter reach zero and the monitor end.
                    requests--;
                    if(response==null) {
                        Toast.makeText(Base.getContext(), "Errore durante la creazione della ricetta, riprovare", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Acquieisco ID ricetta
                    recipe.id = response.id;
                    // Fragments are told about the update after recipe.id is set; the base
                    // onRecipeUpdated does nothing, and no shown fragment overrides it.
                    updateRecipe();
                    editRecipeAndCover();
                    // After creation the editor closes and the new recipe opens in the viewer,
                    // while the uploads it started keep running.
                    finish();
                    startActivity(ElementViewerFragment.getIntent(recipe));
                }
            });
        } else {
            // An existing recipe already has an id, so it goes straight to the edit and upload
            // phase.
            editRecipeAndCover();
        }
    }

    /**
     * Chains the save: the cover upload and step uploads start only inside the callback of the
     * first edit, so they always follow the data edit whatever its result. Each nested request
     * adds one to requests before it is sent.
     */
    private void editRecipeAndCover() {
        // Fase 1 : uplodata dati
        requests++;

        // Width and height are 0 here. The real cover size goes out in the second edit, after the
        // cover file is uploaded.
        API.editRecipe(recipe, 0 ,0).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean response) {
                requests--;
                // The response may be null. Only an explicit true shows the toast, and a failed
                // data edit does not set uploadingErrors.
                if(response!=null&&response)
                    Toast.makeText(Base.getContext(), "Ricetta salvata!", Toast.LENGTH_SHORT).show();

                // Fase 2 : uplodata cover
                if(coverPhoto!=null) {
                    // The scaled size is read now and kept final so the nested callback can still
                    // send it after the upload.
                    final PhotoVideoObject.Size size = coverPhoto.getScaledSizes();
                    // Evicts the old cover URL from the image cache, so the replaced cover is not
                    // shown from cache.
                    API.removeFromImageCache(recipe.photo);
                    requests++;
                    API.uploadRecipeImage(recipe, coverPhoto, "cover").vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                        @Override
                                        public void onComplete(Boolean response) {
                                            requests--;
                                            // A false or a failed request (null) marks an
                                            // upload error.
                                            if(response==null||!response)
                                                uploadingErrors = true;

                            // Fase3 : aggiornamento iamgini COVER nelle dimensioni massime (dati sopra)
                            requests++;
                            // Sent after every cover upload callback, even when the upload failed,
                            // and counted like the others so the monitor waits for it.
                            API.editRecipe(recipe, size.width, size.height).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                @Override
                                public void onComplete(Boolean response) {
                                    requests--;
                                }
                            });
                        }
                    }
                    );
                }
                // Only StepBitmap steps with a non-null img are uploaded. Each is named "step_"
                // plus its index in recipe.steps, and i counts every step, including those without
                // an image. For example, if only the third step has a new photo, it goes up as
                // "step_2".
                if(recipe.steps!=null) {
                    int i = 0;
                    for(RecipeElement.Step step : recipe.steps) {
                        if(step instanceof EditableStepsAdapter.StepBitmap) {
                            EditableStepsAdapter.StepBitmap bitmap = (EditableStepsAdapter.StepBitmap) step;
                                if(bitmap.img != null) {
                                    requests++;
                                    API.uploadRecipeImage(recipe, bitmap.img, "step_" + i).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                        @Override
                                        public void onComplete(Boolean response) {
                                            requests--;
                                            if(response==null||!response)
                                                uploadingErrors = true;
                                        }
                                    });
                                    // Evicts the cached file
                                    // BASE_URL/data/recipes/<id>/step_<i>.jpg for the same index
                                    // used in the upload name.
                                    API.removeFromImageCache(API.BASE_URL+"/data/recipes/"+recipe.id+"/step_"+i+".jpg");
                                }
                        }
                        // Incremented for every step, not only uploaded ones, so names follow list
                        // positions.
                        i++;
                    }
                }
            }
        });
    }

    // Ci sono stati errori durante l'upload di una o più immagini?
    private boolean uploadingErrors = false;

    /**
     * Passes the update to every RecipeEditorBaseFragment the fragment manager currently holds,
     * including ones on the back stack.
     */
    private void updateRecipe() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for(Fragment fm : frags) {
            if(fm instanceof RecipeEditorBaseFragment)
                ((RecipeEditorBaseFragment) fm).onRecipeUpdated();
        }
    }

    /**
     * The current fragment must save successfully before any switch. Stage 0 is not added to the
     * back stack, so Back from it leaves the activity. Stages 1 to 3 each add one entry, so the
     * entry count equals the stage, which onCreate relies on after a recreation. The Next guard
     * keeps callers within 0 to 3.
     */
    private void loadFragment(int stage) {
        RecipeEditorBaseFragment toSaveFragment = (RecipeEditorBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (toSaveFragment != null && !toSaveFragment.onSave(NewRecipeActivity.this))
            return;
        RecipeEditorBaseFragment fragmentInstance = null;
        switch (stage) {
            case 0 :
                fragmentInstance = new NewRecipeFragment();
            break;
            case 1 :
                fragmentInstance = new NewRecipeFragment2();
            break;
            case 2 :
                fragmentInstance = new NewRecipeFragment3();
                break;
            case 3 :
                fragmentInstance = new NewRecipeFragment4();
                break;
        }

        // replace removes the previous stage's view. Its fragment stays on the back stack, so Back
        // brings the same instance, with its wasSet state, back into the container.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragmentInstance);
        if(stage!=0)
            transaction.addToBackStack(null);
        transaction.commit();
        // Stage is updated here only on success; the early return above leaves it unchanged.
        this.stage = stage;
    }

    private int stage = 0;

    /**
     * Saves the current fragment without checking the result, so partial input is kept in recipe
     * before the back stack is popped. Stage is decremented even when Back from stage 0 closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        RecipeEditorBaseFragment f = (RecipeEditorBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        f.onSave(NewRecipeActivity.this);
        super.onBackPressed();
        stage--;
    }


    /**
     * Step editor for stage 3. A switch chooses between a reorderable list of steps, which may
     * carry photos, and a single recipe URL.
     */
    public static class NewRecipeFragment4 extends RecipeEditorBaseFragment implements CustomSwitch.onSwitchChangrListener {
        EditableStepsAdapter adapter;
        ListSwappable listView;
        List<EditableStepsAdapter.StepBitmap> steps = new ArrayList<>();

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            listView = (ListSwappable) v.findViewById(R.id.listViewSteps);
            mSwitch = (CustomSwitch) v.findViewById(R.id.switchMode);
            textMode = (TextView) v.findViewById(R.id.modeText);
            urlText = (EditText) v.findViewById(R.id.urlText);
            mSwitch.setOnSwitchChangeListener(this);
            // The adapter gets the steps list itself, so adding to steps and calling
            // notifyDataSetChanged is enough to show a new row.
            listView.setAdapter(adapter = new EditableStepsAdapter(this, steps, recipe.id));

            View stepFooter = v.findViewById(R.id.add_step);
            ((ViewGroup) stepFooter.getParent()).removeView(stepFooter);
            listView.addFooterView(stepFooter);
            stepFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new id is one above the largest numeric id so far, and maxStepId is
                    // advanced with it. For ids "1", "2" and "5", maxStepId is 5, so the new step
                    // gets "6" and the next click gives "7".
                    EditableStepsAdapter.StepBitmap stb = new EditableStepsAdapter.StepBitmap(++maxStepId+"", "", null);
                    steps.add(stb);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Applies only with showRequired. It counts steps with a non-empty description and fails
         * when there are fewer than 3 and no URL. For example, 2 described steps and an empty URL
         * put the error on the mode label.
         */
        private boolean check() {
            // Check
            if (showRequired) {
                textMode.setError(null);
                int validSteps = 0;
                if (recipe.steps != null) {
                    for (RecipeElement.Step s : recipe.steps) {
                        if (!s.description.isEmpty())
                            validSteps++;
                    }
                }
                if (validSteps < 3 && (recipe.recipeUrl == null || recipe.recipeUrl.isEmpty())) {
                    textMode.requestFocus();
                    textMode.setError("Aggiungere un url o almento 3 step");
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean onSave(NewRecipeActivity activity) {
            // All steps are stored even in URL mode. The URL is stored only when its text is not
            // empty and the switch is not on its left side; otherwise it becomes "". check then
            // validates the values just written.
            recipe.steps = steps.toArray(new EditableStepsAdapter.StepBitmap[0]);
            if(!urlText.getText().toString().isEmpty()&&!mSwitch.isOnLeft())
                recipe.recipeUrl = urlText.getText().toString();
            else
                recipe.recipeUrl = "";
            return check();
        }

        CustomSwitch mSwitch;
        TextView textMode;
        EditText urlText;

        @Override
        public void onSwitchChanged(boolean isOn) {
            if(isOn) {
                textMode.setText("Step by step");
                listView.setVisibility(View.VISIBLE);
                urlText.setVisibility(View.GONE);
            } else {
                textMode.setText("Inserisci url");
                listView.setVisibility(View.GONE);
                urlText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                if(EditableStepsAdapter.imageResquestingElement!=null) {
                    EditableStepsAdapter.imageResquestingElement.img = PhotoChooserActivity.getPhoto();
                    adapter.notifyDataSetChanged();
                }
            }
        }

        int maxStepId;

        /**
         * Returns 0 for an empty list. Ids that are not integers count as 0, so "a", "3" gives 3.
         */
        private int maxStepInt() {
            int maxInt = 0;
            for (int i = 0; i < steps.size(); i++) {
                int inc = 0;
                try {
                    inc = Integer.valueOf(steps.get(i).id);
                } catch (NumberFormatException n) {
                    // Non c'è nessun problema con questo
                }
                if(inc>maxInt)
                    maxInt = inc;
            }
            return maxInt;
        }

        @Override
        public void setRecipeData(RecipeElement rec) {
            super.setRecipeData(rec);
            steps.clear();
            if(rec.steps!=null) {
                for(RecipeElement.Step s : rec.steps)
                    if(s instanceof EditableStepsAdapter.StepBitmap)
                        steps.add((EditableStepsAdapter.StepBitmap) s);
                    else {
                        EditableStepsAdapter.StepBitmap b = new EditableStepsAdapter.StepBitmap(s.id, s.description, null);
                        b.photo_url = s.photo_url;
                        steps.add(b);
                    }
            }
            // Recomputed after every rebuild, so footer-added ids continue from the loaded steps.
            maxStepId = maxStepInt();
            adapter.notifyDataSetChanged();
            if(rec.recipeUrl!=null&&!rec.recipeUrl.isEmpty()) {
                urlText.setText(rec.recipeUrl);
                onSwitchChanged(false);
                mSwitch.moveToRight();
            }
            check();
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_new_receipe4;
        }
    }

    /**
     * Ingredient editor for stage 2, built on a reorderable list with an add footer.
     */
    public static class NewRecipeFragment3 extends RecipeEditorBaseFragment {
        EditableIngredientsAdapter adapter;
        TextView addButton;
        ListSwappable listView;
        List<RecipeElement.Ingredient> ingredients = new ArrayList<>();
        List<RecipeElement.Ingredient> ingredients_removed = new ArrayList<>();

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            listView = (ListSwappable) v.findViewById(R.id.listViewIngredients);
            addButton = (TextView) v.findViewById(R.id.add_ingredient);
            ((ViewGroup) addButton.getParent()).removeView(addButton);
            listView.addFooterView(addButton);
            // The adapter receives both the live ingredient list and the removed list, and onSave
            // reads both back.
            listView.setAdapter(adapter = new EditableIngredientsAdapter(getActivity(), ingredients, ingredients_removed));
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNewIngredient();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * A blank row has quantity 0.0, an empty name and type 0. Its empty name keeps it from
         * counting in check.
         */
        private void addNewIngredient() {
            RecipeElement.Ingredient ing = new RecipeElement.Ingredient();
            ing.quantity = 0.0;
            ing.name = "";
            ing.type = 0;
            ingredients.add(ing);
        }

        /**
         * Applies only with showRequired and needs at least 3 ingredients with a non-empty name.
         * Three rows with one blank name fail.
         */
        private boolean check() {
            // Check
            if (showRequired) {
                addButton.setError(null);
                int validIngredients = 0;
                if (recipe.ingredients != null)
                    for (RecipeElement.Ingredient i : recipe.ingredients)
                        if (!i.name.isEmpty())
                            validIngredients++;

                if (validIngredients < 3) {
                    addButton.setError("Inserisci almeno 3 ingredienti");
                    addButton.requestFocus();
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean onSave(NewRecipeActivity activity) {
            // Both arrays are rebuilt from the current lists on every save, and check then counts
            // the ingredients just written.
            recipe.ingredients = ingredients.toArray(new RecipeElement.Ingredient[0]);
            recipe.ingredients_removed = ingredients_removed.toArray(new RecipeElement.Ingredient[0]);
            return check();
        }

        @Override
        public void setRecipeData(RecipeElement rec) {
            super.setRecipeData(rec);
            ingredients.clear();
            if(rec.ingredients!=null)
                for(RecipeElement.Ingredient ri : rec.ingredients)
                    ingredients.add(ri);

            // Pads to at least 3 rows. One loaded ingredient gets 2 blank rows; five loaded get
            // none.
            for(int i = ingredients.size(); i<3;i++)
                addNewIngredient();

            adapter.notifyDataSetChanged();
            check();
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_new_receipe3;
        }
    }

    /**
     * Fragment che tratta l'inserimento in ricetta dei dati riguardanti: difficoltá prezzo e
     * tempi di praparazione
     */
    public static class NewRecipeFragment2 extends RecipeEditorBaseFragment {
        TextView description;
        RadioGroup priceRadio;
        RadioGroup difficultRadio;
        TextView peopleDose;
        TextView preparationTime;
        TextView cookingTime;
        TextView difficultyTitle;

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            description = (TextView) v.findViewById(R.id.description);
            priceRadio = (RadioGroup) v.findViewById(R.id.price);
            difficultRadio = (RadioGroup) v.findViewById(R.id.difficultyRadioGroup);

            peopleDose = (TextView) v.findViewById(R.id.people_numbers);
            preparationTime = (TextView) v.findViewById(R.id.preparation_time);
            cookingTime = (TextView) v.findViewById(R.id.cooking_time);
            difficultyTitle = (TextView) v.findViewById(R.id.difficultyTitle);
        }

        @Override
        public boolean onSave(NewRecipeActivity activity) {
            recipe.description = description.getText().toString();
            try {
                recipe.preparationTime = Integer.valueOf(preparationTime.getText().toString());
                recipe.cookingTime = Integer.valueOf(cookingTime.getText().toString());
                recipe.peopleNumber = Integer.valueOf(peopleDose.getText().toString());
            } catch(Exception ex) {}

            // Stores the checked button's position plus one, so the first button gives 1. With
            // none checked, the id is -1, findViewById returns null, indexOfChild gives -1, and
            // the value becomes 0, which check treats as a missing level.
            recipe.price = priceRadio.indexOfChild(priceRadio.findViewById(priceRadio.getCheckedRadioButtonId()))+1;
            recipe.level = difficultRadio.indexOfChild(difficultRadio.findViewById(difficultRadio.getCheckedRadioButtonId()))+1;
            return check();
        }

        /**
         * Both errors can be set in one call. The description requests focus last, so it ends up
         * focused when both fail.
         */
        private boolean check() {
            boolean valid = true;
            if (showRequired) {
                difficultyTitle.setError(null);
                description.setError(null);
                if (recipe.level == null || recipe.level<1) {
                    difficultyTitle.setError("Difficoltà obbligatoria");
                    difficultyTitle.requestFocus();
                    valid = false;
                }

                if (recipe.description == null || recipe.description.isEmpty()) {
                    description.setError("Descrizione obbligatoria");
                    description.requestFocus();
                    valid = false;
                }
            }
            return valid;
        }

        @Override
        public void setRecipeData(RecipeElement rec) {
            super.setRecipeData(rec);
            if(rec.level!=null&&rec.level!=0)
                ((RadioButton)difficultRadio.getChildAt(rec.level-1)).setChecked(true);
            if(rec.price!=null&&rec.price!=0)
                ((RadioButton)priceRadio.getChildAt(rec.price-1)).setChecked(true);
            if(rec.cookingTime!=null)
                cookingTime.setText(rec.cookingTime+"");
            if(rec.preparationTime!=null)
                preparationTime.setText(rec.preparationTime+"");
            if(rec.peopleNumber!=null)
                peopleDose.setText(rec.peopleNumber+"");
            if(rec.description!=null)
                description.setText(Html.fromHtml(rec.description));
            check();
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_new_receipe2;
        }
    }

    /**
     * Fragment che tratta: titolo, categoria, tag, foto di copertina
     */
    public static class NewRecipeFragment extends RecipeEditorBaseFragment {
        ImageView coverImg;
        PhotoVideoObject coverObject;
        TextView addCoverPhoto;
        Spinner category;
        EditText title;
        TagEditText tagsE;

        public NewRecipeFragment() {}

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            coverImg = (ImageView) view.findViewById(R.id.coverPhoto);
            addCoverPhoto = (TextView) view.findViewById(R.id.addCoverPhoto);
            category = (Spinner) view.findViewById(R.id.category_spinner);
            title = (EditText) view.findViewById(R.id.title);
            tagsE = (TagEditText) view.findViewById(R.id.hashtags);

            // Edit mode
            if(!isStarting())
                return;

            // When isStarting() is false, the method has already returned, so the cover click
            // handlers, category loading and hiding of coverImg are skipped.
            View.OnClickListener onCoverClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 0 is the one onActivityResult below checks for.
                    startActivityForResult(new Intent(view.getContext(), PhotoChooserActivity.class), 0);
                }
            };
            addCoverPhoto.setOnClickListener(onCoverClick);

            // Category loading
            API.getRecipeCategories(new API.CategoryListener() {
                @Override
                public void onCategories(ArrayMap<String, String> categories) {
                    // The spinner lists the map's values in iteration order. Any exception leaves
                    // the spinner without an adapter, and the exception is swallowed.
                    try {
                        List<String> values = new ArrayList(categories.values());
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, values);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        category.setAdapter(dataAdapter);
                        // setRecipeData may have run before the list arrived, and the new adapter
                        // drops that selection: the recipe's category is selected again here.
                        if (recipe.category != null && !recipe.category.isEmpty())
                            category.setSelection(Integer.valueOf(recipe.category) - 1);
                    } catch(Exception ex) {
                        // No category loaded in
                    }
                }
            });

            coverImg.setVisibility(View.GONE);
            coverImg.setOnClickListener(onCoverClick);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                addCoverPhoto.setVisibility(View.GONE);
                coverImg.setVisibility(View.VISIBLE);
                coverObject = PhotoChooserActivity.getPhoto();
                coverObject.setImageViewThumb(coverImg);
            }
        }

        @Override
        public boolean onSave(NewRecipeActivity activity) {
            recipe.name = title.getText().toString();
            if(recipe.name.isEmpty()) {
                title.setError("Inserisci un titolo");
                return false;
            }
            recipe.tags = tagsE.getTags().toArray(new String[0]);
            recipe.category = ""+(category.getSelectedItemPosition()+1);
            // The activity uploads this object after the data edit. A null here means no new cover
            // was chosen.
            activity.coverPhoto = coverObject;
            return check();
        }

        private boolean check() {
            // Fails only with showRequired, no newly chosen cover and an empty stored photo URL.
            if(showRequired&&coverObject==null&&recipe.photo.isEmpty()) {
                addCoverPhoto.requestFocus();
                addCoverPhoto.setError("Foto obbligatoria");
                return false;
            }
            return true;
        }

        @Override
        public void setRecipeData(RecipeElement rec) {
            super.setRecipeData(rec);
            title.setText(rec.name);
            if(rec.category!=null)
                category.setSelection(Integer.valueOf(rec.category)-1);
            if(rec.tags!=null)
                for(String tag : rec.tags)
                    tagsE.addTag(tag);
            if(rec.photo!=null&&!rec.photo.isEmpty()) {
                iml.displayImage(rec.photo, coverImg);
                coverImg.setVisibility(View.VISIBLE);
                addCoverPhoto.setVisibility(View.GONE);
            }
            check();
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_new_receipe;
        }
    }

    /**
     * Common base for the four stages. It shares the activity's recipe and required-field flag,
     * and onStart fills the views from the recipe.
     */
    public static class RecipeEditorBaseFragment extends BaseFragment {
        RecipeElement recipe;
        /**
         * Shared ImageLoader instance, used by the first stage to show an existing cover from its
         * URL.
         */
        ImageLoader iml = ImageLoader.getInstance();
        boolean showRequired = false;

        public RecipeEditorBaseFragment() {}

        @Override
        public void onAttach(Activity a) {
            super.onAttach(a);
            NewRecipeActivity activity = (NewRecipeActivity) a;
            recipe = activity.recipe;
            showRequired = activity.showRequired;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        boolean flag= true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        public void onRecipeUpdated() {}

        /**
         * The default false blocks both Next and loadFragment for any stage that does not override
         * it.
         */
        public boolean onSave(NewRecipeActivity activity) {
            return false;
        }

        boolean wasSet = false;

        @Override
        public void onStart() {
            super.onStart();
            if(!wasSet)
                setRecipeData(recipe);
            wasSet = true;
        }

        /**
         * Imposta i dati della ricetta sull'interfaccia utente
         * @param rec
         */
        public void setRecipeData(RecipeElement rec) {}
    }

    /**
     * Intent extra keys: RECIPE_ELEMENT carries a Serializable RecipeElement to edit, and
     * SHOW_REQUIRED turns on the mandatory-field checks.
     */
    public static final String RECIPE_ELEMENT = "recipeElement";
    public static final String SHOW_REQUIRED = "show_required";
}
