/*
 * Shows the detail page of one event or lesson. The head data is fetched by slug or id through
 * headAPI, and the header layout is chosen from the type string. displayData then fills the
 * counters, description, author and dates. The action button is set up by content kind: for a
 * lesson, displayData picks the label from price and purchase state, and each click checks
 * purchase state again. For an event, updateLessonBuyButton chooses among buy, generate and
 * open-ticket actions. For a purchased event it runs only after the generated tickets have been
 * fetched into ticketsElement.
 */
package com.brirenex.fuudly.activitys;

import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.utils.CopyUtils;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.dialog.PartecipantDialog;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.EventElement;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.GetTicketsElement;
import com.brirenex.fuudly.objects.LessonElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.utils.FuudlyUtils;

public class EventLessonActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // These flags let the content draw under the status bar while keeping stable insets, on
        // Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    public static class PlaceholderFragment extends ElementViewerFragment {
        TextView date, dateCards, description, location, partecipantCounts, userName;
        ImageView userPhoto;
        GetTicketsElement ticketsElement;
        TextView likesCount, commentsCount, eventName;
        Button buyBtn;
        ImageLoader iml = ImageLoader.getInstance();
        ViewGroup participantContainer;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
            userPhoto = (ImageView) root.findViewById(R.id.instructor_photo);

            // Outline clipping exists only from Lollipop on. The photo is clipped to a rounded
            // rect with a 40 dp side and a radius of half that, so a 40 dp view becomes a circle.
            // At a density of 2.0 the side is 80 px and the radius 40 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                userPhoto.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int side = (int) Utils.convertDpToPixel(40, getActivity());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            outline.setRoundRect(0, 0, side, side, side/2);
                        }
                    }
                });
                userPhoto.setClipToOutline(true);
            }
            return root;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            description = (TextView) view.findViewById(R.id.description);
            location = (TextView) view.findViewById(R.id.location);
            partecipantCounts = (TextView) view.findViewById(R.id.partecipantCounter);
            likesCount = (TextView) view.findViewById(R.id.likesCounter);
            commentsCount = (TextView) view.findViewById(R.id.commentCounter);
            dateCards = (TextView) view.findViewById(R.id.dateCards);
            date = (TextView) view.findViewById(R.id.head_date);
            buyBtn = (Button) view.findViewById(R.id.buyBtn);
            eventName = (TextView) view.findViewById(R.id.name);
            userName = (TextView) view.findViewById(R.id.instructor_name);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Each start after the first load fetches the head again, so values changed on other
            // screens, such as purchase state, are shown fresh.
            if(element != null && element instanceof EventsElement){
                reload();
            }
        }

        /**
         * Used for events only: element is cast to EventElement. An unpurchased event always takes
         * OPT_BUY. A purchased one takes -1 while tickets are unloaded, OPT_OPEN if any ticket
         * exists, OPT_BUY if it is priced and OPT_GENERATE if it is free. For example, a purchased
         * event with price 0 and an empty tickets array gets the generate-ticket button.
         */
        private void updateLessonBuyButton() {
            final EventElement event = (EventElement) element;
            final int OPT_BUY = 0, OPT_GENERATE = 1, OPT_OPEN = 2;
            int buyType = OPT_BUY;

            if(event.purchased){
                if(ticketsElement == null){
                    // -1 matches no case, so the button keeps whatever text and listener it
                    // already had.
                    buyType = -1;
                    //TODO LEAVE VIEW PAIDD UNLOADED
                }else if(ticketsElement.tickets.length > 0){
                    buyType = OPT_OPEN;
                }else if(event.price > 0){
                    buyType = OPT_BUY;
                }else {
                    buyType = OPT_GENERATE;
                }
            }

            switch (buyType){
                case OPT_BUY:
                    if(event.price > 0)
                        buyBtn.setText(getString(R.string.buy_at, CopyUtils.getVal(event.price)));
                    else
                        buyBtn.setText(R.string.request_free_ticket);
                    // && binds tighter than ||, so the button is blocked when the event is not
                    // buyable, or when it is sold out or has no max and is not free. With
                    // isBuyable true, availableTickets 0 and price 0 the condition is false, and
                    // the working listener is set.
                    if(!event.isBuyable || (event.availableTickets <= 0 || event.maxTickets <= 0) && event.price != 0){
                        buyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String text;
                                // The sold-out message is shown only when availableTickets is
                                // exactly 0; any other blocked case, negative counts included,
                                // gets the not-buyable text.
                                if(event.availableTickets == 0)
                                    text = getString(R.string.no_tickets_avaiable);
                                else
                                    text = getString(R.string.event_not_buyable);
                                Toast.makeText(Base.getContext(), text, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        buyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A free event goes straight to ticket generation, while a priced
                                // one is added to the shared cart before the cart screen opens.
                                if(event.price == 0){
                                    GenerateTicketActivity.startActivity(view.getContext(), event);
                                }else{
                                    API.getCart().addToCart(event);
                                    CartActivity.startActivity(getActivity());
                                }
                            }
                        });
                    }
                    break;
                case OPT_GENERATE:
                    buyBtn.setText(R.string.generate_ticket);
                    buyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GenerateTicketActivity.startActivity(view.getContext(), event);
                        }
                    });
                    break;
                case OPT_OPEN:
                    buyBtn.setText(R.string.open_your_ticket);
                    buyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GeneratedTicketsActivity.startActivity(getContext(), event);
                        }
                    });
                    break;
            }

        }

        @Override
        protected void displayData(final StreamElement e) {
            super.displayData(e);
            // The local element shadows the field; any StreamElement that is not an EventsElement
            // throws ClassCastException here.
            final EventsElement element = (EventsElement) e;
            boolean isLesson = element instanceof LessonsElement;

            if(!isLesson){
                dateCards.setVisibility(View.GONE);
            }

            // The content-view tracking event is sent only when the head did not come from the
            // cache. Its content type is LESSON for a LessonsElement and EVENT otherwise.
            if(lastOriginHead != NetUtils.Origin.CACHE){
                Bundle params = new Bundle();
                params.putString("fb_content_id", element.id);
                params.putString("fb_content_type", isLesson ? "LESSON" : "EVENT");
                params.putString("fb_description", element.getTitle());
                Base.trackFB("fb_mobile_content_view", null, params);
            }

            // comments may be null; the counter then keeps the text it already had.
            if(element.comments != null)
                commentsCount.setText(element.comments + "");
            likesCount.setText(element.likes + "");
            partecipantCounts.setText(getString(R.string.partecipants, element.participants));
            partecipantCounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PartecipantDialog().setElement(element).show(getChildFragmentManager(), null);
                }
            });

            // The lesson's purchase state is read on each click, not when the listener is set.
            if (element instanceof LessonElement) {
                final LessonElement lesson = (LessonElement) element;
                buyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean purchased = lesson.purchased;
                        if (!purchased) {
                            // The free lesson is first marked purchased on the server. Only a true
                            // answer shows the toast and then requests the video URL, and the
                            // player opens only if a URL comes back.
                            if (lesson.price == 0) {
                                API.purchaseFreeLesson((LessonElement) e).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                    @Override
                                    public void onComplete(Boolean obj) {
                                        if(obj != null && obj){
                                            Toast.makeText(Base.getContext(), R.string.video_lesson_added_to_fuudly_book, Toast.LENGTH_LONG).show();
                                            API.getLessonVideo(lesson).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<String>() {
                                                @Override
                                                public void onComplete(String url) {
                                                    if(url != null)
                                                        PlayerActivity.startActivity(getActivity(), url);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // A priced lesson is not bought here: it goes into the shared cart
                                // and the cart screen opens.
                                API.getCart().addToCart(lesson);
                                CartActivity.startActivity(getActivity());
                            }

                        } else {
                            API.getLessonVideo(lesson).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<String>() {
                                @Override
                                public void onComplete(String url) {
                                    if(url != null)
                                        PlayerActivity.startActivity(getActivity(), url);
                                }
                            });
                        }
                    }
                });

                // A priced lesson shows its price until purchased, then "watch now"; a free lesson
                // always shows "watch free", purchased or not.
                if (element.price > 0) {
                    if (!element.purchased)
                        buyBtn.setText(getString(R.string.buy_at, CopyUtils.getVal(element.price)));
                    else
                        buyBtn.setText(R.string.watch_now);
                } else {
                    buyBtn.setText(R.string.watch_free);
                }
                description.setText(Html.fromHtml(lesson.description));
                userName.setText(lesson.user.first_name + " " + lesson.user.last_name);
                userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActivity.startActivity(getActivity(), lesson.user);
                    }
                });
                iml.displayImage(lesson.user.icon_url, userPhoto);
                userPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActivity.startActivity(getActivity(), lesson.user);
                    }
                });
            }

            // For a purchased event the button is set only after the tickets request returns a
            // non-null result; until then it keeps the layout's default state.
            if (element instanceof EventElement) {
                final EventElement event = (EventElement) element;
                if (event.purchased) {
                    API.getGeneratedTickets(event.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<GetTicketsElement>() {
                        @Override
                        public void onComplete(GetTicketsElement obj) {
                            if (obj != null) {
                                ticketsElement = obj;
                                updateLessonBuyButton();
                            }
                        }
                    });
                } else {
                    updateLessonBuyButton();
                }


                // The event text goes through autoLinkToHtml before HTML parsing, while the lesson
                // description above is parsed as HTML directly.
                description.setText(Html
                        .fromHtml(FuudlyUtils.autoLinkToHtml(event.description)));
                userName.setText(event.user.first_name + " " + event.user.last_name);
                userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActivity.startActivity(getActivity(), event.user);
                    }
                });
                iml.displayImage(event.user.icon_url, userPhoto);
                userPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserActivity.startActivity(getActivity(), event.user);
                    }
                });
            }

            // Fields shared by both kinds. location and date are null-checked because the inflated
            // layout may lack them; dateCards is not checked.
            loadBackgroundImage(element.photo);
            eventName.setText(element.name);
            setTitle(element.name);
            if (location != null)
                location.setText(element.locationName);
            if (date != null)
                date.setText(DateUtils.getSimpleTime(element.timeStart, "d MMMM yyyy"));
            dateCards.setText(DateUtils.getSimpleTime(element.timeStart, "d MMMM yyyy"));
            // Needed so that links in the parsed HTML description respond to taps.
            description.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        protected TextView getTextViewTitle() {
            // eventName serves as the title view, so the base class works with the header name
            // field.
            return eventName;
        }

        @Override
        protected BaseDo headAPI(Object... options) {
            // A slug, when present, takes priority over the numeric id.
            if(slug != null)
                return API.getEventBySlug(slug);
            else
                return API.getEvent(id);
        }


        // callbacks
        @Override
        public int getHeaderLayout() {
            // Only "LESSON" and "EVENT" map to a header; any other type returns -1, and a null
            // type throws on equals.
            if(type.equals("LESSON"))
                return R.layout.cards_lesson_head;
            else if(type.equals("EVENT"))
                return R.layout.cards_event_head;
            
            return -1;
        }

        @Override
        public int getLayout() {
            return R.layout.cards_event_lesson;
        }

    }
}
