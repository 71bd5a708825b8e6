package com.brirenex.fuudly.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.MainMenuListAdapter;
import com.brirenex.fuudly.objects.MainMenuObjects;
import com.brirenex.fuudly.objects.MenuElement;

/**
 * Base of the app's screens: the layout's toolbar becomes the action bar, the layout is wrapped in
 * a side menu of the main sections, the action bar carries the notifications item, and a location
 * client is kept connected while the screen is started. Every resumed screen counts in
 * Base.runningInstances, which Push reads to choose between a status-bar and an in-app
 * notification.
 */
public class SuperActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Position in MainMenuObjects.menuElements of the section MainActivity has to show.
     */
    public static final String MENU_POSITION = "menu_position";
    /**
     * Put by Push on the intents of its notifications.
     */
    public static final String NOTIFY_ID = "notify_id";

    protected Toolbar toolbar;
    protected MenuItem notifyMenu;
    protected GoogleApiClient mGoogleApiClient;
    protected DrawerLayout drawerLayout;
    protected ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        // A screen opened from a notification marks that notification read.
        if (savedInstanceState == null) {
            markNotifyRead(getIntent());
        }

        // Every screen needs a logged-in user: without one (at first start, after a logout) the
        // login screen takes over.
        if (!API.isLogged()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * The layout goes inside a drawer whose side list holds the main sections; its toolbar, when
     * it has one, becomes the action bar with an up arrow.
     */
    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.side_menu, null);
        ViewGroup content = (ViewGroup) drawerLayout.findViewById(R.id.sideMenuContent);
        getLayoutInflater().inflate(layoutResID, content, true);
        super.setContentView(drawerLayout);

        menuList = (ListView) drawerLayout.findViewById(R.id.sideMenuList);
        menuList.setAdapter(new MainMenuListAdapter());
        menuList.setOnItemClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showMenuSection(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        markNotifyRead(intent);
        showMenuSection(intent);
    }

    private void showMenuSection(Intent intent) {
        int position = intent.getIntExtra(MENU_POSITION, -1);
        if (position >= 0 && position < MainMenuObjects.menuElements.size()) {
            onMenuItemClick(MainMenuObjects.menuElements.get(position));
        }
    }

    private void markNotifyRead(Intent intent) {
        String notifyId = intent.getStringExtra(NOTIFY_ID);
        if (notifyId != null) {
            API.notificationRead(notifyId).vai(NetUtils.Origin.WEB_NO_CACHE, null);
        }
    }

    /**
     * Shows a main section: MainActivity turns its pager to it, any other screen opens MainActivity
     * on it. Elements that are not in the menu are ignored.
     */
    public void onMenuItemClick(MenuElement menuElement) {
        int position = MainMenuObjects.menuElements.indexOf(menuElement);
        if (position < 0) {
            return;
        }
        if (this instanceof MainActivity) {
            ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
            if (pager != null) {
                pager.setCurrentItem(position, false);
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MENU_POSITION, position);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Clicks of the side menu; subclasses listening to other lists hand those on to here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == menuList) {
            drawerLayout.closeDrawer(GravityCompat.START);
            onMenuItemClick((MenuElement) parent.getItemAtPosition(position));
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.super_activity, menu);
        notifyMenu = menu.findItem(R.id.notifyMenu);
        // The list of notifications does not offer itself.
        notifyMenu.setVisible(!(this instanceof NotificationsActivity));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.notifyMenu:
                startActivity(new Intent(this, NotificationsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Base.runningInstances++;
    }

    @Override
    protected void onPause() {
        Base.runningInstances--;
        super.onPause();
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
