/*
 * Builds hard-coded sample model objects (users, recipes, events, lessons, media, feeds) chosen by
 * a request name, creating fresh instances on every call. Composite requests call getSampleElement
 * recursively for their parts: a user embeds recipe, event and user lists; "home" gathers recipes,
 * lessons, events and media; "getMyFeeds" mixes the first item of several lists with two posts.
 * "login" and "signup" also store a random login through API and schedule API.reportLogIn on the
 * main thread. Any request name not matched returns null.
 */
package com.brirenex.fuudly;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.maps.model.LatLng;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.adapters.InterestsAdapter;
import com.brirenex.fuudly.objects.CommentElement;
import com.brirenex.fuudly.objects.EventElement;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.HomeElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.PostElement;
import com.brirenex.fuudly.objects.RecipeElement;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import java.util.GregorianCalendar;

public class APISampleData {

    private static boolean contains(ArrayMap<String, String> map, String key){
        for (int i = 0; i < map.size(); i++) {
            if(map.keyAt(i).equals(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Tests request against each name with equals and returns on the first match. request must be
     * non-null, or the first equals call throws. The return type depends on the name, so callers
     * cast; for example, "getUsers" returns UsersElement[] and "login" returns Boolean.TRUE.
     */
    public static Object getSampleElement(String request, ArrayMap<String, String> params){
            // Three identical comments, each with its own user from getUserByUid. Each such user
            // in turn builds full recipe, event and user lists, so this one request creates many
            // objects.
            if(request.equals("getComments")) return new CommentElement[] {
                    new CommentElement("0", "Ciao bello bello", (UserElement) getSampleElement("getUserByUid", null), new GregorianCalendar()),
                    new CommentElement("0", "Ciao bello bello", (UserElement) getSampleElement("getUserByUid", null), new GregorianCalendar()),
                    new CommentElement("0", "Ciao bello bello", (UserElement) getSampleElement("getUserByUid", null), new GregorianCalendar())
            };
            // Interests come from the raw resource json_interests, read through Utils.getJSONArray
            // with the context from Base.getContext().
            if(request.equals("getSuggestedInterests")) return InterestsAdapter.InterestsElement.getElements(Utils.getJSONArray(R.raw.json_interests, Base.getContext()));
            if(request.equals("login")) {
                // The first argument is a random integer in 0..99999 as a string (Math.random()
                // 0.123456 gives "12345"); the second is always "1234".
                API.saveLogin(""+((int)(Math.random()*100000)), "1234");
                // Posting, rather than calling directly, means reportLogIn runs later on the main
                // thread. It runs after this method has returned true, and on the UI thread even
                // when login is requested from a background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        API.reportLogIn();
                    }
                });
                return true;
            }
            // signup has no data of its own: it repeats the login side effects and returns the
            // same true.
            if(request.equals("signup")) return getSampleElement("login", null);
            // A single user whose nested recipe, event and user arrays come from three more
            // recursive calls. The coordinates and counts are fixed sample values.
            if(request.equals("getUserByUid")) return new UserElement("0", "Laura", "Bianchi", "https://photos.example/profile_laura.jpg", "https://www.google.it/images/srpr/logo11w.png", "Io sono io", "Catania", 0, new LatLng(37.528007, 15.0998025), 10, 11, 12, (RecipesElement[])getSampleElement("getRecipes", null), (EventsElement[])getSampleElement("getEvents", null), (UsersElement[])getSampleElement("getUsers", null));
            if(request.equals("getRecipes")) {
                // getRecipes takes its authors from indexes 0 to 2 of the user list, so getUsers
                // must return at least three users; it returns six.
                UsersElement[] e = (UsersElement[]) getSampleElement("getUsers", null);
                return new RecipesElement[]{
                        new RecipesElement("0", "Bocconi di castagne", "Un bel boccone di castagne", API.BASE_URL + "/data/recipes/29/cover@square.jpg", e[0]),
                        new RecipesElement("0", "Bocconi di castagne", "Pasta di Farro con Cavolfiori e Funghi", API.BASE_URL + "/data/recipes/55/cover@square.jpg", e[1]),
                        new RecipesElement("0", "Bocconi di castagne", "Un bel boccone di castagne", API.BASE_URL + "/data/recipes/29/cover@square.jpg", e[2])
                };
            }
            if(request.equals("getRecipe")){
                // Five tags and seven ingredients. Each Ingredient is created with its no-argument
                // constructor, then given a name, a quantity and a type code of 7 or 8.
                String[] tags = new String[]{"castagne", "miele", "rosmarino", "pastafillo", "cannella"};
                RecipeElement.Ingredient[] ingredients = new RecipeElement.Ingredient[7];
                ingredients[0] = new RecipeElement.Ingredient();
                ingredients[0].name = "castagne";
                ingredients[0].quantity = 24d;
                ingredients[0].type = 7;
                ingredients[1] = new RecipeElement.Ingredient();
                ingredients[1].name = "pasta fillo";
                ingredients[1].quantity = 2d;
                ingredients[1].type = 7;
                ingredients[2] = new RecipeElement.Ingredient();
                ingredients[2].name = "miele";
                ingredients[2].quantity = 24d;
                ingredients[2].type = 8;
                ingredients[3] = new RecipeElement.Ingredient();
                ingredients[3].name = "rosmarino";
                ingredients[3].quantity = 24d;
                ingredients[3].type = 8;
                ingredients[4] = new RecipeElement.Ingredient();
                ingredients[4].name = "cannella";
                ingredients[4].quantity = 24d;
                ingredients[4].type = 8;
                ingredients[5] = new RecipeElement.Ingredient();
                ingredients[5].name = "Olio evo";
                ingredients[5].quantity = 24d;
                ingredients[5].type = 8;
                ingredients[6] = new RecipeElement.Ingredient();
                ingredients[6].name = "Pancetta";
                ingredients[6].quantity = 24d;
                ingredients[6].type = 7;
                // Three steps, whose images are step_0 to step_2 under recipe folder 6 on
                // API.BASE_URL.
                RecipeElement.Step[] steps = new RecipeElement.Step[]{
                        new RecipeElement.Step("0", "caramella le castagne", API.BASE_URL + "/data/recipes/6/step_0.jpg"),
                        new RecipeElement.Step("0", "Avvolgi le castagne nella pancetta", API.BASE_URL + "/data/recipes/6/step_1.jpg"),
                        new RecipeElement.Step("0", "Decora i bocconcini con il rosmarino", API.BASE_URL + "/data/recipes/6/step_2.jpg")
                };
                // Combines the tags, steps and ingredients built above with a long description, a
                // cover image and an author from getUserByUid.
                return new RecipeElement("0", "Bocconi di castagne", "Forchetta alla mano e incubi di dieta lontani si può percorrere l’isola banchettando da una città all’altra, da un porto all’altro, da una tavola calda all’altra. Già, la tavola calda ovvero quella che altrove è definita “rosticceria” o…insomma, ti rendi conto che è intraducibile perché non ha omologhi in altre località d’Italia. Arancini, accartocciate, cipolline, pizzette, bombe, un trionfo di leccornie salate con cui fare uno spuntino – si fa per dire – a metà mattina, a mezzodì per chi pranza fuori casa, il pomeriggio o la notte fonda. A Catania e Palermo, per esempio, città in cui la notte del divertimento può durare fino all’alba, “un rinforzino” ci vuole e dopo la mezzanotte tavole calde e pasticcerie sfornano ogni bendiddio.A Catania, nel cuore del centro storico a pochi passi dal Duomo e vicino la pescheria, dove di giorno è un caotico andirivieni di gente e turisti, l’Etoille è una sorta di tempio del buongustaio: circondati da riproduzioni in miniatura dei monumenti più caratteristici della città, di candelore, i tipici ceri che “ballano” per le vie in occasione della festa di sant’Agata il 5 febbraio, di pupi e terracotte di Caltagirone, si possono mangiare i migliori arancini della Sicilia orientale.Si tratta di timballi fritti di riso a forma di pigna, con un cuore, nella versione originale, di ragù di carne: la fantasia dei cuochi ha poi creato altre versioni a base di pollo o spinaci, finanche di salmone. Le cipolline, invece, sono sfogliatine ripiene di pomodoro, prosciutto e cipolla. Una versione simile è l’accartocciata: l’involucro è pasta di pane, un fagotto che all’interno può contenere o il classico pomodoro, prosciutto e olive o quanto, anche qui, la fantasia e la tradizione suggeriscono. Le bombe sono i “cugini” leggeri degli arancini: anziché fritti sono al forno e sono tonde, delle dimensioni giuste per tenerle in mano, ma invece di scagliarle si addentano.", API.BASE_URL + "/data/recipes/55/cover@square.jpg", (UsersElement) getSampleElement("getUserByUid", null), "0", tags, steps, 20, 1, new GregorianCalendar(), 4, 1, ingredients);
            }
            if(request.equals("home")){
                // Each list field is filled by its own recursive call after construction, so the
                // home screen's recipes, lessons, events and media are separate, fresh objects.
                HomeElement e = new HomeElement("0");
                e.recipesElements = (RecipesElement[]) getSampleElement("getRecipes", null);
                e.lessonsElements = (LessonsElement[]) getSampleElement("getLessons", null);
                e.eventsElements = (EventsElement[]) getSampleElement("getEvents", null);
                e.mediaElements = (MediaElement[]) getSampleElement("media", null);
                return e;
            }
            // Three events that differ only in their id, 0 to 2.
            if(request.equals("getEvents")) return new EventsElement[] {
                    new EventsElement("0", "Formaggio in Villa", "Treviso", 32f, 5, 1423497621l, API.BASE_URL + "/data/events/5/cover@square.jpg"),
                    new EventsElement("1", "Formaggio in Villa", "Treviso", 32f, 5, 1423497621l, API.BASE_URL + "/data/events/5/cover@square.jpg"),
                    new EventsElement("2", "Formaggio in Villa", "Treviso", 32f, 5, 1423497621l, API.BASE_URL + "/data/events/5/cover@square.jpg")
            };
            if(request.equals("getEvent")) {
                // The six sample users and a separate user from getUserByUid are both passed into
                // the EventElement.
                UsersElement[] users = (UsersElement[])getSampleElement("getUsers", null);
                return new EventElement("0", "Formaggio in Villa", "Treviso", 32f, 1423497621l, API.BASE_URL + "/data/events/5/cover@square.jpg", "Tre giorni dedicati al formaggio Italiano dove ogni altro prodotto: dalla pasta, al pane, al vino, alla birra, all'olio evo, al balsamico tradizionale, ai dolci è stato di accompagnamento. Sempre di grande Qualità italiana.…", users, (UsersElement) getSampleElement("getUserByUid", null));
            }

            if(request.equals("getUsers")){
                // Six users; the last three reuse ids 0, 1 and 2 and the names of the first three
                // with different coordinates or pictures, so ids are not unique in this list.
                return new UsersElement[]{
                        new UsersElement("0", "Marco", "Rossi", "http://graph.facebook.com/marco.rossi.sample/picture?type=normal", new LatLng(37.528007, 15.09989), new GregorianCalendar(), false, 1, 2, 5, 4),
                        new UsersElement("1", "Chiara", "Verdi", "http://graph.facebook.com/chiara.verdi.sample/picture?type=normal", new LatLng(37.128007, 15.09990250), new GregorianCalendar(), false, 1, 2, 5, 4),
                        new UsersElement("2", "Paolo", "Neri", "http://graph.facebook.com/paolo.neri.sample/picture?type=normal", new LatLng(36.528007, 15.09380250), new GregorianCalendar(), false, 1, 2, 5, 4),
                        new UsersElement("0", "Marco", "Rossi", "http://graph.facebook.com/marco.rossi.sample/picture?type=normal", new LatLng(37.528007, 15.0948025), new GregorianCalendar(), false, 1, 2, 5, 4),
                        new UsersElement("1", "Chiara", "Verdi", "https://photos.example/profile_chiara.jpg", new LatLng(37.528007, 15.0198025), new GregorianCalendar(), false, 1, 2, 5, 4),
                        new UsersElement("2", "Paolo", "Neri", "https://photos.example/profile_chiara.jpg", new LatLng(37.028007, 15.89980250), new GregorianCalendar(), false, 1, 2, 5, 4)
                };
            }
            if(request.equals("getLessons")){
                // Three identical lessons, each built with its own getUserByUid user.
                return new LessonsElement[]{
                        new LessonsElement("1", "Crepes di grano saraceno", 25f, 12, 1423731851l, API.BASE_URL + "/data/events/8/cover@square.jpg", (UsersElement) getSampleElement("getUserByUid", null)),
                        new LessonsElement("1", "Crepes di grano saraceno", 25f, 12, 1423731851l, API.BASE_URL + "/data/events/8/cover@square.jpg", (UsersElement) getSampleElement("getUserByUid", null)),
                        new LessonsElement("1", "Crepes di grano saraceno", 25f, 12, 1423731851l, API.BASE_URL + "/data/events/8/cover@square.jpg", (UsersElement) getSampleElement("getUserByUid", null))
                };
            }

            if(request.equals("media")) {
                // One Location instance is shared by all three media items, so changing it affects
                // all of them.
                StreamElement.Location l = new StreamElement.Location("Via Esempio", "Giarre", "Casa");
                return new MediaElement[]{
                        new MediaElement("1", API.BASE_URL + "/data/pictures/13/7.jpg", "Spaventoso!", "Da provare tutti i giorni!!", l, (UsersElement)getSampleElement("getUserByUid", null)),
                        new MediaElement("1", API.BASE_URL + "/data/pictures/13/7.jpg", "Spaventoso!", "Da provare tutti i giorni!!", l, (UsersElement)getSampleElement("getUserByUid", null)),
                        new MediaElement("1", API.BASE_URL + "/data/pictures/13/7.jpg", "Spaventoso!", "Da provare tutti i giorni!!", l, (UsersElement)getSampleElement("getUserByUid", null))
                };
            }

            if(request.equals("getMyFeeds")){
                // Seven slots: 0 and 4 are events from separate getEvents calls and so are
                // distinct objects, 1 is a lesson, 2 a recipe, 3 a media item, and 5 and 6 are
                // posts that refer to feeds[0] and feeds[3].
                StreamElement[] feeds = new StreamElement[7];
                feeds[0] = ((EventsElement[])getSampleElement("getEvents", null))[0];
                feeds[1] = ((LessonsElement[])getSampleElement("getLessons", null))[0];
                feeds[2] = ((RecipesElement[])getSampleElement("getRecipes", null))[0];
                feeds[3] = ((MediaElement[])getSampleElement("media", null))[0];
                feeds[4] = ((EventsElement[])getSampleElement("getEvents", null))[0];
                feeds[5] = new PostElement("0", "Ciao ta tutti!", new String[]{"ok", "ciao"}, new GregorianCalendar(), feeds[0], (UsersElement) getSampleElement("getUserByUid", null));
                feeds[6] = new PostElement("0", "Wow O.O !", new String[]{"ok", "ciao"}, new GregorianCalendar(), feeds[3], (UsersElement) getSampleElement("getUserByUid", null));
                // These are set after feeds[5] was built, but that post holds the same object, so
                // it sees the count of 5 and the one stored comment as well.
                feeds[0].lastComments = new CommentElement[1];
                feeds[0].comments = 5;
                feeds[0].lastComments[0] = new CommentElement("1", "Ciao bello bello", (UsersElement) getSampleElement("getUserByUid", null), new GregorianCalendar());
                return feeds;
            }
        // Any request not matched above returns null.
        return null;
    }
}
