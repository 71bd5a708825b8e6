/*
 * Shows a user's visual book as pages in a ViewPager. Page 0 is a cover, and each following page
 * is one media or recipe item. onCreate installs an empty adapter and then requests the book; the
 * callback fills cover and elements and notifies the adapter. VisualBookPager reads those shared
 * fields to count and build pages, so page n shows elements[n-1]. PageTransformer animates page
 * turns and fades each page's next button. That button advances the pager by one page.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UsersElement;

import org.json.JSONObject;

/**
 * Shows a user's visual book: a cover page followed by the user's media and
 * recipes, paged with a {@link ViewPager} and a book-like {@link PageTransformer}.
 */
public class VisualBook extends AppCompatActivity {
    /**
     * Key for the Serializable UsersElement that startActivity passes and onCreate reads back.
     */
    public static final String USER_ELEMENT = "user";
    ViewPager viewPager;
    VisualBookPager adapter;
    UsersElement ue;
    /**
     * Null until the response arrives. getCount adds a page for the cover only when it is set.
     */
    private StreamElement cover;
    private StreamElement[] elements;

    public static void startActivity(Activity context, UsersElement ue){
        Intent i = new Intent(context,VisualBook.class);
        i.putExtra(USER_ELEMENT,ue);
        context.startActivity(i);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visual_book);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setPageTransformer(true, new PageTransformer());
        adapter = new VisualBookPager();
        viewPager.setAdapter(adapter);
        // The user must be present, because both the request and the cover page read it.
        ue = (UsersElement) getIntent().getSerializableExtra(USER_ELEMENT);
        API.getVisualBook(ue).vai(new NetUtils.RequestListener<JSONObject>() {
            @Override
            public void onComplete(JSONObject obj) {
                // A null response leaves both fields null, so the pager stays at zero pages.
                if (obj == null) return;
                cover = obj.isNull("cover") ? null : StreamElement.instantiateElement(obj.optJSONObject("cover"));
                elements = StreamElement.getElements(obj.optJSONArray("items"));
                // A book sent without a cover opens on its first item.
                if (cover == null && elements.length > 0) cover = elements[0];
                // The notify makes the pager call getCount again and build pages from the new
                // fields.
                adapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * Turns the pages of the view pager like book pages and fades the
     * "next" button of each page as it changes position on the screen.
     */
    public class PageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // The next button is looked up once per page and cached in the view's tag, because
            // transformPage runs on every scroll frame.
            View nextView = (View) view.getTag();
            if (nextView==null) {
                nextView = view.findViewById(R.id.next);
                view.setTag(nextView);
            }
            int pageWidth = view.getWidth();
            // A large camera distance keeps the Y rotation below from looking stretched by
            // perspective.
            view.setCameraDistance(Utils.convertDpToPixel(10000));
            if (position < -1.0f) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0.0f) { // [-1,0]
                view.setAlpha(1);
                // At position -0.5 the outgoing page turns -45 degrees about its left edge. The
                // translation cancels the pager's slide, so the page folds in place like a turning
                // leaf.
                ViewHelper.setRotationY(view, 90 * position);
                ViewHelper.setTranslationX(view, -position * pageWidth);
                ViewHelper.setPivotX(view, 0);
                // The next button fades twice as fast as the page moves. At -0.25 the alpha is
                // 0.5, and from -0.5 onward it is 0.
                float f = (1 - (Math.abs(position) * 2));
                if (f < 0) f = 0;
                nextView.setAlpha(f > 1 ? 1 : f);


            } else if (position <= 1.0f) { // (0,1]
                view.setAlpha(1);
                // The incoming page is held in place under the turning page instead of sliding in.
                view.setTranslationX(-position * pageWidth);
                // The alpha is 1 as position approaches 0, 0.5 at 0.1, and clamped to 0 from 0.2
                // on. The button only shows when the page is nearly settled.
                float f = (1 - Math.abs(position + 0.8f)) / 0.2f;
                if (f < 0) f = 0;
                nextView.setAlpha(f > 1 ? 1 : f);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);

            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_visual_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class VisualBookPager extends PagerAdapter {
        /**
         * Every page shares this listener, which smooth-scrolls one page forward.
         */
        View.OnClickListener  nextClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1,true);
            }
        };
        ImageLoader iml = ImageLoader.getInstance();
        @Override
        public int getCount() {
            // For example, a cover and three items give four pages. With no response yet the count
            // is 0.
            return (elements!=null?elements.length:0)+(cover!=null?1:0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            // The cover photo is taken from a MediaElement, or otherwise from the cover as a
            // RecipesElement.
            if (position == 0) {
                v = LayoutInflater.from(container.getContext()).inflate(R.layout.visual_book_first,null);
                ImageView photo = (ImageView) v.findViewById(R.id.photo);
                if (cover instanceof MediaElement) {
                    iml.displayImage(((MediaElement) cover).photo, photo);
                }else
                    iml.displayImage(((RecipesElement) cover).photo, photo);
                ImageView user_photo = (ImageView) v.findViewById(R.id.user_photo);
                iml.displayImage(ue.icon_url,user_photo);
                TextView title = (TextView)v.findViewById(R.id.title);
                // The user's first name, with "visual book" on a second line.
                title.setText(ue.first_name+"\nvisual book");
                position--; // the cover stands before elements[0]
            }else{
                // from here on position is the index into elements (the cover is page 0)
                position--;
                final StreamElement element = elements[position];
                 v = LayoutInflater.from(container.getContext()).inflate(R.layout.visual_book_item,null);
                ImageView photo = (ImageView) v.findViewById(R.id.photo);
                TextView title = (TextView)v.findViewById(R.id.title);
                TextView desc = (TextView)v.findViewById(R.id.description);
                TextView type = (TextView)v.findViewById(R.id.type);
                TextView goTo = (TextView)v.findViewById(R.id.goTo);
                title.setText(element.getTitle());
                // A media item and a recipe item fill the same layout with their own photo,
                // description, type label and go-to link.
                if (element instanceof MediaElement) {
                    MediaElement me = (MediaElement) element;
                    final boolean video = me.isVideo;
                    iml.displayImage(me.photo, photo);
                    desc.setText(Html.fromHtml(me.description));
                    // The isVideo flag picks both the type label and the link text.
                    type.setText(video ? R.string.video : R.string.photo);
                    goTo.setText(video?R.string.go_to_video : R.string.go_to_photo);
                    goTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the single element viewer with the item id and its owning
                            // user's id.
                            SingleElementViewActivity.startActivity(v.getContext(),element.id,((MediaElement) element).usersElement.id);
                        }
                    });
                }
                if (element instanceof RecipesElement) {
                    iml.displayImage(((RecipesElement) element).photo, photo);
                    desc.setText(Html.fromHtml(((RecipesElement) element).description));
                    type.setText(R.string.recipe);
                    goTo.setText(R.string.go_to_recipe);
                    goTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recipes open through ElementViewerFragment with an intent aimed at
                            // RecipeActivity.
                            ElementViewerFragment.startActivity(VisualBook.this,element,new Intent(v.getContext(),RecipeActivity.class));
                        }
                    });
                }
            }
            View next = v.findViewById(R.id.next);
            next.setOnClickListener(nextClick);
            // position is now the element index (-1 for the cover), so getCount()-2 is the last
            // element, which has no next page.
            if (position==getCount()-2)next.setVisibility(View.GONE);else next.setVisibility(View.VISIBLE);
            // The pager requires the page to be added to the container and the view returned as
            // its key. isViewFromObject then matches the view by identity.
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it detaches the
            // page.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }
    }
}
