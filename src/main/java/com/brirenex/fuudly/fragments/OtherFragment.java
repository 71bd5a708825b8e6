/*
 * Menu screen that shows the signed-in user's name and photo, with rows that each open another
 * activity, plus a log-out row. onStart fills in the user from API.getUserInfo when it is already
 * available and then registers for user-data callbacks, and onStop removes the registration, so
 * onUserData only updates the screen between those two calls. Both paths go through setUserData,
 * which also shows the follow-request row only for non-public profiles.
 */
package com.brirenex.fuudly.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.CartActivity;
import com.brirenex.fuudly.activitys.FollowRequestActivity;
import com.brirenex.fuudly.activitys.FuudlyBookActivity;
import com.brirenex.fuudly.activitys.MessagesUsersActivity;
import com.brirenex.fuudly.activitys.NewRecipeActivity;
import com.brirenex.fuudly.activitys.NewUsersActivity;
import com.brirenex.fuudly.activitys.PreferencesActivity;
import com.brirenex.fuudly.activitys.PrizeActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.objects.UserElement;

public class OtherFragment extends BaseFragment implements MainActivity.TitledFragment, API.OnUserDataListener {


    TextView userName;
    ImageView userPhoto;
    View followersRequest;
    TextView goToProfile, logOut;

    public OtherFragment() {
    }

    public static OtherFragment newInstance(){
        OtherFragment instance = new OtherFragment();
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When no user info is available yet, the fields stay as laid out until onUserData
        // delivers one.
        if (API.getUserInfo() != null)
            setUserData(API.getUserInfo());
        // Registered after the immediate fill so later changes keep the screen current.
        API.addUserDataListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the listener is never left registered while
        // the fragment is stopped.
        API.removeUserDataListener(this);
    }

    @Override
    public String getTitle() {
        // Uses the app context, so the title can be read even when the fragment is not attached.
        return Base.getContext().getString(R.string.other);
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // These views are looked up here, and onViewCreated runs before onStart, so setUserData
        // finds them set when onStart calls it.
        userName = (TextView) root.findViewById(R.id.userName);
        userPhoto = (ImageView) root.findViewById(R.id.userImage);
        root.findViewById(R.id.messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(view.getContext(), MessagesUsersActivity.class));
            }
        });
        root.findViewById(R.id.fuudler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewUsersActivity.startActivity(getActivity());
            }
        });
        root.findViewById(R.id.fuudlyBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(view.getContext(), FuudlyBookActivity.class));
            }
        });
        root.findViewById(R.id.fuudlyPoints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrizeActivity.startActivity(getActivity());
            }
        });
        root.findViewById(R.id.newRecipe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(view.getContext(), NewRecipeActivity.class));
            }
        });
        root.findViewById(R.id.profileSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(view.getContext(), PreferencesActivity.class));
            }
        });
        root.findViewById(R.id.shoppingCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(view.getContext(), CartActivity.class));
            }
        });
        // Kept as a field because setUserData switches its visibility on every user update.
        followersRequest = root.findViewById(R.id.followersRequest);
        followersRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(view.getContext(), FollowRequestActivity.class));
            }
        });
        root.findViewById(R.id.goToProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UserActivity.class));
            }
        });
        root.findViewById(R.id.logOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the session, finishes the host activity and starts MainActivity; finish()
                // does not detach the fragment at once, so getActivity() still returns the
                // activity for the last call.
                API.logOut();
                getActivity().finish();
                startActivity(new Intent(getActivity().getBaseContext(), MainActivity.class));
            }
        });

    }

    /**
     * Follower, favourite and follow changes do not touch anything this screen shows, so these
     * callbacks do nothing.
     */
    @Override
    public void onFollowerUpdates() {

    }

    @Override
    public void onFavouriteUpdates() {

    }

    @Override
    public void onFollowUpdates() {

    }

    @Override
    public void onUserData(UserElement user) {
        setUserData(user);
    }

    private void setUserData(UserElement user){
        // First and last name are joined with one space; a null part would appear as the text
        // "null".
        userName.setText(user.first_name + " " + user.last_name);
        ImageLoader.getInstance().displayImage(user.icon_url, userPhoto);
        // Public profiles hide the follow-request row; private ones show it.
        if (user.publicProfile){
            followersRequest.setVisibility(View.GONE);
        }else{
            followersRequest.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_other;
    }
}
