/*
 * Shows a user's profile with their stream underneath. The activity passes the UsersElement from
 * its start intent into a nested UserFragment. That fragment requests the user record as the list
 * head and the user's stream as the list. headPost fills the header, decides whether the profile
 * is visible and adds either a visual-book header or a private-profile header. The cover image is
 * loaded, shrunk by 16 and blurred off the main thread. A scroll listener collapses the photo area
 * toward the toolbar while fading in the blurred cover and the toolbar title.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.utils.BlurUtils;
import com.brirenex.cavagrande.utils.ImageUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.fragments.ElementsListFragment;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import widgets.HeaderFooterRecyclerView;
import widgets.LineSwipe;

public class UserActivity extends SuperActivity {

    /**
     * Key for both the intent extra and the fragment argument, so the activity can copy the extra
     * straight into the fragment's bundle.
     */
    public static final String USER_ELEMENT = "user_element";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Jelly Bean on, the layout may extend under the status bar while insets stay stable,
        // so the cover can sit behind the toolbar, which is made transparent later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_user);


        // The fragment and its arguments are built on every onCreate, but they are only added when
        // there is no saved state. After recreation, the fragment manager restores the earlier
        // fragment and this instance goes unused.
        UserFragment f = new UserFragment();
        Bundle b = new Bundle();
        // The extra may be missing, for example when the activity is started without
        // getStartIntent. handleBundle then falls back to API.getUserInfo().
        b.putSerializable(USER_ELEMENT, getIntent().getSerializableExtra(USER_ELEMENT));
        f.setArguments(b);
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, f)
                    .commit();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void startActivity(Context c, UsersElement ue) {
        // The activity opens only when the user has a non-empty id. Otherwise a toast is shown
        // and nothing starts.
        if (ue.id != null && !ue.id.isEmpty()) {
            c.startActivity(getStartIntent(c, ue));
        } else Toast.makeText(c, "Id non valido", Toast.LENGTH_LONG).show();

    }

    /**
     * Puts the element in as a Serializable extra under USER_ELEMENT. Unlike startActivity, it
     * does not check the id.
     */
    public static Intent getStartIntent(Context c, UsersElement ue) {
        Intent i = new Intent(c, UserActivity.class);
        i.putExtra(USER_ELEMENT, ue);
        return i;
    }


    /**
     * Profile screen: the head request returns the user record and the single list shows that
     * user's stream. While its view exists, it is registered with API for user-data and
     * stream-update callbacks.
     */
    public static class UserFragment extends ElementsListFragment<StreamElement> implements API.OnUserDataListener, API.OnStreamUpdateListener {
        private ViewGroup photoContainer;
        private ImageView photoUser;
        UsersElement usersElement;
        /**
         * Cover URL last passed to loadBackgroundImage, compared there to avoid reloading the same
         * image.
         */
        String loadedUrl = "";

        Bitmap loadedImage;
        private ImageView tempImg, img;
        private ImageView imgBlur;

        TextView
                name,
                receiptCount,
                mediaCount,
                followerCount,
                followingCount,
                locationStatus,
                visualBookText;
        Button followBtn;
        View messagesBtn;
        View privateView;
        View visualBookView;
        boolean disableHeadListener = false;

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_user;
        }

        @Override
        protected int getListID(int index) {
            // There is only one list, so every index maps to the same RecyclerView.
            return R.id.user_stream;
        }

        @Override
        protected void handleBundle(Bundle bundle) {
            super.handleBundle(bundle);
            // If the argument is missing, the signed-in user's info is shown instead.
            usersElement = (UsersElement) bundle.getSerializable(USER_ELEMENT);
            if (usersElement == null) usersElement = API.getUserInfo();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ((SuperActivity) getActivity()).getToolbar().setTitleTextColor(ElementViewerFragment.adjustAlpha(0xFFFFFFFF, 0f));

            ((SuperActivity) getActivity()).getToolbar().setBackgroundResource(android.R.color.transparent);

            // The blurred cover starts invisible and is faded in by onScrolled. imgBlur is already
            // bound here because onViewCreated runs before onActivityCreated.
            ViewHelper.setAlpha(imgBlur, 0f);
            // This listener is removed again in onDestroyView.
            it(0).addOnScrollListener(onScrollListener);
            DoHead();
        }

        @Override
        protected BaseDo headAPI(Object... params) {
            // Uses the id from the bundle element; headPost later replaces usersElement with the
            // full UserElement returned here.
            return API.getUser(usersElement.id);
        }

        @Override
        protected BaseDo listAPI(int index, final String start, final String items, String... parameters) {
            // start and items are passed through as the paging window; the second stream argument
            // is null.
            return API.getUserStream(usersElement.id, null).limit(start, items);
        }


        @Override
        protected void headPost(Object result) {
            // Empty results are dropped, as are results that arrive after the fragment is
            // detached, because the steps below use resources and views that need an attached
            // fragment.
            if (result == null || !isAdded()) return;
            final UserElement u = (UserElement) result;
            usersElement = u;

            // The content-view event is sent only for results that did not come from the cache.
            if (lastOriginHead != NetUtils.Origin.CACHE) {

                Bundle parameters = new Bundle();
                parameters.putString("fb_content_id", usersElement.id);
                parameters.putString("fb_content_type", "USER");
                parameters.putString("fb_description", u.first_name + " " + u.last_name);
                Base.trackFB("fb_mobile_content_view", null, parameters);

            }

            // Content counts as visible for public profiles, for users the signed-in user follows,
            // and for the signed-in user's own profile. invisibleProfile then controls the list
            // footer in footer_got and footer_error.
            if (u.publicProfile || API.isFollowing(u) || u.id.equals(API.getUserId())) {
                invisibleProfile = false;
                // The visual-book header appears only when recipes plus media exceed 2; for
                // example, 2 recipes and 1 media item give 3 and show it. The getParent check
                // keeps a repeated headPost from adding the same view twice.
                if (u.receiptCount + u.countMedia > 2) {
                    if (visualBookView.getParent() == null)
                        ((HeaderFooterRecyclerView) it(0)).addHeader(visualBookView);
                    visualBookText.setText(getString(R.string.discover_visualbook) + u.first_name);
                }
            } else {
                invisibleProfile = true;
                // Same guard as for the visual-book header: the private header is added only if it
                // is not already attached.
                if (privateView.getParent() == null)
                    ((HeaderFooterRecyclerView) it(0)).addHeader(privateView);
            }


            setTitle(u.first_name + " " + u.last_name);
            ImageLoader il = ImageLoader.getInstance();
            // The cover is reloaded only if its URL differs from the one last requested.
            loadBackgroundImage(u.cover);
            il.displayImage(u.icon_url, photoUser);
            name.setText(u.first_name + " " + u.last_name);
            locationStatus.setText(u.city + " " + u.nation + "\n" + u.getTypeString());

            receiptCount.setText("" + u.receiptCount);

            if (u.countFollowers > 1) followerCount.setText("" + u.countFollowers);
            else followerCount.setText("" + u.countFollowers);
            followingCount.setText("" + u.countFollowing);
            mediaCount.setText("" + u.countMedia);

            ((View) mediaCount.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (u != null)
                        SearchActivity.startActivity(getActivity(), u.first_name + " " + u.last_name, "media_of:" + u.username);
                }
            });
            ((View) receiptCount.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (u != null)
                        SearchActivity.startActivity(getActivity(), u.first_name + " " + u.last_name, "recipes_of:" + u.username);
                }
            });

            ((View) followingCount.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag tells the two lists apart: false comes from the following counter,
                    // true from the follower counter below.
                    UsersActivity.startActivity(getActivity(), u.id, false);
                }
            });
            ((View) followerCount.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UsersActivity.startActivity(getActivity(), u.id, true);
                }
            });
            // Redraws the list so that headers added above and the footer visibility take effect.
            adapter.notifyDataSetChanged();
        }

        /**
         * Written only by headPost; while it is true, the list footer is hidden after both
         * successful and failed page loads.
         */
        boolean invisibleProfile = false;

        @Override
        protected void footer_got(int pos) {
            super.footer_got(pos);
            if (invisibleProfile) footer[0].setVisibility(View.GONE);
            else footer[0].setVisibility(View.VISIBLE);
        }

        @Override
        protected void footer_error(int pos) {
            super.footer_error(pos);
            if (invisibleProfile) footer[0].setVisibility(View.GONE);
            else footer[0].setVisibility(View.VISIBLE);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            photoContainer = (ViewGroup) view.findViewById(R.id.photoContainer);

            // One-shot layout listener. After the first layout, it runs the scroll handler with a
            // zero delta so the photo container and progress bar get their initial size before any
            // scrolling, then unregisters itself.
            photoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onScrollListener.onScrolled(it(0), 0, 0);
                    photoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            img = (ImageView) photoContainer.findViewById(R.id.photo);
            imgBlur = (ImageView) photoContainer.findViewById(R.id.photoBlur);
            tempImg = (ImageView) view.findViewById(R.id.photoTemp);
            photoUser = (ImageView) view.findViewById(R.id.user_photo);
            name = (TextView) view.findViewById(R.id.user_name);
            receiptCount = (TextView) view.findViewById(R.id.recipesCount);
            followerCount = (TextView) view.findViewById(R.id.followerCount);

            followingCount = (TextView) view.findViewById(R.id.followingCount);
            mediaCount = (TextView) view.findViewById(R.id.countMedia);
            locationStatus = (TextView) view
                    .findViewById(R.id.locationStatus);
            messagesBtn = view.findViewById(R.id.messages);
            followBtn = (Button) view.findViewById(R.id.follow);

            // Without a user id, the host activity is closed, and none of the header views below
            // are set up or registered.
            if (usersElement != null && usersElement.id != null) {
                // Own profile: the follow and message buttons are hidden, and a header offering
                // status writing and media publishing is added above the stream.
                if (usersElement.id.equals(API.getUserId())) {
                    followBtn.setVisibility(View.GONE);
                    messagesBtn.setVisibility(View.GONE);
                    HeaderFooterRecyclerView r = ((HeaderFooterRecyclerView) it(0));
                    View publicate = LayoutInflater.from(view.getContext()).inflate(R.layout.user_stream_header, r, false);
                    r.addHeader(publicate);
                    publicate.findViewById(R.id.writeStatus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), WriteStatusActivity.class));
                        }
                    });
                    publicate.findViewById(R.id.publishMedia).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the same screen as writeStatus but with the photo_chooser
                            // extra set to true.
                            Intent i = new Intent(getActivity(), WriteStatusActivity.class);
                            i.putExtra("photo_chooser", true);
                            startActivity(i);
                        }
                    });
                }
                // Both views are inflated with attachToRoot false and are added as list headers
                // only later, in headPost, depending on whether the profile is visible.
                privateView = LayoutInflater.from(view.getContext()).inflate(R.layout.private_profile, it(0), false);
                visualBookView = LayoutInflater.from(view.getContext()).inflate(R.layout.visual_book_head, it(0), false);
                visualBookText = (TextView) visualBookView.findViewById(R.id.visualBookText);
                visualBookView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VisualBook.startActivity(getActivity(), usersElement);
                    }
                });


                followBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The follow request bypasses the cache. The button's look is not changed
                        // here; it changes in onFollowUpdates when API reports follow changes.
                        API.follow(usersElement).vai(NetUtils.Origin.WEB_NO_CACHE, null);
                    }
                });
                photoUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (usersElement.icon_url != null)
                            ImageUtils.openImageViewer(getActivity(), new String[]{usersElement.icon_url}, photoUser);
                    }
                });

                final ViewGroup headerContent = (ViewGroup) view.findViewById(R.id.headerContent);
                final View toolbar = ((SuperActivity) getActivity()).getToolbar();
                // This listener stays registered. On every layout pass it sets the top margin of
                // both the header content and the swipe view pa(0) to the toolbar's bottom edge.
                toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ((ViewGroup.MarginLayoutParams) headerContent.getLayoutParams()).topMargin = toolbar.getBottom();
                        ((ViewGroup.MarginLayoutParams) pa(0).getLayoutParams()).topMargin = toolbar.getBottom();
                    }
                });
                messagesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        API.openChatWithUser(usersElement, getActivity());
                    }
                });

                // Sets the follow button to its current state before the listeners are registered,
                // so it is right even if no update ever arrives.
                onFollowUpdates();
                // Registered here and removed in onDestroyView, so callbacks only reach a fragment
                // that has its views.
                API.addUserDataListener(this);
                API.addOnStreamUpdateListener(this);
            } else getActivity().finish();

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            API.removeUserDataListener(this);
            API.removeOnStreamUpdateListener(this);
            it(0).removeOnScrollListener(onScrollListener);
        }

        public void loadBackgroundImage(String url) {
            // The image is fetched only when the URL differs from the last one requested.
            // loadedUrl is updated even when the load later fails, so a repeated headPost with the
            // same cover URL does not retry. After a null URL (no cover) the next call loads again.
            if (loadedUrl == null || !loadedUrl.equals(url)) {
                // tempImg is only the load target. When loading finishes, the bitmap moves to img,
                // a shrunk copy is blurred for imgBlur, and tempImg is cleared.
                ImageLoader.getInstance().displayImage(url, tempImg, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Keeps the full-size bitmap in the field, separate from the shrunk copy
                        // used for blurring.
                        UserFragment.this.loadedImage = loadedImage;
                        img.setImageBitmap(loadedImage);
                        // Integer division shrinks each side by 16; for example, 1080x720 becomes
                        // 67x45, which makes the blur pass cheap.
                        Bitmap newImage = Bitmap.createScaledBitmap(loadedImage, loadedImage.getWidth() / 16, loadedImage.getHeight() / 16, false);
                        blurImage(newImage);
                        tempImg.setImageBitmap(null);
                    }
                });
            }
            loadedUrl = url;

        }

        /**
         * totalScroll is the sum of every dy this listener has received, not a value read back
         * from the RecyclerView. It is only correct if every scroll reaches this listener,
         * starting from the zero-delta call made at first layout.
         */
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            int totalScroll = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The delta is added before the isAdded check, so scrolls that happen while the
                // fragment is detached still count toward the offset.
                totalScroll += dy;

                if (!isAdded()) return;
                int headHeight = getResources().getDimensionPixelSize(R.dimen.elements_head_image_height);
                int toolbarBottom = ((SuperActivity) getActivity()).getToolbar().getBottom();
                // Height of the photo area. For example, headHeight 600, toolbarBottom 150 and
                // totalScroll 200 give 550. With totalScroll 700, the result is 50, which is
                // clamped up to 150 so the area never shrinks past the toolbar.
                int newMarginTop = headHeight + toolbarBottom - totalScroll;
                if (newMarginTop < toolbarBottom) newMarginTop = toolbarBottom;

                photoContainer.getLayoutParams().height = newMarginTop;
                photoContainer.requestLayout();
                ((LineSwipe) pa(0)).setProgressBarTop(newMarginTop - toolbarBottom);
                ((LineSwipe) pa(0)).invalidate();

                // The blurred cover's alpha goes from 0 to 1 over the first 200dp of scrolling; at
                // 100dp scrolled it is 0.5. Negative scroll clamps to 0.
                float dimen = Utils.convertDpToPixel(200, getActivity());
                float rate = totalScroll / dimen;
                if (rate > 1) rate = 1;
                if (rate < 0) rate = 0;
                ViewHelper.setAlpha(imgBlur, rate);

                // The title's alpha stays 0 until 150dp of scrolling and reaches 1 at 200dp; at
                // 175dp it is (175-150)/50 = 0.5.
                dimen = Utils.convertDpToPixel(200 - 50, getActivity());
                rate = (totalScroll - dimen) / Utils.convertDpToPixel(50, getActivity());
                if (rate > 1) rate = 1;
                if(rate < 0) rate = 0;
                ((SuperActivity) getActivity()).getToolbar().setTitleTextColor(ElementViewerFragment.adjustAlpha(0xFFFFFFFF, rate));

            }
        };

        /**
         * The blur runs off the main thread. Exceptions and Errors such as running out of memory
         * are caught, and in that case imgBlur keeps its previous image.
         */
        protected void blurImage(final Bitmap newImage) {
            new AsyncTask<Void, Void, Void>() {
                Bitmap blurred;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Radius in pixels of the shrunk bitmap, not of the original cover.
                        final int radiusPx = 2;
                        blurred = BlurUtils.fastblur(newImage, radiusPx);
                    } catch (Exception e) {
                        // blurred image stays unset
                    } catch (Error e) {
                        // blurred image stays unset
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The blurred view is updated only when the blur succeeded.
                    if (blurred != null) {
                        imgBlur.setImageBitmap(blurred);
                    }
                }
            }.execute();
        }


        protected void setTitle(String title) {
            // Skipped when the fragment has no activity.
            if (getActivity() != null)
                getActivity().setTitle(title);
        }

        @Override
        public void onUserData(UserElement u) {
        }

        @Override
        public void onFollowUpdates() {
            // Followed: the button is selected, with white text and a white-tinted check icon. Not
            // followed: it is unselected, with black text and the follow icon.
            if (API.isFollowing(usersElement)) {//already follow
                followBtn.setSelected(true);
                followBtn.setTextColor(Color.WHITE);
                followBtn.setText("Following");
                Drawable checkIcon = getResources().getDrawable(R.drawable.check_anni);
                checkIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                followBtn.setCompoundDrawablesWithIntrinsicBounds(checkIcon, null, null, null);
            } else {
                followBtn.setSelected(false);
                followBtn.setTextColor(getResources().getColor(R.color.black));
                followBtn.setText("Follow");
                followBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_follow), null, null, null);
            }
        }

        @Override
        public void onFollowerUpdates() {

        }

        @Override
        public void onNeedInvalidateList() {
            // A stream change only redraws the current items; onNeedReload below calls the base
            // reload instead.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onNeedReload() {
            reload();
        }

        @Override
        public void onFavouriteUpdates() {

        }

    }
}
