/*
 * Shows a list of users and, through a toolbar switch, the same users as clustered avatar markers
 * on a Google map. A uid extra selects that user's followers or following, and no uid selects
 * suggested users. startActivity packs the extras, and PlaceholderFragment reads them in onAttach
 * and picks the request in listAPI. Users reach the map by two paths. onMapReady plots whatever
 * the list already holds, and extraListReturn plots later responses once the cluster manager
 * exists. A marker appears only after its user's avatar bitmap finishes loading.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.LoadingListGridFooterFragment;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.UsersAdapter;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;
import com.brirenex.fuudly.widget.CustomSwitch;

public class UsersActivity extends SuperActivity {

    public static final String UID = "uid";
    public static final String FOLLOWERS = "followers";

    /**
     * The two extras written here are read back by PlaceholderFragment.onAttach, so the keys must
     * stay in sync.
     */
    public static void startActivity(Activity activity, String uid, boolean followersM){
        Intent intent = new Intent(activity, UsersActivity.class);
        intent.putExtra(UID,uid);
        intent.putExtra(FOLLOWERS,followersM);
        activity.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        // On recreation the fragment manager restores the existing fragment, so it is added only
        // on first creation to avoid a duplicate in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * The base class loads list pages and renders the list. This class adds the map view,
     * clustering of users by position, and marker-click navigation.
     */
    public static class PlaceholderFragment extends LoadingListGridFooterFragment<UsersElement,UsersAdapter> implements CustomSwitch.onSwitchChangrListener, API.OnUserDataListener, ClusterManager.OnClusterItemClickListener<PlaceholderFragment.ClusterUserElement> {

        SupportMapFragment mapFragment;
        GoogleMap map;
        /**
         * Stays null until the map is ready, and extraListReturn uses that to skip map work for
         * responses that arrive earlier.
         */
        private ClusterManager<ClusterUserElement> mClusterManager;
        private String uid;
        private Boolean followers=false;


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Intent i = activity.getIntent();
            uid = i.getStringExtra(UID);
            // When the extra is missing this defaults to true, but the value is only consulted
            // when uid is non-null.
            followers = i.getBooleanExtra(FOLLOWERS,true);
        }

        @Override
        public void onFavouriteUpdates() {

        }

        @Override
        public void onFollowUpdates() {
            // Follow state is shown in the rows, so the active adapter is redrawn when it changes
            // elsewhere.
            activeAdapter().notifyDataSetChanged();
        }

        @Override
        public void onFollowerUpdates() {
            activeAdapter().notifyDataSetChanged();
        }

        @Override
        public void onUserData(UserElement userElement) {


        }

        @Override
        protected UsersAdapter getAdapt(int activeList) {
            // The adapter wraps the list at index activeList() in aList.
            return new UsersAdapter(aList.get(activeList()));
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            CustomSwitch cs = new CustomSwitch(getActivity());
            cs.setLeftImageResource(R.drawable.swtich_elenco);
            cs.setRightImageResource(R.drawable.switch_mappa);
            ((SuperActivity)getActivity()).getToolbar().addView(cs);
            mapFragment =  (SupportMapFragment ) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    setUpClusterer();
                    // The map can become ready after the first page has loaded, so users already
                    // in the first list are plotted here. Later responses go through
                    // extraListReturn instead.
                    if (!aList.get(0).isEmpty())
                    setUsersMap(aList.get(0).toArray(new UsersElement[0]));
                    // This does nothing if setUsersMap has not yet computed any bounds.
                    zoomToMarkers();
                }
            });

            // INVISIBLE rather than GONE keeps the map laid out with a real width, which
            // setUsersMap requires before it builds bounds and zooms.
            getView().findViewById(R.id.map).setVisibility(View.INVISIBLE);
            cs.setOnSwitchChangeListener(this);

        }

        /**
         * Bounds of the users last plotted with a position, kept so the zoom can be replayed once
         * the map is ready.
         */
        private LatLngBounds markersBounds;

        private void zoomToMarkers(){
            if (markersBounds==null)return;
            // A 35 dp margin keeps the outermost markers off the map edges, for example about 105
            // px at 3x density.
            int padding = (int) Utils.convertDpToPixel(35, getActivity()); // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(markersBounds, padding);
            map.animateCamera(cu);
        }

        @Override
        public void onSwitchChanged(boolean isOnLeft) {
            // Slide is used from Lollipop, Fade on KitKat, and there is no animation on older
            // releases, where this TransitionManager API is not available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TransitionManager.beginDelayedTransition((ViewGroup) getView(), new Slide());

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition((ViewGroup) getView(), new Fade());
            }
            // The right side of the switch shows the map and hides the list (pa(0)). The left side
            // reverses both.
            if (!isOnLeft) {
                mapFragment.getView().setVisibility(View.VISIBLE);
                pa(0).setVisibility(View.GONE);
            }else {
                mapFragment.getView().setVisibility(View.INVISIBLE);
                pa(0).setVisibility(View.VISIBLE);
            }
        }

        private void setUpClusterer() {

            // This gives the map a fixed starting camera at zoom 10 until zoomToMarkers moves it
            // to the users.
            LatLng start = new LatLng(51.503186, -0.126446);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start,10));
            // Initialize the manager with the context and the map.
            mClusterManager = new ClusterManager<ClusterUserElement>(getActivity(), map);
            // The fragment handles item clicks, and PersonRenderer draws every item and cluster.
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setRenderer(new PersonRenderer());

            // Point the map's listeners at the listeners implemented by the cluster
            // manager.
            map.setOnCameraChangeListener(mClusterManager);
            // Camera changes trigger reclustering, and marker clicks are routed to the cluster
            // manager so item listeners fire.
            map.setOnMarkerClickListener(mClusterManager);

        }

        /**
         * Draws a lone user as an icon built from the avatar. Groups of two or more fall back to
         * the default cluster bubble.
         */
        private class PersonRenderer extends DefaultClusterRenderer<ClusterUserElement> {
            private final IconGenerator mIconGenerator = new IconGenerator(getActivity().getApplicationContext());
            private final ImageView mImageView;
            public PersonRenderer() {
                super(getActivity().getApplicationContext(), map, mClusterManager);
                // A single 50 dp ImageView is reused for every marker. IconGenerator snapshots its
                // current content, so the image must be set before makeIcon.
                mImageView = new ImageView(getActivity());
                int dimension = (int) Utils.convertDpToPixel(50, getActivity());
                mImageView.setLayoutParams(new ViewGroup.LayoutParams(dimension,dimension));
                mIconGenerator.setContentView(mImageView);

            }

            @Override
            protected void onBeforeClusterItemRendered(ClusterUserElement person, MarkerOptions markerOptions) {
                // Draw a single person.
                // Set the info window to show their name.
                mImageView.setImageBitmap(person.bitmap);
                // Captures the ImageView as it is now, so each marker keeps its own avatar even
                // though the view is reused.
                Bitmap icon = mIconGenerator.makeIcon();
                markerOptions.title(person.element.first_name).icon(BitmapDescriptorFactory.fromBitmap(icon));
            }

            @Override
            protected boolean shouldRenderAsCluster(Cluster<ClusterUserElement> cluster) {
                // Render as cluster only when it holds more than one person.
                return cluster.getSize() > 1;
            }
        }


        @Override
        public void onStart() {
            super.onStart();
            // The listener is registered only between onStart and onStop, so updates never reach a
            // stopped fragment.
            API.addUserDataListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            API.removeUserDataListener(this);

        }

        @Override
        protected BaseDo listAPI(int n_request,String offset,String limit,String... para) {

            // Followers and following are requested without offset or limit and also set the
            // screen title. Only suggested users are paged by offset and limit.
            if (uid != null) {
                if (followers) {
                    getActivity().setTitle("Followers");
                    return API.getUserFollowers(uid);
                }else{
                    getActivity().setTitle("Following");
                    return API.getUserFollowing(uid);
                }
            }
            else
                return API.getSuggestedUsers().limit(offset, limit);
        }

        @Override
        public int START_N(){
            return 0;
        }

        @Override
        public int ITEMS_N() {
            // With a uid the whole list comes in one request, and the reported item count becomes
            // Integer.MAX_VALUE instead of the base value.
            if (uid!=null)
                return Integer.MAX_VALUE;
            return super.ITEMS_N();
        }

        @Override
        protected UsersElement[] extraListReturn(int n_request, UsersElement[] response, boolean isNew) {
            // A fresh response (isNew) first clears the old markers, and later pages add to them.
            // Before the map is ready nothing is plotted here.
            if (mClusterManager!=null) {
                if (isNew) {
                    mClusterManager.clearItems();
                }
                setUsersMap(response);
            }
            return super.extraListReturn(n_request, response, isNew);
        }

        @Override
        public boolean isPaged() {
            return false;
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_users;
        }

        private void setUsersMap(UsersElement[] array){
            // A null response is treated as a connection failure: a toast is shown and the map is
            // left untouched.
            if (array==null) {
                Toast.makeText(Base.getContext(), "Errore di connessione", Toast.LENGTH_LONG).show();
                return;
            }

                boolean modified= false;

                ImageLoader imageLoader = ImageLoader.getInstance();
                LatLngBounds.Builder builder = LatLngBounds.builder();
                // Users without a position are skipped, both for markers and for the bounds.
                for (final UsersElement u : array) {
                    if (u.getPosition() != null) {
                        modified = true;
                        builder.include(u.getPosition());
                        // Each avatar is loaded at 64x64, and the marker is added and reclustered
                        // only when loading completes. A user whose image fails to load gets no
                        // marker.
                        imageLoader.loadImage(u.icon_url, new ImageSize(64, 64), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mClusterManager.addItem(new ClusterUserElement(u, loadedImage));
                                mClusterManager.cluster();
                            }
                        });
                    }
                }
                // newLatLngBounds needs a laid-out map, so the bounds are built and applied only
                // when at least one user had a position and the map view has a non-zero width.
                // Otherwise the previous bounds stay.
                if (modified && mapFragment.getView()!=null&&mapFragment.getView().getWidth()!=0) {
                    markersBounds = builder.build();
                    zoomToMarkers();
                }

        }

        @Override
        public boolean onClusterItemClick(ClusterUserElement clusterUserElement) {
            // Opens the user's profile. Returning true consumes the click, so the map's default
            // marker handling does not run.
            UserActivity.startActivity(getActivity(),clusterUserElement.element);
            return true;
        }

        /**
         * Pairs a user with its loaded avatar so the renderer can draw it. The position comes
         * straight from the user.
         */
        public class ClusterUserElement implements ClusterItem {
           public final UsersElement element;
           public final Bitmap bitmap;
            public ClusterUserElement(UsersElement element,Bitmap bitmap){
                this.element=element;
                this.bitmap=bitmap;
            }
            @Override
            public LatLng getPosition() {
                return element.getPosition();
            }
        }
    }


}
