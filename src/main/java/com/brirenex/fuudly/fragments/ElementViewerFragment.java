/*
 * Abstract fragment that shows one stream element (an event, lesson or recipe) under a collapsing
 * header photo, with like, share, favourite and comment controls and a preview of the latest
 * comment. Static helpers build the launch intent and pick the activity from the type. On attach,
 * the id or slug and the type are read from the intent's data URI or extras. headPost stores the
 * loaded element and calls displayData, which refreshes the counters and re-requests the last
 * comment; that request calls displayData again only when the comment changed. Scroll events
 * resize the header, fade in a blurred copy of the photo and fade in the toolbar title.
 */
package com.brirenex.fuudly.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.BlurUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.CommentsActivity;
import com.brirenex.fuudly.activitys.EventLessonActivity;
import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.activitys.SuggestElementActivity;
import com.brirenex.fuudly.activitys.SuperActivity;
import com.brirenex.fuudly.activitys.WriteStatusActivity;
import com.brirenex.fuudly.objects.CommentElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.utils.FuudlyUtils;
import com.brirenex.fuudly.widget.CustomScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own scroll, stream-update and user-data listener. The API listeners are registered
 * in onViewCreated and removed in onDestroyView, so callbacks only arrive while a view exists.
 */
public abstract class ElementViewerFragment extends BaseFragment implements CustomScrollView.onScrollListener, API.OnStreamUpdateListener, API.OnUserDataListener {

    /**
     * Extra keys shared by getIntent, the startActivity helpers and handleIntent; each side must
     * use the same keys.
     */
    public static final String ELEMENT_ID = "element";
    public static final String ELEMENT_TYPE = "type";
    public static String title;
    /**
     * Set by handleIntent. From a URI only one of id or slug is set, depending on whether the
     * segment parses as an integer.
     */
    protected String id;
    protected String slug;
    protected String type;
    protected StreamElement element;
    /**
     * Starts empty rather than null so that the first real URL always differs and starts a load.
     */
    protected String loadedUrl = "";
    TextView likeCounter;
    public ViewGroup cardContainer;
    protected TextView commentsCounter;
    CustomScrollView scrollView;
    ViewGroup footer;
    CommentElement lastComment;
    TextView shareCounter;
    TextView addToFavourite;
    Bitmap loadedImage;
    ImageLoader iml = ImageLoader.getInstance();
    ViewGroup commentItem;
    TextView showMoreComments;
    PopupMenu popupMenu;
    private int lastAlpha = 0;
    private ViewGroup headerContent;
    private ViewGroup photoContainer;
    private ImageView img;
    private ImageView imgBlur;
    /**
     * Set by finish(). When the fragment is attached again after a failed load, onAttach finishes
     * the activity at once.
     */
    private boolean mIsFinishing;

    public static void startActivity(Element element) {

        Context mContext = Base.getContext();
        mContext.startActivity(ElementViewerFragment.getIntent(element));

    }

    public static void startActivity(String id, String type) {

        Context mContext = Base.getContext();
        mContext.startActivity(ElementViewerFragment.getIntent(id, type));

    }

    /**
     * "EVENT" and "LESSON" map to EventLessonActivity and "RECIPE" maps to RecipeActivity. Any
     * other type leaves cls null. type must be non-null because equals is called on it.
     */
    public static Intent getIntent(String id, String type) {

        Class cls = null;
        if (type.equals("EVENT") || type.equals("LESSON")) {
            cls = EventLessonActivity.class;
        }
        if (type.equals("RECIPE")) {
            cls = RecipeActivity.class;
        }

        Intent intent = new Intent(Base.getContext(), cls);
        intent.putExtra(ELEMENT_ID, id);
        intent.putExtra(ELEMENT_TYPE, type);
        return intent;
    }

    /**
     * The element passed in must be a StreamElement, since the cast reads its type.
     */
    public static Intent getIntent(Element element) {
        return ElementViewerFragment.getIntent(element.id, ((StreamElement)element).type);
    }

    /**
     * The caller chooses the target activity through the intent it passes in; this method only
     * adds the id and type extras.
     */
    public static void startActivity(Context mContext, StreamElement element, Intent intent) {

        intent.putExtra(ELEMENT_ID, element.id);
        intent.putExtra(ELEMENT_TYPE, element.type);
        mContext.startActivity(intent);

    }

