/*
 * Runs a four-step onboarding flow in one activity, each step a nested fragment that loadFragment
 * swaps into R.id.container: a greeting with photo choice and looping animations, a birth date,
 * bio and city form, a list of suggested users, and an interest picker that saves the profile and
 * opens MainActivity in a fresh task. Each fragment applies the cached API user info at once in
 * onViewCreated, registers as a user data listener for later changes, and unregisters in
 * onDestroyView. Steps move forward only through loadFragment, which also records the current step
 * in stage; back navigation pops the fragment back stack and lowers stage.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.fragments.DatePickerFragment;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.adapters.InterestsAdapter;
import com.brirenex.fuudly.objects.PhotoVideoObject;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class WelcomeActivity extends SuperActivity {

    /**
     * Index (0 to 3) of the step last requested; loadFragment sets it and onBackPressed lowers it
     * by one.
     */
    private int stage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The system UI layout flags exist from API 16 on; older devices skip them and lay the
        // content out under the status bar as usual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().getDecorView() //Lay out behind the system bars
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_welcome);

        // Only on a fresh start: after recreation the fragment manager restores the current step
        // and its back stack itself, so loading step 0 again would replace the restored step.
        if (savedInstanceState == null)
        {
            loadFragment(0);
        }

        // The inherited toolbar is hidden for the whole onboarding.
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has popped a step, so stage follows it, for example from 2 back to 1.
        stage--;
    }

    /**
     * Maps step 0 to 3 to its fragment and replaces whatever the container holds, with the open
     * transition; only those four indices map to a fragment.
     */
    private void loadFragment(int i)
    {
        BaseFragment f = null;
        switch (i)
        {
            case 0: f = new WelcomeFragment();          break;
            case 1: f = new WelcomeBioFragment();       break;
            case 2: f = new WelcomeFuudlersFragment();  break;
            case 3: f = new WelcomeInterestsFragment(); break;
        }


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, f);

        // Step 0 stays off the back stack, so back from step 1 returns to the greeting and back
        // from the greeting has nothing to pop and leaves the activity.
        if (i != 0)
        {
            ft.addToBackStack(null); //Eccetto che per il primo.
        }

        ft.commit();

        // commit() is asynchronous, so stage already names the requested step before its fragment
        // is on screen.
        stage = i;
    }

    /**
     * First step: greets the user by first name, shows the profile icon and lets them pick a new
     * photo; Next starts the upload of a picked photo and moves to step 1 without waiting for the
     * result.
     */
    public static class WelcomeFragment extends BaseFragment implements API.OnUserDataListener
    {
        TextView name;
        ImageView photo;
        TextView add_photo;

        /**
         * Null until PhotoChooserActivity returns a photo; a non-null value is what makes Next
         * upload.
         */
        PhotoVideoObject photoObject;
        ImageLoader iml = ImageLoader.getInstance();
        /** Repeats the animations until the view is destroyed. */
        final Handler h = new Handler();

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            //Setup buttons
            v.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photoObject != null)
                    {
                        //Upload the image if present
                        API.uploadProfileImage(photoObject).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean aBoolean) {
                                // A null answer counts as a failed upload, the same as false; the
                                // toast uses the application context because the user has already
                                // moved on to step 1.
                                if (aBoolean == null || !aBoolean) //Errore nell'upload
                                {
                                    Toast.makeText(Base.getContext(), "Errore durante l'upload della foto, riprovare", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    ((WelcomeActivity)getActivity()).loadFragment(1);
                }
            });

            // Both animation loops start only when isStarting() is true; they share the handler h,
            // which onDestroyView clears.
            if (isStarting())
            {
                playCircleAimation(v);
                playFloatingObjects(v);
            }

            photo = (ImageView) v.findViewById(R.id.photo);
            add_photo = (TextView) v.findViewById(R.id.add_photo);
            name = (TextView) v.findViewById(R.id.title);

            { //Set onclicks
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { //Start photo activity for result
                        startActivityForResult(new Intent(v.getContext(), PhotoChooserActivity.class), 0);
                    }
                });

                add_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(v.getContext(), PhotoChooserActivity.class), 0);
                    }
                });
            }

            // The cached user info is shown right away and the listener delivers later changes, so
            // both paths go through onUserData.
            if (API.getUserInfo() != null)
            {
                onUserData(API.getUserInfo());
            }
            API.addUserDataListener(this);

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Unregistering stops onUserData from writing into views that no longer exist.
            API.removeUserDataListener(this);
            // A null token removes every pending message and runnable on h, which ends both
            // repeating animation loops.
            h.removeCallbacksAndMessages(null);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Both photo and add_photo launch the chooser with request code 0; a cancelled chooser
            // leaves the current image as it is.
            if (requestCode == 0 && resultCode == Activity.RESULT_OK)
            {
                photoObject = PhotoChooserActivity.getPhoto();
                // Cancels a pending ImageLoader load into photo, so a late icon download cannot
                // overwrite the picked picture.
                iml.cancelDisplayTask(photo);
                photoObject.setImageViewThumb(photo);
            }
        }

        /**
         * Uses getView(), so it gives a result only while the fragment's view exists, that is from
         * onViewCreated to onDestroyView.
         */
        private float px(int dp) { //Converte da DP a Pixel
            return Utils.convertDpToPixel(dp, getView().getContext());
        }

        /**
         * Moves four decorative views by fixed dp offsets while fading each from opaque to
         * invisible over six seconds; for example animated_1 drifts 300 dp right and 300 dp down,
         * animated_4 180 dp left and 30 dp up.
         */
        private void playFloatingObjects(View v) {
            final View animated_1 = v.findViewById(R.id.animated_1);
            final View animated_2 = v.findViewById(R.id.animated_2);
            final View animated_3 = v.findViewById(R.id.animated_3);
            final View animated_4 = v.findViewById(R.id.animated_4);
            final int duration = 6000;
            final AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(animated_1, "translationX", px(300)))
                    .with(ObjectAnimator.ofFloat(animated_1, "translationY", px(300)))
                    .with(ObjectAnimator.ofFloat(animated_1, "alpha", 1, 0))

                    .with(ObjectAnimator.ofFloat(animated_2, "translationX", px(-300)))
                    .with(ObjectAnimator.ofFloat(animated_2, "translationY", px(250)))
                    .with(ObjectAnimator.ofFloat(animated_2, "alpha", 1, 0))

                    .with(ObjectAnimator.ofFloat(animated_3, "translationX", px(-160)))
                    .with(ObjectAnimator.ofFloat(animated_3, "translationY", px(-200)))
                    .with(ObjectAnimator.ofFloat(animated_3, "alpha", 1, 0))

                    .with(ObjectAnimator.ofFloat(animated_4, "translationX", px(-180)))
                    .with(ObjectAnimator.ofFloat(animated_4, "translationY", px(-30)))
                    .with(ObjectAnimator.ofFloat(animated_4, "alpha", 1, 0));
            anim.setDuration(duration).start();
            // The set is restarted every duration ms, so the animation loops until the view is
            // destroyed. The runnable posts itself again each time it runs.
            h.postDelayed(new Runnable() { //Repeat...
                @Override
                public void run() {
                    anim.start();
                    h.postDelayed(this, duration);
                }
            }, duration);
        }

        /**
         * Pulses the circle view: it grows from 1x to 6x its size while fading out over 2.5
         * seconds, and the same self-reposting runnable as in playFloatingObjects restarts it
         * every 2.5 seconds.
         */
        private void playCircleAimation(View v) {
            final View circle = v.findViewById(R.id.circle);
            final int duration = 2500;
            final AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(circle, "scaleX", 1, 6))
                    .with(ObjectAnimator.ofFloat(circle, "scaleY", 1, 6))
                    .with(ObjectAnimator.ofFloat(circle, "alpha", 1, 0));
            anim.setDuration(duration).start();
            h.postDelayed(new Runnable() { //Repeat...
                @Override
                public void run() {
                    anim.start();
                    h.postDelayed(this, duration);
                }
            }, duration);
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_welcome;
        }

        /**
         * Follower, follow and favourite updates do not affect this step, so these listener
         * callbacks do nothing.
         */
        @Override
        public void onFollowerUpdates() {

        }

        @Override
        public void onFollowUpdates() {

        }

        @Override
        public void onFavouriteUpdates() {

        }

        @Override
        public void onUserData(UserElement ue) {
            // The string resource and the first name are joined with no added space, so any
            // spacing comes from the resource; with a resource of "Hi " and the name "Anna" the
            // title reads "Hi Anna!".
            name.setText(getString(R.string.welcome) + ue.first_name + "!");
            iml.cancelDisplayTask(photo);
            iml.displayImage(ue.icon_url, photo);
        }
    }

    /**
     * Second step: edits birth date and bio and reads a city field, checks a minimum age, saves
     * through API.editProfile and moves to step 2 only after a successful save; Skip moves on
     * without saving.
     */
    public static class WelcomeBioFragment extends BaseFragment implements API.OnUserDataListener
    {

        EditText bornDate;
        EditText bio;
        EditText city;
        TextView title;
        /**
         * Object returned by clone() from the cached user info; edits go into it, and
         * API.setUserInfo installs it only after editProfile reports success.
         */
        UserElement ueCopy;
        /**
         * Date chosen in the picker; null until the picker first opens, and while null the age
         * check in onNextClick is skipped.
         */
        GregorianCalendar bornGC;

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            v.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClick();
                }
            });

            v.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WelcomeActivity)getActivity()).loadFragment(2);
                }
            });

            bornDate = (EditText) v.findViewById(R.id.bornDate);
            bio = (EditText) v.findViewById(R.id.bio);
            city = (EditText) v.findViewById(R.id.city);
            title = (TextView) v.findViewById(R.id.title);

            // With no input type and no long-press menu the keyboard never opens, so the date can
            // only be set through the picker.
            bornDate.setLongClickable(false);
            bornDate.setInputType(InputType.TYPE_NULL);
            // The first tap gives the field focus and opens the picker here; taps while it already
            // has focus arrive as clicks below.
            bornDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                    {
                        showDatePicker();
                    }
                }
            });

            bornDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });

            if (API.getUserInfo() != null)
            {
                onUserData(API.getUserInfo());
            }
            API.addUserDataListener(this);

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            API.removeUserDataListener(this);
        }

        private void showDatePicker()
        {
            // Initial picker date: a date picked earlier, else the stored birth date, else today.
            // Taking the stored birthdate shares that calendar object, so a pick also changes
            // ueCopy.birthdate.
            if (bornGC == null)
            {
                if (ueCopy != null && ueCopy.birthdate != null)
                {
                    bornGC = ueCopy.birthdate;
                } else
                {
                    bornGC = new GregorianCalendar();
                }
            }
            final DatePickerFragment ldpf = new DatePickerFragment();
            ldpf.setOnDateListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // DatePicker months start at 0 like GregorianCalendar months, so monthOfYear
                    // goes in unchanged.
                    bornGC.set(year, monthOfYear, dayOfMonth);
                    bornDate.setText(DateUtils.getLocalizedDate(bornGC.getTime()));
                }
            });
            // DATE is the day of the month, so the picker opens on the day held in bornGC.
            ldpf.setArguments(DatePickerFragment.makeBundle(bornGC.get(GregorianCalendar.YEAR),
                    bornGC.get(GregorianCalendar.MONTH), bornGC.get(GregorianCalendar.DATE)));
            ldpf.show(getChildFragmentManager(), null);
        }

        private void onNextClick(){
            // Before any user data has arrived, Next does nothing.
            if (ueCopy != null)
            {
                //check minimum age (13 years in days)
                if (bornGC != null && DateUtils.daysDiff(bornGC, new GregorianCalendar()) < 4745L){
                    // The limit 4745 is 13 × 365, so leap days are not counted in the minimum age.
                    bornDate.setError("Devi avere almeno 13 anni");
                    // If the field did not have focus, gaining it here also fires the focus
                    // listener, so the date picker opens right away.
                    bornDate.requestFocus();
                    return;
                }

                //Set base data
                ueCopy.birthdate = bornGC;
                ueCopy.bio = bio.getText().toString();

                //Prendi i dati geografici necessari
                String[] split = city.getText().toString().split(",");
                // The city text needs at least one comma: the first part becomes the city and the
                // last the nation, so "Rome, Lazio, Italy" gives city "Rome" and nation "Italy";
                // text without a comma leaves both fields unchanged.
                if (split.length >= 2){
                    ueCopy.city = split[0].trim();
                    ueCopy.nation = split[split.length - 1].trim();
                }

                //Salva dati
                API.editProfile(ueCopy).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean aBoolean) {
                        if (aBoolean != null && aBoolean)
                        {
                            // Only on success does the edited copy become the cached user info; on
                            // failure the page stays open with no message.
                            API.setUserInfo(ueCopy);
                            // A page left (back) before the answer no longer moves the onboarding on.
                            if (isAdded())
                                ((WelcomeActivity)getActivity()).loadFragment(2);
                        }
                    }
                });
            }
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_welcome_bio;
        }

        @Override
        public void onFollowerUpdates() {

        }

        @Override
        public void onFollowUpdates() {

        }

        @Override
        public void onFavouriteUpdates() {

        }

        /**
         * Each delivery replaces ueCopy with a new clone and refreshes the birth date and bio
         * fields; the city field is not filled, and a date already picked in bornGC is kept.
         */
        @Override
        public void onUserData(UserElement ue) {
            try {
                ueCopy = (UserElement) ue.clone();
                if (ueCopy.birthdate != null)
                {
                    bornDate.setText(DateUtils.getLocalizedDate(ueCopy.birthdate.getTime()));
                }

                bio.setText(ueCopy.bio);

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Third step: fetches suggested users and shows one adapter row per user; Next and Skip both
     * go to step 3.
     */
    public static class WelcomeFuudlersFragment extends BaseFragment implements API.OnUserDataListener {

        List<UsersElement> usersList;
        LinearLayout fuudlersLayout;
        TextView title;

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            fuudlersLayout = (LinearLayout) v.findViewById(R.id.fuudlersContainer);
            title = (TextView) v.findViewById(R.id.title);

            v.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WelcomeActivity)getActivity()).loadFragment(3);
                }
            });

            v.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WelcomeActivity)getActivity()).loadFragment(3);
                }
            });

            API.getSuggestedUsers().vai(new NetUtils.RequestListener<UsersElement[]>() {
                @Override
                public void onComplete(UsersElement[] usersElements) {
                    // A failed request (null) keeps the list shown.
                    if (usersElements == null) return;
                    // Arrays.asList is a fixed-size list backed by the array the request returned.
                    usersList = Arrays.asList(usersElements);
                    updateList();
                }
            });

            if (API.getUserInfo() != null)
            {
                onUserData(API.getUserInfo());
            }
            API.addUserDataListener(this);

        }

        private void updateList()
        {
            // Rows come straight from the adapter's getView with no convertView and are added to a
            // plain LinearLayout, so every row is built at once and none is recycled.
            GenericObjectAdapter goa = new GenericObjectAdapter((List) usersList);
            // Old rows are removed first, so a rebuild replaces the list instead of appending to
            // it.
            fuudlersLayout.removeAllViews();
            for (int i = 0; i < usersList.size(); i++)
            {
                View v = goa.getView(i, null, fuudlersLayout);
                fuudlersLayout.addView(v);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            API.removeUserDataListener(this);
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_welcome_fuudlers;
        }

        @Override
        public void onFollowerUpdates() {

        }

        @Override
        public void onFollowUpdates() {
            // A follow change rebuilds every row from the same usersList, so the rows are
            // regenerated from the current data.
            updateList();
        }

        @Override
        public void onFavouriteUpdates() {

        }

        /**
         * This step ignores user data; it registers only to receive onFollowUpdates.
         */
        @Override
        public void onUserData(UserElement ue) {

        }
    }

    /**
     * Last step: loads the default interests, marks those already in the user's hash tags, and on
     * Next stores the picked names, sends the welcome notice, saves the profile and opens
     * MainActivity in a cleared task.
     */
    public static class WelcomeInterestsFragment extends BaseFragment implements API.OnUserDataListener
    {
        /**
         * Interest elements from the server; onNextClick reads their selected flags to build the
         * hash tag list.
         */
        InterestsAdapter.InterestsElement[] interests;
        ListView listView;
        TextView title;
        UserElement ueCopy;

        private void loadInterests()
        {
            API.getDefaultInterests().vai(new NetUtils.RequestListener<InterestsAdapter.InterestsElement[]>() {
                @Override
                public void onComplete(InterestsAdapter.InterestsElement[] interestsElementses) {
                    if (interestsElementses == null)
                    {
                        Toast.makeText(Base.getContext(), "Errore nell'ottenere la lista degli interessi", Toast.LENGTH_LONG).show();
                        return;
                    }
                    interests = interestsElementses;
                    // setSelected needs both interests and ueCopy; it runs here and in onUserData,
                    // so whichever arrives second completes the preselection.
                    setSelected();

                    // Arrays.asList is backed by the interests array, so the adapter and
                    // onNextClick see the same element objects and the same selected flags.
                    InterestsAdapter ia = new InterestsAdapter(Arrays.asList(interests));
                    listView.setAdapter(ia);
                }
            });
        }

        @Override
        public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);

            v.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClick();
                }
            });
            listView = (ListView) v.findViewById(R.id.listView);
            View header = v.findViewById(R.id.header);
            title = (TextView) v.findViewById(R.id.title);

            // The header is detached from its parent first because a view can have only one
            // parent, and it gets AbsListView layout params because ListView children need them;
            // the interests are requested only when isStarting() is true.
            if (isStarting())
            {
                //Header
                ((ViewGroup)header.getParent()).removeView(header);
                header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                listView.addHeaderView(header);

                loadInterests();
            }

            if (API.getUserInfo() != null)
            {
                onUserData(API.getUserInfo());
            }
            API.addUserDataListener(this);

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            API.removeUserDataListener(this);
        }

        private void onNextClick(){
            //Crea una lista di interessi
            ArrayList<String> selectedInterests = new ArrayList<>();
            // interests is null until loadInterests completes, or when it failed: then none is picked.
            if (interests != null)
            for (InterestsAdapter.InterestsElement ie : interests){
                if (ie.selected)
                {
                    selectedInterests.add(ie.name);
                }
            }
            // Without user data the selection is dropped and only the welcome notice is sent; the
            // page then stays open.
            if (ueCopy != null)
            {
                ueCopy.hashTags = selectedInterests;
            }

            // The null listener means the result of the welcome notice is never checked.
            API.welcomeNotify().vai(NetUtils.Origin.WEB_NO_CACHE, null);

            //Salva interessi
            if (ueCopy != null)
            {
                API.editProfile(ueCopy).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean aBoolean) {
                        // A failed save only shows a warning: MainActivity opens either way, so
                        // the user is not held on this step.
                        if (aBoolean == null || !aBoolean)
                        {
                            Toast.makeText(Base.getContext(), "Errore durante il salvataggio delle impostazioni, riprovare su preferenze.", Toast.LENGTH_LONG).show();
                        }

                        //Nuova activity
                        Intent i = new Intent(getView().getContext(), MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the task, removing WelcomeActivity and
                        // its fragment back stack, so back from MainActivity cannot return to
                        // onboarding.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                        // Refreshes the cached user info from the server after the save.
                        API.updateUserInfo();
                    }
                });
            }
        }

        /**
         * Only ever sets flags to true, never clears them: with interests A, B and C and hash tags
         * [B], only B is marked, and marks from earlier calls stay. Each interest is compared with
         * each tag.
         */
        private void setSelected()
        {
            if (interests != null && ueCopy != null)
            {
                for (InterestsAdapter.InterestsElement ie : interests)
                {
                    //Searches for selected tags, then selects tag
                    for (String s : ueCopy.hashTags)
                    {
                        if (ie.name.equals(s))
                        {
                            ie.selected = true;
                        }
                    }
                }
            }
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_welcome_interests;
        }

        @Override
        public void onFollowerUpdates() {

        }

        @Override
        public void onFollowUpdates() {

        }

        @Override
        public void onFavouriteUpdates() {

        }

        @Override
        public void onUserData(UserElement ue) {
            try {
                // A failed clone leaves the previous ueCopy in place, null on the first call, and
                // setSelected still runs below.
                ueCopy = (UserElement) ue.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            setSelected();
        }
    }
}
