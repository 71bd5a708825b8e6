/*
 * Hosts a profile-editing form: the activity only attaches PlaceholderFragment, which fills the
 * fields from the current user record (API.getUserInfo, then later onUserData callbacks), checks
 * them on save and sends them back. A save edits a clone of the user record. It uploads any newly
 * chosen profile or cover photo first, then calls editProfile when the last upload finishes, or at
 * once when no photo was chosen. A shared requests counter drives a Handler loop that keeps an
 * ongoing notification up while calls are pending. When the counter reaches zero, the loop drops
 * the cached images and asks API to refresh the user data. The fragment is a user-data listener
 * from onViewCreated until onDestroyView.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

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
import com.brirenex.fuudly.objects.PhotoVideoObject;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.utils.FuudlyUtils;
import com.brirenex.fuudly.widget.CustomSwitch;

import java.util.Calendar;
import java.util.GregorianCalendar;

import widgets.TagEditText;

public class PreferencesActivity extends SuperActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences_actvity);

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a first start avoids stacking a second form in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }



    /**
     * Holds the form state: the chosen photos, the edited birthdate (bornGC) and gender (isMale),
     * and the requests counter shared by saveButton, the upload callbacks, editProfile and the
     * monitor loop.
     */
    public static class PlaceholderFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, API.OnUserDataListener {
        /**
         * Request codes for PhotoChooserActivity; onActivityResult uses them to decide whether the
         * chosen image fills the profile photo or the cover.
         */
        private static final int PHOTO = 0;
        private static final int COVER_PHOTO = 1;

        /**
         * Set only by onActivityResult; null means no new image was chosen for that slot, and
         * saveButton then skips that upload.
         */
        PhotoVideoObject photoObject;
        PhotoVideoObject coverPhotoObject;
        /**
         * The same id is used to post and to cancel the upload notification, so each repost
         * replaces the previous one instead of adding another.
         */
        private static final int NOTIFICATION_ID = 123;
        /**
         * to know if there exists a form error
         */
        boolean error = false;
        RadioGroup fuudlerType;
        /**
         * to keep reference of the last view with an error
         */
        View lastError;
        Spinner gender;

        ImageView photo, coverPhoto;
        View deleteProfile;
        EditText birthday, name, surname, email, homeLocation, password, phoneNumber, bio, blogName, blogUrl , chefName, chefAwards;
        TagEditText tags;
        CustomSwitch privacySwitch;
        ViewGroup chefExtra, blogExtra;
        NotificationManager nm;

        /**
         * Count of server calls still in flight for a save; each call increments it before
         * starting and its callback decrements it. The monitor loop treats zero as finished.
         */
        private int requests;
        private boolean uploadingErrors;
        /**
         * Created at field initialisation, so it posts to the looper of the thread that builds the
         * fragment.
         */
        private Handler requestsMonitorHandler = new Handler();

        /**
         * Birthdate being edited; it holds a clone of the user's date, so the picker can change it
         * in place without touching the user record.
         */
        GregorianCalendar bornGC = null;
        /**
         * Three states: true is male, false is female and null is undefined; saveButton turns it
         * into the gender string.
         */
        Boolean isMale;

        View saveBtn;

        public PlaceholderFragment() {

        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);


            // Both photo buttons open the same chooser; only the request code tells their results
            // apart.
            view.findViewById(R.id.selectPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(view.getContext(), PhotoChooserActivity.class), PHOTO);
                }
            });


            view.findViewById(R.id.selectCoverPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(view.getContext(), PhotoChooserActivity.class), COVER_PHOTO);
                }
            });

            view.findViewById(R.id.notifyManager).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotifySettingsActivity.startActivity(getActivity());
                }
            });

            saveBtn = view.findViewById(R.id.saveBtn);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveButton();
                }
            });
            name = (EditText) view.findViewById(R.id.name);
            surname = (EditText) view.findViewById(R.id.surname);
            birthday = (EditText) view.findViewById(R.id.birth_day);
            homeLocation = (EditText) view.findViewById(R.id.home_location);
            email = (EditText) view.findViewById(R.id.email);
            phoneNumber = (EditText) view.findViewById(R.id.phoneNumber);
            bio = (EditText) view.findViewById(R.id.overYou);
            password = (EditText) view.findViewById(R.id.password);
            tags = (TagEditText) view.findViewById(R.id.tags);
            gender = (Spinner) view.findViewById(R.id.gender_spinner);
            privacySwitch = (CustomSwitch) view.findViewById(R.id.privacySwitch);

            fuudlerType = (RadioGroup) view.findViewById(R.id.fuudlerType);
            chefExtra = (ViewGroup) view.findViewById(R.id.chefExtra);
            chefName = (EditText) view.findViewById(R.id.chefName);
            chefAwards = (EditText) view.findViewById(R.id.chefAward);

            blogExtra = (ViewGroup) view.findViewById(R.id.bloggerExtra);
            blogName = (EditText) view.findViewById(R.id.blogName);
            blogUrl = (EditText) view.findViewById(R.id.blogURL);

            deleteProfile = view.findViewById(R.id.deleteProfile);
            deleteProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {


                    // Deletion runs only from the confirm button, and only a true server result
                    // logs out and restarts at MainActivity; a null or false result leaves the
                    // user on this screen.
                    new AlertDialog.Builder(v.getContext()).setTitle("Eliminare il profilo?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            API.deleteAccount().vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                @Override
                                public void onComplete(Boolean result) {
                                    if (result != null && result) {
                                        API.logOut();
                                        // The activity is finished before MainActivity starts, so
                                        // this screen does not stay behind it.
                                        getActivity().finish();
                                        startActivity(new Intent(getActivity().getBaseContext(), MainActivity.class));
                                    }
                                }
                            });
                        }
                    }).setNegativeButton("No", null).setMessage("Questa operazione è irreversibile!").create().show();
                }
            });

            // Shows only the extra section that belongs to the chosen type. onUserData calls
            // check() on this group, which fires this listener, so the listener has to be set
            // before onUserData runs below.
            fuudlerType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    FuudlyUtils.animate(view);
                    switch (checkedId) {
                        case R.id.blogger:
                            blogExtra.setVisibility(View.VISIBLE);
                            chefExtra.setVisibility(View.GONE);
                            break;

                        case R.id.chef:
                            blogExtra.setVisibility(View.GONE);
                            chefExtra.setVisibility(View.VISIBLE);
                            break;

                        case R.id.fuudler:
                            blogExtra.setVisibility(View.GONE);
                            chefExtra.setVisibility(View.GONE);
                            break;
                    }
                }
            });
            // The order matters: onItemSelected and onUserData map MALE, FEMALE and UNDEFINED to
            // 0, 1 and 2.
            String[] genders = new String[]{"Uomo", "Donna", "Preferisco non dirlo"};

            // The adapter must be in place before onUserData calls setSelection, which needs the
            // three entries to exist.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genders);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gender.setAdapter(adapter);
            gender.setOnItemSelectedListener(this);


            photo = (ImageView) view.findViewById(R.id.photo);
            coverPhoto = (ImageView) view.findViewById(R.id.coverPhoto);

            tags.setTagDrawable(R.drawable.tag_background);

            // Fills the form at once when user data is already loaded; otherwise the listener
            // registered next fills it when the data arrives.
            if ((API.getUserInfo() != null)) {
                onUserData(API.getUserInfo());
            }
            API.addUserDataListener(this);
            // The first tap on an unfocused EditText only gives it focus and delivers no click, so
            // the focus listener opens the picker then; later taps on the focused field arrive as
            // clicks.
            birthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showDatePicker();


                    }
                }
            });

            birthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Unregisters so onUserData is no longer called on views that have been destroyed.
            API.removeUserDataListener(this);

        }

        /**
         * perform fields verification
         *
         * @return true if all fields are valid
         */
        private boolean checkFields() {
            // Clears the messages and flags of the previous check, so only the current errors are
            // shown.
            name.setError(null);
            surname.setError(null);
            email.setError(null);
            password.setError(null);
            error = false;

            lastError = null;


            // An empty password passes; a non-empty one needs at least 6 characters, so "abc12" (5
            // characters) fails.
            if (!password.getText().toString().isEmpty() && password.getText().toString().length() < 6) {
                setError(password, "La password deve essere lunga almeno 6 caratteri");
            }

            // Check for a valid email address.
            if (email.getText().toString().isEmpty()) {
                setError(email, "Inserisci un'email");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                setError(email, "Inserisci un'email valida");
            }

            // Check for a surname.
            if (surname.getText().toString().isEmpty()) {
                setError(surname, "Inserisci cognome");
            }

            // Check for a name.
            if (name.getText().toString().isEmpty()) {
                setError(name, "Inserisci nome");
            }


            // Fields are checked from password up to name and each failure overwrites lastError,
            // so the field checked last gets the focus: with an empty name and an invalid email,
            // the name field is focused and shaken.
            if (lastError != null) {
                lastError.requestFocus();
                //shaking
                float delta = Utils.convertDpToPixel(10);

                // Moves the field sideways by delta (10 dp converted to pixels) each way, three
                // swings over 600 ms, ending back at 0.
                ObjectAnimator anim = ObjectAnimator.ofFloat(lastError, "translationX", 0, -delta, 0, delta, 0, delta, 0);
                anim.setDuration(600);
                anim.start();

            }

            return !error;
        }

        /**
         * set an error for the view
         *
         * @param view  View with error
         * @param error Error message
         */
        private void setError(View view, String error) {
            // Any view can be flagged, but only EditText and CheckBox show a message; lastError
            // ends up as the last view flagged.
            lastError = view;
            this.error = true;
            if (view instanceof EditText) {
                EditText aux = ((EditText) view);
                aux.setError(error);
            }
            if (view instanceof CheckBox) {
                CheckBox aux = ((CheckBox) view);
                aux.setError(error);
            }


        }

        private void startRequestMonitor() {
            // post defers the first check until the current click handler returns. When the save
            // button triggers this, saveButton has by then already raised requests for the uploads
            // or for editProfile, so the loop does not stop on its first run.
            requestsMonitorHandler.post(new Runnable() {
                @Override
                public void run() {

                    // While calls are pending, it reposts the ongoing notification and checks
                    // again every 100 ms.
                    if (requests > 0) {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(Base.getContext());
                        builder.setOngoing(true).setContentTitle("Salvataggio informazioni utente in corso ...").setSmallIcon(R.mipmap.uploading);
                        nm.notify(NOTIFICATION_ID, builder.build());
                        requestsMonitorHandler.postDelayed(this, 100);


                    } else {
                        if (uploadingErrors) {
                            Toast.makeText(Base.getContext(), "Errore duarante l'aggiornamento del profilo utente", Toast.LENGTH_LONG).show();
                        }

                        // When the counter reaches zero, it removes the notification and drops the
                        // cached profile and cover images so the next display does not reuse the
                        // old copies. It then asks API to refresh the user data.
                        nm.cancel(NOTIFICATION_ID);
                        API.removeFromImageCache(API.getUserInfo().icon_url);
                        API.removeFromImageCache(API.getUserInfo().cover);
                        API.updateUserInfo();
                    }

                }
            });


        }

        public void saveButton() {

            try {
                // Nothing is sent and the monitor does not start when no user data is loaded or a
                // field is invalid.
                if (API.getUserInfo() != null && checkFields()) {

                    startRequestMonitor();

                    // Changes go to a clone, so the stored user record changes only through the
                    // later refresh; fields the form does not set keep their current values.
                    UserElement ueCopy = (UserElement) API.getUserInfo().clone();
                    ueCopy.hashTags = tags.getTags();
                    ueCopy.first_name = name.getText().toString();
                    ueCopy.last_name = surname.getText().toString();
                    ueCopy.blogName = blogName.getText().toString();
                    ueCopy.blogUrl = blogUrl.getText().toString();
                    ueCopy.chefAwards = chefAwards.getText().toString();
                    ueCopy.chefName = chefName.getText().toString();
                    ueCopy.birthdate = bornGC;
                    // The city is the text before the first comma and the nation the text after
                    // the last one, so "Roma, Lazio, Italia" gives Roma and Italia. With no comma
                    // the clone keeps its old city and nation. onUserData writes the same "city,
                    // nation" form.
                    String[] cityNation = homeLocation.getText().toString().split(",");

                    if (cityNation.length >= 2) {
                        ueCopy.city = cityNation[0].trim();
                        ueCopy.nation = cityNation[cityNation.length - 1].trim();

                    }

                    if (isMale == null) {
                        ueCopy.gender = "UNDEFINED";
                    } else if (isMale) {
                        ueCopy.gender = "MALE";
                    } else {
                        ueCopy.gender = "FEMALE";
                    }

                    ueCopy.email = email.getText().toString();
                    ueCopy.telephone = phoneNumber.getText().toString();
                    ueCopy.bio = bio.getText().toString();
                    ueCopy.publicProfile = privacySwitch.isOnLeft();
                    ueCopy.password = password.getText().toString();

                    // With no radio button checked, the clone keeps its current type.
                    switch (fuudlerType.getCheckedRadioButtonId()) {
                        case R.id.blogger:
                            ueCopy.type = "BLOGGER";
                            break;

                        case R.id.chef:
                            ueCopy.type = "CHEF";
                            break;

                        case R.id.fuudler:
                            ueCopy.type = "FUUDLER";
                            break;
                    }
                    // With no new photo the profile is saved at once; otherwise editProfile waits
                    // for the uploads' callbacks.
                    if((photoObject == null) && (coverPhotoObject == null)){
                        editProfile(ueCopy, null, null);

                    }

                    if (photoObject != null) {
                        final PhotoVideoObject.Size photoSize = photoObject.getScaledSizes();
                        // Each upload raises requests before it starts. Starting from zero with
                        // both photos chosen, the counter reaches 2, and only the callback that
                        // brings it back to 0 calls editProfile, passing the scaled sizes of both
                        // photos; with one photo it goes from 1 to 0.
                        requests++;
                        API.uploadProfileImage(photoObject).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                requests--;
                                // A failed upload only shows a toast; the profile is still saved
                                // once the counter reaches zero.
                                if (result == null || !result) {
                                    //errore
                                    Toast.makeText(Base.getContext(), "Errore durante l'upload dell'immagine profilo!", Toast.LENGTH_LONG).show();
                                }

                                if (requests == 0) {
                                    editProfile(ueCopy, photoSize, coverPhotoObject != null ? coverPhotoObject.getScaledSizes() : null);
                                }
                            }
                        });
                    }


                    if (coverPhotoObject != null) {
                        final PhotoVideoObject.Size coverSize = coverPhotoObject.getScaledSizes();
                        requests++;
                        API.uploadProfileImage(coverPhotoObject, true).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                requests--;
                                if (result == null || !result) {
                                    //errore
                                    Toast.makeText(Base.getContext(), "Errore durante l'upload della cover!", Toast.LENGTH_LONG).show();
                                }

                                if (requests == 0) {
                                    // Mirrors the profile-photo callback: it passes its own size
                                    // together with the profile photo's size when a profile photo
                                    // was chosen.
                                    editProfile(ueCopy, photoObject != null ? photoObject.getScaledSizes() : null, coverSize);
                                }
                            }
                        });
                    }

                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }


        /**
         * Counts itself in requests, so the monitor keeps the notification up until the save reply
         * arrives. A null result is reported as a network failure, and false shows no message.
         */
        private void editProfile(UserElement user, PhotoVideoObject.Size photoSize, PhotoVideoObject.Size coverSize) {
            requests++;
            API.editProfile(user, photoSize, coverSize).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                @Override
                public void onComplete(Boolean result) {
                    requests--;
                    if (result == null) {
                        Toast.makeText(Base.getContext(), "Errore durante il salvataggio, problema di rete.", Toast.LENGTH_LONG).show();
                    } else if (result) {
                        Toast.makeText(Base.getContext(), "Modifiche salvate!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is "Uomo", 1 "Donna"; "Preferisco non dirlo" leaves it null (UNDEFINED).
            if (position == 0) {
                isMale = true;
            } else if (position == 1) {
                isMale = false;
            } else {
                isMale = null;
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            isMale = null;
        }

        /**
         * Only successful returns are used; the chosen photo is read from PhotoChooserActivity and
         * shown as a thumbnail until the next save uploads it.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case PHOTO:
                        photoObject = PhotoChooserActivity.getPhoto();
                        photoObject.setImageViewThumb(photo);
                        break;

                    case COVER_PHOTO:
                        coverPhotoObject = PhotoChooserActivity.getPhoto();
                        coverPhotoObject.setImageViewThumb(coverPhoto);
                        break;
                }
            }
        }

        @Override
        public void onUserData(UserElement userElement) {

            final ImageLoader iml = ImageLoader.getInstance();
            if (userElement.birthdate != null) {
                // Cloned because showDatePicker changes bornGC in place; without the copy, picking
                // a date would alter the shared user record before any save.
                bornGC = (GregorianCalendar) userElement.birthdate.clone();
            }
            // Shows a gray placeholder and cancels any pending load for each view before starting
            // a new one, so an older load cannot land over the new image.
            coverPhoto.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.gray_iron)));
            photo.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.gray_iron)));

            iml.cancelDisplayTask(photo);
            iml.displayImage(userElement.icon_url, photo);

            iml.cancelDisplayTask(coverPhoto);
            iml.displayImage(userElement.cover, coverPhoto);

            name.setText(userElement.first_name);

            surname.setText(userElement.last_name);

            // The field is emptied first, so each call of this listener shows just these tags.
            tags.setText("");
            for (String hashTag : userElement.hashTags) {
                tags.addTag(hashTag);
            }

            blogName.setText(userElement.blogName);
            blogUrl.setText(userElement.blogUrl);
            chefName.setText(userElement.chefName);
            chefAwards.setText(userElement.chefAwards);

            // The spinner's selection listener keeps isMale in step with the position set here; a
            // gender string not listed leaves the spinner unchanged.
            switch (userElement.gender) {
                case "MALE":
                    gender.setSelection(0);
                    break;

                case "FEMALE":
                    gender.setSelection(1);
                    break;

                case "UNDEFINED":
                    gender.setSelection(2);
                    break;
            }

            // check() fires the type listener, which shows the matching extra section; a type
            // string not listed leaves the group unchanged.
            switch (userElement.type) {
                case "FUUDLER":
                    fuudlerType.check(R.id.fuudler);
                    break;

                case "BLOGGER":
                    fuudlerType.check(R.id.blogger);
                    break;

                case "CHEF":
                    fuudlerType.check(R.id.chef);
                    break;

            }

            if (userElement.birthdate != null) {
                // Set only when a birthdate is known; otherwise the field keeps its current text.
                birthday.setText(DateUtils.getSimpleTime(userElement.birthdate, "d/M/y"));
            }

            homeLocation.setText(userElement.city + ", " + userElement.nation);
            email.setText(userElement.email);
            phoneNumber.setText(userElement.telephone);
            bio.setText(userElement.bio);

            // A public profile is shown as the switch's left position, matching isOnLeft in
            // saveButton.
            if (userElement.publicProfile) {
                privacySwitch.moveToLeft();
            } else {
                privacySwitch.moveToRight();
            }
        }

        /**
         * The follow, follower and favourite callbacks of the listener need no action on this
         * screen.
         */
        @Override
        public void onFollowUpdates() {

        }

        @Override
        public void onFollowerUpdates() {

        }

        @Override
        public void onFavouriteUpdates() {

        }

        /**
         * shown is bornGC itself when one is set, so a picked date updates it in place. With no
         * birthdate, picking 1990, 4, 12 sets shown to 12 May 1990, since months are zero-based,
         * and stores it in bornGC.
         */
        private void showDatePicker() {
            // Defaults to today when no birthdate is known; it becomes the birthdate only once
            // the user sets a date.
            final GregorianCalendar shown = bornGC != null ? bornGC : new GregorianCalendar();
            DatePickerFragment newFragment = new DatePickerFragment();

            newFragment.setOnDateListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    shown.set(year, monthOfYear, dayOfMonth);
                    bornGC = shown;
                    birthday.setText(DateUtils.getLocalizedDate(bornGC.getTime()));

                }
            });

            // The dialog opens on the year, month and day held by shown.
            newFragment.setArguments(DatePickerFragment.makeBundle(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)));
            newFragment.show(getChildFragmentManager(), null);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // nm is set here, so the monitor loop depends on the fragment being attached before a
            // save.
            nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_preferences;
        }
    }

}