    /**
     * Starts in the "scrolled to top" state: a transparent action bar, a title with alpha factor 0
     * and a hidden blur layer. onScrollChanged raises these values as the user scrolls.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0x00000000));
        ((SuperActivity) getActivity()).getToolbar().setTitleTextColor(ElementViewerFragment.adjustAlpha(0xffffffff, 0f));
        ViewHelper.setAlpha(imgBlur, 0f);

        DoHead();

        if (isLayingOut()) {
            setTitle("");
        }

    }

    /**
     * The intent is parsed here so that id, slug and type are known before the element is loaded.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        handleIntent(getActivity().getIntent());

        if (mIsFinishing) {
            finish();
        }

    }

    private void handleIntent(Intent intent) {

        Uri uri = intent.getData();
        List<String> parameters;

        if (uri != null) {

            if (uri.getScheme().equals("android-app")) {

                parameters = intent.getData().getPathSegments();
                parameters = parameters.subList(2, parameters.size());

            } else if (uri.getScheme().equals("fuudly")) {

                parameters = new ArrayList<>();
                parameters.add(uri.getHost());

                parameters.addAll(uri.getPathSegments());

            } else {

                parameters = intent.getData().getPathSegments();
            }

            // Integer.valueOf also normalises the value, so "007" is stored as id "7". Something
            // like "pasta-al-forno" fails to parse and becomes the slug.
            String idOrSlug = parameters.get(1);

            try {
                id = "" + Integer.valueOf(idOrSlug);
            } catch (NumberFormatException e) {

                slug = idOrSlug;
            }
            // Upper-casing matches the constants that getIntent compares against, so "recipe"
            // becomes "RECIPE".
            type = parameters.get(0).toUpperCase();

        } else {

            id = intent.getStringExtra(ELEMENT_ID);
            type = intent.getStringExtra(ELEMENT_TYPE);

        }

    }

    /**
     * Scales only the alpha channel and keeps red, green and blue. For example, 0xffffffff with
     * factor 0.5 gives alpha round(127.5) = 128, which is 0x80ffffff.
     */
    public static int adjustAlpha(int color, float factor) {

        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);

    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        cardContainer = (ViewGroup) root.findViewById(R.id.cards_container);
        scrollView = (CustomScrollView) root.findViewById(R.id.scrollView);
        photoContainer = (ViewGroup) root.findViewById(R.id.photoContainer);
        img = (ImageView) photoContainer.findViewById(R.id.photo);
        imgBlur = (ImageView) photoContainer.findViewById(R.id.photoBlur);
        tempImg = (ImageView) root.findViewById(R.id.photoTemp);

        likeCounter = (TextView) cardContainer.findViewById(R.id.likesCounter);
        commentsCounter = (TextView) root.findViewById(R.id.commentCounter);
        shareCounter = (TextView) root.findViewById(R.id.shareCounter);

