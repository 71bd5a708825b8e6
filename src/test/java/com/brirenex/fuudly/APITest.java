/*
 * Tests API request building, envelope parsing, local state, the cart and the demo modes without
 * sending anything. answer runs a request's handleResponse and then proc on a literal envelope.
 * setUp logs out so each test starts with no session. tearDown clears both demo flags, which are
 * static fields and would otherwise stay set for later tests.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.ArrayMap;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.adapters.InterestsAdapter;
import com.brirenex.fuudly.objects.CommentElement;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.brirenex.fuudly.objects.PrizeElement;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.objects.SearchElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API rules that need no server: session, envelope, local state, cart, demo modes. */
@RunWith(RobolectricTestRunner.class)
public class APITest {

    @Before
    public void setUp() {
        API.logOut();
    }

    @After
    public void tearDown() {
        API.DEMO_MODE_OBJECT = false;
        API.DEMO_MODE_JSON = false;
    }

    private static Object answer(API.Do<?> request, String envelope) throws Exception {
        return request.proc(request.handleResponse(new JSONObject(envelope)));
    }

    private static RecipesElement recipe(String id) {
        RecipesElement r = new RecipesElement();
        r.id = id;
        return r;
    }

    @Test
    public void requestsCarryTheSessionAndThePage() {
        // Without a login, requests carry no uid.
        assertNull(API.getComments(recipe("55")).getParams().get("uid"));
        API.saveLogin("7", "tok");
        assertTrue(API.isLogged());

        // limit sets start and count, here 20 and 10.
        API.Do<CommentElement[]> read = API.getComments(recipe("55")).limit("20", "10");
        ArrayMap<String, String> p = read.getParams();
        assertEquals("7", p.get("uid"));
        assertEquals("tok", p.get("token"));
        assertEquals("55", p.get("id"));
        assertEquals("20", p.get("start"));
        assertEquals("10", p.get("count"));
        // The URL is BASE_URL plus /api/ plus the action name.
        assertEquals(API.BASE_URL + "/api/getComments", read.getUri(read.getAction()).toString());
        // The read is cacheable, while the comment write is not.
        assertTrue(read.toCache(read.getAction(), p));
        API.Do<Boolean> write = API.addComment(recipe("55"), "Buono @Laura");
        assertFalse(write.toCache(write.getAction(), write.getParams()));

        // After logout the user id is "" rather than null.
        API.logOut();
        assertFalse(API.isLogged());
        assertEquals("", API.getUserId());
    }

    @Test
    public void theEnvelopeIsUnwrappedAndItsExtrasStay() throws Exception {
        API.Do<PrizeElement[]> prizes = new API.Do<PrizeElement[]>("getAvailablePrizes", PrizeElement[].class, true) {
            @Override
            protected JSONObject manualJSON(String action, ArrayMap<String, String> params) throws Exception {
                return new JSONObject("{\"status\":\"ok\",\"user_points\":120,\"data\":[{\"id\":\"p1\",\"title\":\"Grembiule\","
                        + "\"points\":100,\"type\":\"GADGET\",\"cover_cropped\":\"/data/prizes/1.jpg\"}]}");
            }
        };
        // MANUAL origin takes its JSON from manualJSON instead of a server.
        PrizeElement[] result = prizes.dai(NetUtils.Origin.MANUAL);
        assertEquals("Grembiule", result[0].title);
        // getResponse keeps the whole envelope, so keys beside data, such as user_points, stay
        // readable.
        assertEquals(120, prizes.getResponse().optInt("user_points"));

        // An error status makes proc yield null.
        assertNull(answer(API.getRecipe("1"), "{\"status\":\"error\",\"message\":\"no\"}"));
        // unknown stream types leave no empty slots
        StreamElement[] feed = (StreamElement[]) answer(API.getUserStream(null, null),
                "{\"status\":\"ok\",\"data\":[{\"id\":\"1\",\"item_type\":\"NOPE\"},{\"id\":\"2\",\"item_type\":\"URL\",\"url\":\"u\"}]}");
        // The item with type NOPE is dropped, so two entries give one element.
        assertEquals(1, feed.length);
        // An ok envelope with no data yields true, and an explicit false data yields false.
        assertEquals(true, answer(API.deleteAccount(), "{\"status\":\"ok\"}"));
        assertEquals(false, answer(API.favourite(recipe("3")), "{\"status\":\"ok\",\"data\":false}"));
        // A relative path in data is prefixed with BASE_URL.
        assertEquals(API.BASE_URL + "/data/v.mp4", answer(API.getReferralUrl(), "{\"status\":\"ok\",\"data\":\"/data/v.mp4\"}"));
        ArrayMap<?, ?> categories = (ArrayMap<?, ?>) API.parse(ArrayMap.class, new JSONObject(
                "{\"d\":[{\"id\":\"3\",\"name\":\"Dolci\"},{\"id\":\"1\",\"name\":\"Primi\"}]}").get("d"));
        assertEquals(2, categories.size());
        assertEquals("Primi", categories.get("1"));
    }

