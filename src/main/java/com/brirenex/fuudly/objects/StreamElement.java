/*
 * Base for every feed item: the JSON constructor reads the shared counters, the liked flag and the
 * last comments. The instantiateElement overloads pick the concrete subclass from the item's type
 * string. StreamViewHolder inflates an item's own layout inside a shared card wrapper and wires
 * the like, comment, share, likes-list and favourite actions. After each network result it rebinds
 * the row, either through the adapter or directly. Like-animation state lives in a map stored on
 * the container view's tag, so every holder made for one container shares it.
 */
package com.brirenex.fuudly.objects;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.J;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.CommentsActivity;
import com.brirenex.fuudly.activitys.WriteStatusActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.dialog.LikesDialog;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the concrete parsing and layout; this class holds only the fields and
 * behaviour common to all stream items.
 */
public abstract class StreamElement extends GenericObject implements GenericObject.HolderInterface{

    /**
     * item_type carries one of the TYPE_ values below and selects the subclass in
     * instantiateElement; the "type" key is checked only when item_type is missing.
     */
    public static final String STREAM_TYPE = "item_type";
    public static final String TYPE_PICTURE = "PICTURE";
    public static final String TYPE_VIDEO = "VIDEO";
    public static final String TYPE_RECIPE = "RECIPE";
    public static final String TYPE_LESSON = "LESSON";
    public static final String TYPE_URL = "URL";
    public static final String TYPE_FEED = "FEED";
    public static final String TYPE_BLOG = "BLOG_POST";
    public static final String TYPE_EVENT = "EVENT";
    public static final String TYPE_T = "type";

    public static final String LIKES = "count_likes";
    public static final String SHARES = "count_share";
    public static final String COMMENTS = "count_comments";
    public static final String LAST_COMMENTS = "last_comments";
    public static final String LIKED = "liked";

    /**
     * Boxed counters stay null when built through the id-only constructor; bindElement checks
     * comments for null before comparing it.
     */
    public Integer likes;
    public Integer shares;
    public Integer comments;
    /**
     * streamType is the raw item_type string, empty when absent; type is null when absent and may
     * be filled in by the factory.
     */
    public String streamType;
    public String type;

    /**
     * Null when the JSON lacks the key; bindElement displays only the last entry of this array.
     */
    public CommentElement[] lastComments;
    public boolean liked = false;


    /**
     * Builds an element locally without JSON; streamType, type and liked keep their defaults.
     */
    public StreamElement(String id, int likes, int shares, int comments, CommentElement[] lastComments){
        super(id);
        this.likes = likes;
        this.shares = shares;
        this.comments = comments;
        this.lastComments = lastComments;
    }


    public StreamElement(String id) {
        super(id);
    }

    public StreamElement(JSONObject el) throws JSONException {
        super(el);
        likes = J.getInt(el, LIKES);
        shares = J.getInt(el, SHARES);
        comments = J.getInt(el, COMMENTS);
        streamType = el.optString(STREAM_TYPE);
        type = el.optString(TYPE_T, null);
        // Only the value 1 counts as liked; 0, a missing key or any other number gives false.
        liked = el.optInt(LIKED, 0) == 1;
        // isNull is true both for a missing key and for JSON null, so lastComments stays null in
        // either case.
        if (!el.isNull(LAST_COMMENTS)) {
            lastComments = CommentElement.getElements(el.getJSONArray(LAST_COMMENTS));
        }
    }