        // The item ids Menu.FIRST and Menu.FIRST + 1 are the ones the click switch below matches
        // on. An unmatched id returns false.
        popupMenu = new PopupMenu(getContext(), shareCounter);
        popupMenu.getMenu().add(0, Menu.FIRST + 0, Menu.NONE, "Condividi");
        popupMenu.getMenu().add(0, Menu.FIRST + 1, Menu.NONE, "Suggerisci");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case Menu.FIRST + 0: {
                        Intent shareIntent = new Intent(getContext(), WriteStatusActivity.class);
                        shareIntent.putExtra("share_element", element);
                        getContext().startActivity(shareIntent);
                        return true;
                    }
                    case Menu.FIRST + 1: {
                        SuggestElementActivity.startActivity(getContext(), element);
                        return true;
                    }
                }

                return false;


            }
        });

        commentsCounter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CommentsActivity.class);
                intent.putExtra("element", element);
                startActivity(intent);

            }
        });

        shareCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popupMenu.show();

            }
        });
        headerContent = (ViewGroup) root.findViewById(R.id.headerContent);

        final View toolbar = ((SuperActivity) getActivity()).getToolbar();
        // The listener is never removed, so it runs on every layout pass. This keeps the header
        // and scroll view top margins equal to the toolbar's current bottom edge.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((ViewGroup.MarginLayoutParams) headerContent.getLayoutParams()).topMargin = toolbar.getBottom();
                ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).topMargin = toolbar.getBottom();
            }
        });

        addToFavourite = (TextView) root.findViewById(R.id.add_favourite);
        addToFavourite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only shows a toast for added (true) or removed (false). A null result, which is
                // a failed request, shows nothing.
                API.favourite(element).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean issuccess) {
                        if (issuccess != null) {
                            if (issuccess) {
                                Toast.makeText(Base.getContext(), "Aggiunto ai preferiti", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Base.getContext(), "Rimosso dai preferiti", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

        });


        API.addOnStreamUpdateListener(this);
        API.addUserDataListener(this);

        likeCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (element != null) {
                    // true adds a like and false removes one. null leaves the count unchanged, but
                    // displayData still redraws.
                    API.likeObject(element).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean object) {
                            if (object != null) {
                                if (object) {
                                    element.likes++;
                                } else {
                                    element.likes--;
                                }
                            }
                            displayData(element);
                        }
                    });
                }
            }
        });


        scrollView.setOnScrollListener(this);

        commentItem = (ViewGroup) root.findViewById(R.id.comments_item);
        footer = (ViewGroup) root.findViewById(R.id.footer);
        showMoreComments = (TextView) footer.findViewById(R.id.readAll);


        // Covers an element that was loaded before this view existed, for example when the view is
        // recreated.
        if (element != null) {
            displayData(element);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        API.removeOnStreamUpdateListener(this);
        API.removeUserDataListener(this);
    }

    public void updateLastComment() {
        // Only one comment is requested; it arrives after displayData, which is then run again when
        // the last comment changed (displayData asks again, and an unchanged answer ends it).
        API.getComments(element).limit("0", "1").vai(NetUtils.Origin.CACHE_AND_WEB, new NetUtils.RequestListener<CommentElement[]>() {
            @Override
            public void onComplete(CommentElement[] object) {
                // The comment currently on screen, kept so a redraw happens only on a change. A
                // null response keeps the previous comment.
                CommentElement shown = lastComment;
                if (object != null) {
                    if (object.length > 0) {
                        lastComment = object[object.length -1];
                    } else {
                        lastComment = null;
                    }
                }
                // Redraws when a comment disappeared, a new one appeared (equals(null) is false),
                // or the same comment's text changed. The getView check avoids touching views
                // after they are destroyed.
                if (getView() != null && (lastComment == null ? shown != null : !lastComment.equals(shown) || !lastComment.comment.equals(shown.comment)))
                    displayData(element);
            }
        });
    }

    protected void setTitle(String title) {

        if (getActivity() != null) {
            getActivity().setTitle(title);
        }

    }

    /**
     * loadedUrl is updated before the load finishes, so repeated calls with the same URL while it
     * is loading do not start another load.
     */
    public void loadBackgroundImage(final String url) {

        if (loadedUrl == null || !loadedUrl.equals(url)) {
            // Loads into the tempImg helper view and then copies the bitmap to the visible photo,
            // clearing tempImg once this is done.
            ImageLoader.getInstance().displayImage(url, tempImg, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    ElementViewerFragment.this.loadedImage = loadedImage;

                    img.setImageBitmap(loadedImage);
                    if (loadedImage != null) {
                        // Each side is scaled down by 16 before blurring, so a 1600x1200 photo
                        // becomes 100x75. This keeps fastblur cheap and adds softness.
                        final Bitmap b = Bitmap.createScaledBitmap(loadedImage, loadedImage.getWidth() / 16, loadedImage.getHeight() / 16, false);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                blurImage(b);
                            }
                        });

                    }
                    tempImg.setImageBitmap(null);


                }
            });
        }
        loadedUrl = url;
    }

    /**
     * Blurs on a background thread with radius 2. Any exception or error is swallowed, and imgBlur
     * then keeps its previous bitmap. onPostExecute sets the result on the UI thread.
     */
    protected void blurImage(final Bitmap img) {


        new AsyncTask<Void, Void, Void>() {

            Bitmap blurred;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    blurred = BlurUtils.fastblur(img, 2);
                } catch (Exception | Error e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (blurred != null) {
                    imgBlur.setImageBitmap(blurred);

                }
            }
        }.execute();

    }

    /**
     * Off-list target for the image loader, emptied after each completed load.
     */
    ImageView tempImg;

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Inflates the subclass's header layout into headerContent and its body layout into
     * cards_container. Both are attached to those parents because a root is passed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);


        inflater.inflate(getHeaderLayout(), (ViewGroup) view.findViewById(R.id.headerContent));
        inflater.inflate(getLayout(), (ViewGroup) view.findViewById(R.id.cards_container));

        return view;
    }

    /**
     * Subclasses return a TextView here to have displayData fill it with the element's title; null
     * skips that step.
     */
    protected TextView getTextViewTitle() {
        return null;
    }

    /**
     * A null object means the element could not be loaded: a long toast is shown and the activity
     * is finished. onFavouriteUpdates is called first and returns on its own if the view is not
     * ready.
     */
    @Override
    protected void headPost(Object object) {
        super.headPost(object);
        element = (StreamElement) object;
        onFavouriteUpdates();

        if (object != null && getView() != null) {
            displayData(element);
        }

        if (object == null) {
            Toast.makeText(Base.getContext(), "Elemento inesistente o problema di rete", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The flag remains set even when no activity is attached yet, so that onAttach can finish it
     * later.
     */
    private void finish() {
        mIsFinishing = true;
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Every call also requests the last comment. That response may call this method again, and the
     * cycle stops once the comment is unchanged.
     */
    protected void displayData(final StreamElement element) {


        updateLastComment();

        shareCounter.setText("" + element.shares);

        if (getTextViewTitle() != null) {
            getTextViewTitle().setText(element.getTitle());
        }

        final View view = getView();

        if (view != null) {
            FuudlyUtils.animate(getView());

        }


        // With a last comment, the footer offers to show all comments only when element.comments
        // is above 1; otherwise it offers to write one. With no comment, the item is hidden and
        // the footer invites the first comment.
        if (lastComment != null) {

            CommentElement.CommentViewHolder viewHolder = new CommentElement.CommentViewHolder();
            viewHolder.bindToView(commentItem);
            viewHolder.bindElement(lastComment);
            commentItem.setVisibility(View.VISIBLE);
            showMoreComments.setText("Scrivi un commento");

            if (element.comments > 1) {
                showMoreComments.setText("Mostra tutti i commenti");
            }


        } else {
            commentItem.setVisibility(View.GONE);
            showMoreComments.setText("Scrivi il primo commento");
        }

        showMoreComments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CommentsActivity.class);
                intent.putExtra("element", element);
                startActivity(intent);

            }
        });

        // Expects the like counter's left compound drawable to be a BitmapDrawable. It is tinted
        // with the accent colour when liked and the tint is cleared otherwise.
        if (element.liked) {
            ((BitmapDrawable) likeCounter.getCompoundDrawables()[0]).setColorFilter(root.getContext().getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
        } else {
            ((BitmapDrawable) likeCounter.getCompoundDrawables()[0]).setColorFilter(null);
        }


    }

    /**
     * Makes the click view toggle the children of the container view. The container needs at least
     * one child, because the open or closed state is read from the first child's visibility.
     */
    protected void setExpandableView(int click, int container) {

        final View parent = getView();
        final ViewGroup cardContainer = (ViewGroup) parent.findViewById(container);

        parent.findViewById(click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final boolean isClosing = (cardContainer.getChildAt(0).getVisibility() == View.VISIBLE);

                // On Lollipop and above, a Slide transition animates the change. When closing,
                // children first become INVISIBLE so the slide plays with their space kept, and
                // they collapse to GONE when the transition ends. Below Lollipop, closing leaves
                // them INVISIBLE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Slide slide = new Slide();
                    slide.addListener(new Transition.TransitionListener() {

                        @Override
                        public void onTransitionStart(Transition transition) { }

                        @Override
                        public void onTransitionEnd(Transition transition) {

                            if (isClosing) {
                                setChildVisibility(cardContainer, View.GONE);
                            }
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) { }

                        @Override
                        public void onTransitionPause(Transition transition) { }

                        @Override
                        public void onTransitionResume(Transition transition) { }

                    });

                    TransitionManager.beginDelayedTransition(scrollView, slide);
                }

                if (isClosing) {
                    setChildVisibility(cardContainer, View.INVISIBLE);

                } else {

                    setChildVisibility(cardContainer, View.VISIBLE);

                    // Waits for the layout that shows the children, then scrolls once so the
                    // container's top sits just below the action bar. The listener removes itself
                    // after that one run.
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            scrollView.smoothScrollTo(0, (cardContainer.getTop() + ((ViewGroup) cardContainer.getParent()).getTop()) + scrollView.getPaddingTop() - ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight());

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }


                        }
                    });

                }

            }
        });
    }

    /**
     * Changes only direct children. Nested views keep their own visibility.
     */
    private void setChildVisibility(View v, int visibility) {
        ViewGroup cardContainer = (ViewGroup) v;

        for (int i = 0; i < cardContainer.getChildCount(); i++) {
            cardContainer.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * The header height is the image height plus the toolbar bottom minus the scroll, floored at
     * the toolbar bottom. With a 250 px image and the toolbar bottom at 80, a scroll of 100 gives
     * 230, and a scroll of 300 gives 30, which is raised to 80.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        int scroll = scrollView.getScrollY();
        scrollView.getHeight();

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.elements_head_image_height) + ((SuperActivity) getActivity()).getToolbar().getBottom() - scroll;

        if (headerHeight < ((SuperActivity)getActivity()).getToolbar().getBottom()) {
            headerHeight = ((SuperActivity)getActivity()).getToolbar().getBottom();
        }

        photoContainer.getLayoutParams().height = headerHeight;
        photoContainer.requestLayout();



        // The blur fades in over the first 200 dp of scroll, clamped to 0..1. If 200 dp converts
        // to 400 px, a scroll of 100 gives alpha 0.25.
        float alpha = (((float) scroll) / Utils.convertDpToPixel(200, getActivity()));

        if (alpha > 1f) {
            alpha = 1f;
        }

        if (alpha < 0f) {
            alpha = 0f;
        }
        ViewHelper.setAlpha(imgBlur, alpha);


        // The title fades in between 150 dp and 200 dp of scroll. If 150 dp is 300 px and 50 dp is
        // 100 px, a scroll of 350 gives (350 - 300) / 100 = 0.5.
        float alphaToolbar = (((float) scroll - Utils.convertDpToPixel(150, getActivity())) / Utils.convertDpToPixel(50, getActivity()));


        if (alphaToolbar > 1f) {
            alphaToolbar = 1f;
        }

        if (alphaToolbar < 0f) {
            alphaToolbar = 0f;
        }

        ((SuperActivity) getActivity()).getToolbar().setTitleTextColor(adjustAlpha(0xffffffff, alphaToolbar));

    }

    /**
     * Follower, follow and user-data events do not affect this screen, so these callbacks do
     * nothing.
     */
    @Override
    public void onFollowerUpdates() {

    }

    @Override
    public void onFollowUpdates() {

    }

    @Override
    public void onUserData(UserElement loggedUser) {

    }

    /**
     * Both list-invalidation and reload events redraw only once an element has been loaded.
     */
    @Override
    public void onNeedInvalidateList() {
        if (element != null) {
            displayData(element);
        }
    }

    @Override
    public void onNeedReload() {
        if (element != null) {
            displayData(element);
        }
    }

    /**
     * Can be called before the view, the element or the activity exists, for example from
     * headPost, so any of the three missing makes it return without changes.
     */
    @Override
    public void onFavouriteUpdates() {


        if (addToFavourite == null || element == null || getActivity() == null) {
            return ;
        }

        if (API.isFavourite(element)) {
            addToFavourite.setText(getActivity().getString(R.string.remove_from_favorite));
            addToFavourite.setTextColor(getActivity().getResources().getColor(R.color.primary));
        } else {
            addToFavourite.setText(getActivity().getString(R.string.add_to_favourite));
            addToFavourite.setTextColor(getActivity().getResources().getColor(R.color.gray_dark));
        }

    }

    /**
     * The base layout that BaseFragment inflates; it must contain headerContent, cards_container
     * and the other ids used above.
     */
    @Override
    protected int getFragmentID() {
        return R.layout.fragment_element_viewer;
    }

    /**
     * The layout inflated into headerContent by onCreateView.
     */
    public abstract int getHeaderLayout();

    /**
     * The layout inflated into cards_container by onCreateView.
     */
    public abstract int getLayout();

}