    @Test
    public void answersWithAKeyLeftOutOrNullStillParse() throws Exception {
        SearchElement tips = (SearchElement) answer(API.searchTips("pa"),
                "{\"status\":\"ok\",\"data\":{\"id\":\"0\",\"hashtags\":[{\"name\":\"pasta\"}]}}");
        // Lists left out of the answer come back empty, not null.
        assertEquals("pasta", tips.hashtags.get(0));
        assertTrue(tips.users.isEmpty() && tips.recipes.isEmpty() && tips.ingredients.isEmpty());
        EventsElement[] events = (EventsElement[]) answer(API.getEvents(null, true), "{\"status\":\"ok\",\"data\":["
                + "{\"id\":\"1\",\"title\":\"Sagra\",\"price\":null},{\"id\":\"2\",\"title\":\"Cena\",\"price\":32}]}");
        assertEquals(2, events.length);
        // A null price is read as -1, and 32 as 32.
        assertEquals(-1f, events[0].price, 0);
        assertEquals(32f, events[1].price, 0);
    }

    @Test
    public void likeFollowAndFavouriteChangeTheLocalState() throws Exception {
        // Slot 0 counts follow updates and slot 1 counts favourite updates. Two follow answers
        // give 2 and one favourite answer gives 1; likes notify neither.
        final int[] heard = new int[2];
        API.OnUserDataListener listener = new API.OnUserDataListener() {
            public void onUserData(UserElement user) {}
            public void onFollowUpdates() { heard[0]++; }
            public void onFollowerUpdates() {}
            public void onFavouriteUpdates() { heard[1]++; }
        };
        API.addUserDataListener(listener);
        RecipesElement r = recipe("9");
        UsersElement u = new UsersElement("7");
        try {
            answer(API.likeObject(r), "{\"status\":\"ok\",\"data\":true}");
            answer(API.favourite(r), "{\"status\":\"ok\",\"data\":true}");
            answer(API.follow(u), "{\"status\":\"ok\",\"data\":true}");
            assertTrue(r.liked);
            assertTrue(API.isFavourite(r));
            assertTrue(API.isFollowing(u));

            answer(API.likeObject(r), "{\"status\":\"ok\",\"data\":false}");
            answer(API.follow(u), "{\"status\":\"ok\",\"data\":false}");
            assertFalse(r.liked);
            assertFalse(API.isFollowing(u));
            assertEquals(2, heard[0]);
            assertEquals(1, heard[1]);
        } finally {
            // Removed so the listener does not stay registered with API for later tests.
            API.removeUserDataListener(listener);
        }
    }

    @Test
    public void theCartKeepsQuantitiesAndTotalOnTheDevice() {
        EventsElement event = new EventsElement();
        event.id = "1";
        event.price = 10f;
        LessonsElement lesson = new LessonsElement();
        lesson.id = "2";
        lesson.price = 2.5f;

        API.Cart cart = API.getCart();
        cart.addToCart(event);
        cart.addToCart(event);
        cart.addToCart(lesson);
        // Quantities are keyed by element. The total is the sum of price × quantity: 2 × 10 + 1 ×
        // 2.5 = 22.5.
        assertEquals(2, (int) cart.getQuantitys().get(event));
        assertEquals(22.5f, cart.getTotal(), 0.001f);
        // a cart row writes its quantity straight into the map
        cart.getQuantitys().put(lesson, 4);

        // Clearing the cached cart makes getCart rebuild it. The quantity of 4 written above
        // survives, giving 2 × 10 + 4 × 2.5 = 30.
        API.cart = null;
        cart = API.getCart();
        assertEquals(2, cart.getElements().size());
        assertEquals(30f, cart.getTotal(), 0.001f);
        ArrayMap<String, String> order = API.createOrder(cart).getParams();
        // The order sends the ids and each row's quantity; quantity[1] is the lesson's 4.
        assertEquals("1", order.get("id[]"));
        assertEquals("4", order.get("quantity[1]"));

        // A count of 1 lowers the event from 2 to 1, so the total goes from 30 to 20.
        cart.removeFromCart(cart.getElements().get(0), 1);
        assertEquals(20f, cart.getTotal(), 0.001f);
        // A count of -1 drops the lesson row entirely, leaving 1 × 10.
        cart.removeFromCart(cart.getElements().get(1), -1);
        assertEquals(1, cart.getElements().size());
        assertEquals(10f, cart.getTotal(), 0.001f);
    }

    @Test
    public void demoObjectModeAnswersFromTheSampleData() throws Exception {
        API.DEMO_MODE_OBJECT = true;
        // Object demo mode answers WEB requests with built-in arrays of 3 recipes and 7 stream
        // items.
        assertEquals(3, API.getRecipes(null, null, null).dai(NetUtils.Origin.WEB).length);
        assertEquals(7, API.getUserStream(null, null).limit("0", "20").dai(NetUtils.Origin.WEB).length);
        // the cache pass stays silent, so a listener hears the sample once
        assertNull(API.getRecipes(null, null, null).dai(NetUtils.Origin.CACHE));
    }

    @Test
    public void demoJSONModeAnswersFromTheBundledFile() throws Exception {
        API.DEMO_MODE_JSON = true;
        // demoJSON gives the raw resource id for an action, and is non-zero when the bundled file
        // exists.
        assertTrue("res/raw/json_get_suggested_interests.json", API.demoJSON("getSuggestedInterests") != 0);
        InterestsAdapter.InterestsElement[] interests = API.getDefaultInterests().dai(NetUtils.Origin.WEB);
        assertEquals("pasta", interests[0].name);
    }
}