    /**
     * The result has the same length as the input; a slot stays null when parsing throws or the
     * type matches no case, so callers must skip nulls.
     */
    public static StreamElement[] getElements(JSONArray array) {
        StreamElement[] el = new StreamElement[array.length()];

        for (int i = 0; i < array.length(); i++) {
            try {
                el[i] = instantiateElement(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return el;
    }

    /**
     * Uses the list variants for recipes, lessons and events (single is false).
     */
    public static StreamElement instantiateElement(JSONObject obj) {
        return instantiateElement(obj, false);
    }

    /**
     * Resolution order is item_type, then type, then object_type upper-cased; for
     * {"object_type":"recipe"} the type becomes "RECIPE" and a RecipesElement is built. With none
     * of the keys the type is "" and the result is null.
     */
    public static StreamElement instantiateElement(JSONObject obj, boolean single) {
        String type = J.getString(obj, STREAM_TYPE, null);
        if (type == null) {
            type = obj.optString(TYPE_T, null);
        }
        return instantiateElement(obj, type == null ? obj.optString("object_type").toUpperCase() : type, single);
    }

    /**
     * The type must not be null, because switching on a null String throws NullPointerException;
     * the two-argument overload never passes null since optString returns a string. Unmatched
     * types and JSON errors both return null.
     */
    public static StreamElement instantiateElement(JSONObject obj, String type, boolean single) {
        try {
            StreamElement item = null;
            switch (type) {
                case TYPE_PICTURE:
                    item = new MediaElement(obj, false);
                    break;
                case TYPE_VIDEO:
                    item = new MediaElement(obj, true);
                    break;
                case TYPE_FEED:
                    item = new PostElement(obj);
                    break;
                case TYPE_BLOG:
                    item = new BlogPostElement(obj);
                    break;
                case TYPE_RECIPE:
                    // single selects the detail class, otherwise the list variant is built.
                    if (single) {
                        item = new RecipeElement(obj);
                    } else {
                        item = new RecipesElement(obj);
                    }
                    break;
                case TYPE_LESSON:
                    if (single) {
                        item = new LessonElement(obj);
                    } else {
                        item = new LessonsElement(obj);
                    }
                    // A type given in the JSON is kept; otherwise the resolved stream type is
                    // stored so later code sees "LESSON".
                    if (item.type == null) {
                        item.type = type;
                    }
                    break;
                case TYPE_EVENT:
                    if (single) {
                        item = new EventElement(obj);
                    } else {
                        item = new EventsElement(obj);
                    }
                    if (item.type == null) {
                        item.type = type;
                    }
                    break;
                case TYPE_URL:
                    item = new UrlElement(obj);
                    break;
            }
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the action views of the card wrapper; action views are looked up only when
     * hasExternaLayout is true.
     */
    public static class StreamViewHolder<T> extends ObjectViewHolder<T> {

        public View bottomDivider;
        public View cardRoot;

        /**
         * Decides how generateView inflates, so setHasExternalLayout must be called before the
         * view is generated.
         */
        private Boolean hasExternaLayout = true;

        TextView likeCount;
        TextView commentCount;
        TextView shareCount;
        View like;
        View comment;
        View likeList;
        View share;
        public View readMoreComments;
        TextView addFavourite;

        public TextView description;
        public TextView name;
        public CommentElement.CommentViewHolder commentVh;

        // Per-element UI state (like animation), shared through the container view's tag
        Map<GenericObject, TempData> tempData;

        public StreamViewHolder(){}

        public StreamViewHolder(View containerView) {
            super(containerView);
        }

        public StreamViewHolder(GenericObject bindedElement, GenericAdapterInterface adapter, ViewGroup container, boolean autoAdd) {
            super(bindedElement, adapter, container, autoAdd);
        }

        public StreamViewHolder(GenericAdapterInterface adapter) {
            super(adapter);
        }

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            if (!hasExternaLayout()) {
                cardRoot = root;
                return;
            }
            cardRoot = root.findViewById(R.id.card_root);
            share = root.findViewById(R.id.share);
            comment = root.findViewById(R.id.comment);
            like = root.findViewById(R.id.like);
            likeList = root.findViewById(R.id.likeList);
            bottomDivider = root.findViewById(R.id.bottomDivider);

            likeCount = (TextView) root.findViewById(R.id.likeCount);
            commentCount = (TextView) root.findViewById(R.id.commentCount);
            shareCount = (TextView) root.findViewById(R.id.shareCount);
            // The touch listener only tints the icon; it returns false, so the click listeners
            // below still fire.
            like.setOnTouchListener(touchListener);
            comment.setOnTouchListener(touchListener);
            share.setOnTouchListener(touchListener);

            addFavourite = (TextView) root.findViewById(R.id.addFavourite);

            readMoreComments = root.findViewById(R.id.read_more);
            readMoreComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bindedElement != null) {
                        Intent i = new Intent(v.getContext(), CommentsActivity.class);
                        i.putExtra("element", bindedElement);
                        v.getContext().startActivity(i);
                    }
                }
            });
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The like view must keep its ImageView as the first child.
                    ImageView likeIcon = (ImageView) ((ViewGroup) v).getChildAt(0);

                    // Not yet liked: play the animation for one second and hold back refreshes
                    // until it ends.
                    if (!((StreamElement) bindedElement).liked) {
                        final TempData newTemp = new TempData();
                        // After 1000 ms the flag is cleared and the row is rebound, which also
                        // shows any count change the request made while the animation ran.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                newTemp.isLikeAnimating = false;
                                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                else bindElement(bindedElement);
                            }
                        }, 1000);
                        newTemp.isLikeAnimating = true;
                        AnimationDrawable animation = (AnimationDrawable) StreamViewHolder.this.root.getContext().getResources().getDrawable(R.drawable.pacman);
                        likeIcon.setImageDrawable(animation);
                        animation.start();
                        // Keyed by the element rather than the holder, so when the row is rebound
                        // to another element that element finds no entry and shows its normal
                        // icon.
                        tempData.put(bindedElement, newTemp);

                    } else {
                        // Already liked: cancel any running animation flag so the result refresh
                        // below happens immediately.
                        TempData temp = tempData.get(bindedElement);
                        if (temp != null) {
                            temp.isLikeAnimating = false;
                        }
                    }
                    final StreamElement element = (StreamElement) bindedElement;
                    API.likeObject(bindedElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean result) {
                            // A true result adds one like and a false result removes one, on the
                            // element tapped even if the row shows another one by now. A null
                            // result means the request failed, so the counts stay as they are.
                            if (result != null) {
                                if (result)
                                    element.likes += 1;
                                else
                                    element.likes -= 1;
                            }
                            // The row is refreshed here only when no animation is running;
                            // otherwise the delayed runnable refreshes it. Example: a reply at 300
                            // ms updates the count silently and the rebind at 1000 ms shows it.
                            if (tempData.get(bindedElement) == null || !tempData.get(bindedElement).isLikeAnimating) {
                                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                                else bindElement(bindedElement);
                            }
                        }
                    });
                }
            });
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), CommentsActivity.class);
                    i.putExtra("element", bindedElement);
                    v.getContext().startActivity(i);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WriteStatusActivity.class);
                    i.putExtra("share_element", bindedElement);
                    v.getContext().startActivity(i);
                }
            });
            likeList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LikesDialog.showLikesDialog(v.getContext(), bindedElement);
                }
            });
            if (addFavourite != null) {
                addFavourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is rebound whatever the result, and bindElement reads the label
                        // state from API.isFavourite.
                        API.favourite((StreamElement) bindedElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                bindElement(bindedElement);
                            }
                        });
                    }
                });
            }
            // Built anew on every bindToView call; root must contain a commentLayout view.
            commentVh = new CommentElement.CommentViewHolder();
            commentVh.bindToView(this.root.findViewById(R.id.commentLayout));
        }

        /**
         * Only effective after bindToView, because cardRoot is null before it; an earlier call is
         * ignored.
         */
        public void setOnCardClick(View.OnClickListener click) {
            if (cardRoot != null)
                cardRoot.setOnClickListener(click);
        }

        /**
         * A null field is treated as true, the same as the default.
         */
        public boolean hasExternaLayout() {
            return hasExternaLayout == null ? true : hasExternaLayout;
        }

        /**
         * The first container passed becomes containerView, and its tag holds the tempData map, so
         * the first holder creates it and later holders reuse it. bindElement reads tempData, so
         * this must run before binding.
         */
        @Override
        public T generateView(ViewGroup viewGroup, boolean autoAdd) {
            if (containerView == null) containerView = viewGroup;
            tempData = (Map<GenericObject, TempData>) containerView.getTag(R.id.stream_temp_data);
            if (tempData == null) {
                tempData = new ArrayMap<>();
                containerView.setTag(R.id.stream_temp_data, tempData);
            }
            View v;
            // The item layout is inflated into the wrapper's item_container and attached there,
            // while the wrapper itself is not attached to viewGroup.
            if (hasExternaLayout()) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(getExternalLayout(), viewGroup, false);
                LayoutInflater.from(v.getContext()).inflate(getLayout(), (ViewGroup) v.findViewById(R.id.item_container), true);
            } else
                v = LayoutInflater.from(viewGroup.getContext()).inflate(getLayout(), viewGroup, false);
            bindToView(v);
            if (autoAdd)
                viewGroup.addView(v);
            return (T) this;
        }

        @Override
        public void bindElement(GenericObject obj) {
            bindElement((StreamElement) obj);
        }

        /**
         * Fills counts, the comment preview, the like icon and the favourite label from the
         * element.
         */
        public void bindElement(StreamElement obj) {
            super.bindElement(obj);
            if (!hasExternaLayout()) {
                return;
            }

            if (obj.lastComments != null && obj.lastComments.length > 0) {
                commentVh.bindElement(obj.lastComments[obj.lastComments.length - 1]);
                bottomDivider.setVisibility(View.VISIBLE);
            } else {
                commentVh.hide();
                bottomDivider.setVisibility(View.GONE);

            }

            // "Read more" appears only when there is more than one comment in total, since one is
            // already previewed; for example comments=3 shows it and comments=1 hides it.
            if (obj.lastComments != null && obj.comments != null && obj.comments > 1)
                readMoreComments.setVisibility(View.VISIBLE);
            else
                readMoreComments.setVisibility(View.GONE);
            // A null counter is displayed as the text "null".
            likeCount.setText("" + obj.likes);
            commentCount.setText("" + obj.comments);
            shareCount.setText("" + obj.shares);
            ImageView likeIcon = (ImageView) ((ViewGroup) like).getChildAt(0);
            TempData temp = tempData.get(obj);
            // Leave the running like animation untouched
            if (temp == null || !temp.isLikeAnimating) {
                if (obj.liked) {
                    likeIcon.setImageResource(R.drawable.pacman_0028);
                    like.setSelected(true);
                } else {
                    likeIcon.setImageResource(R.drawable.pacman_0001);
                    like.setSelected(false);
                }
            }
            like.invalidate();
            if (addFavourite != null) {
                if (API.isFavourite(obj)) {
                    addFavourite.setText(R.string.remove_from_favorite);
                    addFavourite.setTextColor(root.getContext().getResources().getColor(R.color.primary));
                } else {
                    addFavourite.setText(R.string.add_to_favourite);
                    addFavourite.setTextColor(root.getContext().getResources().getColor(R.color.gray_dark));
                }
            }
        }

        /**
         * Call before generateView, because both inflation and view lookup read this flag.
         */
        public void setHasExternalLayout(boolean external) {
            this.hasExternaLayout = external;
        }

        @Override
        public int getLayout() {
            // Returns -1, which is not a layout id, so generating a view needs a subclass that
            // overrides this.
            return -1;
        }

        /**
         * The card wrapper that hosts the action bar; a subclass can override it to use another
         * wrapper.
         */
        protected int getExternalLayout() {
            return R.layout.stream_item;
        }

        private static class TempData {
            boolean isLikeAnimating = false;
        }

        /**
         * Static and stateless, so one instance is shared by every holder.
         */
        static View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView icon = (ImageView) ((ViewGroup) v).getChildAt(0);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    icon.setColorFilter(v.getContext().getResources().getColor(R.color.accent));
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    // A selected (liked) view keeps the primary tint after release; an unselected
                    // one has its tint cleared.
                    if (v.isSelected()) {
                        icon.setColorFilter(v.getContext().getResources().getColor(R.color.primary));
                    } else {
                        icon.setColorFilter(null);

                    }
                }
                return false;
            }
        };
    }

    /**
     * Parses a "lat,lng" string; for "45.46,9.19" lat is 45.46 and lng is 9.19. Without a comma it
     * throws ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and
     * anything after a second comma is ignored.
     */
    public static class Gps implements Serializable{
        public double lat, lng;

        public Gps(String gps){
            String[] spl = gps.split(",");
            lat = Double.valueOf(spl[0]);
            lng = Double.valueOf(spl[1]);
        }
    }

    public static class Location implements Serializable {
        public static final String ADDRESS = "address";
        public static final String CITY = "city";
        public static final String PLACE_NAME = "place_name";
        public String address, city, placeName;

        public Location(String address, String city, String placeName) {
            this.address = address;
            this.city = city;
            this.placeName = placeName;
        }

        /**
         * Missing keys become empty strings through optString.
         */
        public Location(JSONObject location) {
            address = location.optString(Location.ADDRESS);
            city = location.optString(Location.CITY);
            placeName = location.optString(Location.PLACE_NAME);
        }


    }

    /**
     * Fallback title; subclasses can override it.
     */
    public String getTitle() {
        return "No name";
    }
}
