/*
 * Drives the cart screen end to end under Robolectric, against the backend that Live.start brings
 * up for a signed-in user. An item reaches the cart through the detail screen's buy button
 * (cartWith). Invoice data is either saved beforehand through the API (savedInvoice) or entered on
 * the invoice screen the cart opens. Each payment screen's result is handed back to the cart with
 * receiveResult, as the system would do, and PayPal's answer is built by paypalPaid. A verified
 * payment moves on to tickets or the FuudlyBook, while an unknown payment id, a declined GestPay
 * page, unaccepted terms or an empty cart leave the cart open.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.CartActivity;
import com.brirenex.fuudly.activitys.EventLessonActivity;
import com.brirenex.fuudly.activitys.FuudlyBookActivity;
import com.brirenex.fuudly.activitys.GenerateTicketActivity;
import com.brirenex.fuudly.activitys.GeneratedTicketsActivity;
import com.brirenex.fuudly.activitys.GestPayActivity;
import com.brirenex.fuudly.activitys.InvoiceActivity;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.InvoiceElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;

/** The cart: quantities, invoice data, terms, PayPal or GestPay; the FuudlyBook it opens. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Runs after every test so that no server state or login carries into the next test.
     */
    @After
    public void tearDown() {
        Live.stop();
    }

    /** The detail screen's buy button puts the item in the cart and opens it. */
    static CartActivity cartWith(String id, String type) throws Exception {
        // Each call opens a fresh detail screen, so the cart it leads to holds whatever the cart
        // already had plus this item; Live.next gives back the screen that the detail activity
        // started.
        EventLessonActivity e = EventLessonTest.open(id, type);
        e.findViewById(R.id.buyBtn).performClick();
        CartActivity cart = Live.next(e);
        // the invoice data arrives (or its absence does) before anything is paid
        assertTrue(Live.waitFor(() -> cart.findViewById(R.id.invoiceLayout).getVisibility() == View.GONE
                || ((TextView) cart.findViewById(R.id.invoice_name)).length() > 0));
        return cart;
    }

    /**
     * Stores a person's invoice data for the signed-in user straight through the API. A cart
     * opened afterwards then shows Mario Rossi, and PayPal starts without the invoice step; the
     * (String) null cast picks the InvoiceElement constructor that takes a String.
     */
    static void savedInvoice() throws Exception {
        InvoiceElement i = new InvoiceElement((String) null);
        i.customer_type = "PERSON";
        i.nation = "Italia";
        i.first_name = "Mario";
        i.last_name = "Rossi";
        i.address = "Via Etnea 1";
        i.city = "Catania";
        i.address_zone = "CT";
        i.address_code = "95100";
        i.email = "mario@fuudly.it";
        i.document_type = "IDENTITY";
        i.document_code = "RSSMRA80A01C351X";
        // The save's answer must be true, or the test stops here rather than failing later in the
        // cart.
        assertTrue(API.saveInvoiceCustomer(i).dai());
    }

    /**
     * Sets the field named by each id to the value at the same index, so values must hold at least
     * ids.length entries; an empty string is a valid value and is used to leave a required field
     * blank.
     */
    static void fill(Activity a, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++)
            ((EditText) a.findViewById(ids[i])).setText(values[i]);
    }

    /** Hands the screen's result back to the cart, as the system does when it closes. */
    static void back(CartActivity cart, Intent request, Activity closed) {
        // request must be the very intent the cart started for that screen, peeked beforehand, so
        // the cart can match the result to its request; the code and data are whatever the closed
        // screen set before finishing.
        shadowOf(cart).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** The test's own fake of the PayPal screen's answer once paid: a confirmation of the payment it was given. */
    static Intent paypalPaid(Intent request, String paymentId) throws Exception {
        // The confirmation carries back the same PayPalPayment the cart put in its request, so the
        // amount and currency are the cart's own.
        PayPalPayment payment = request.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // These PayPal classes offer no public constructor to build with, so the declared ones are
        // made accessible; paymentId is the only argument that changes between calls.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirm = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        confirm.setAccessible(true);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm.newInstance("live", payment,
                proof.newInstance("approved", paymentId, "2031-01-01T10:00:00Z", "sale", null)));
    }

    /**
     * Only fits a cart whose invoice data is already there, because otherwise the invoice screen
     * is started first and the class check fails; getNextStartedActivity takes the intent off the
     * queue, so later checks see only what comes after it.
     */
    static Intent startedPayPal(CartActivity cart) {
        ((CheckBox) cart.findViewById(R.id.aceptTerms)).setChecked(true);
        cart.findViewById(R.id.paypal_btn).performClick();
        assertTrue(Live.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null));
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        return pay;
    }

    @Test
    public void paidEventIsPaidWithPayPalAfterTheInvoiceThenTicketsAreMade() throws Exception {
        Live.start("mario@fuudly.it");
        CartActivity cart = cartWith("20", "EVENT");
        ListView list = (ListView) cart.findViewById(R.id.listViewCart);
        assertEquals("Formaggio in Villa", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        ((Spinner) list.getChildAt(0).findViewById(R.id.quantity_spinner)).setSelection(1);
        // Idling lets the spinner's choice reach the cart: selection 1 is quantity 2, and 2 × 32
        // (the event's price) gives the € 64,00 total.
        Live.idle();
        assertEquals("€ 64,00", ((TextView) cart.findViewById(R.id.totalPrice)).getText().toString());
        // With no invoice data saved for this user, the cart hides its invoice block.
        assertEquals(View.GONE, cart.findViewById(R.id.invoiceLayout).getVisibility());

        // no invoice data yet: PayPal asks for it first, then goes on
        ((CheckBox) cart.findViewById(R.id.aceptTerms)).setChecked(true);
        cart.findViewById(R.id.paypal_btn).performClick();
        // The intent is peeked, not taken, so the same intent can go to back() once the invoice
        // screen closes.
        Intent request = shadowOf(cart).peekNextStartedActivity();
        InvoiceActivity inv = Live.next(cart);
        fill(inv, new int[]{R.id.first_name, R.id.last_name, R.id.fiscal_code, R.id.address, R.id.city, R.id.zip,
                R.id.province, R.id.email}, "Mario", "Rossi", "RSSMRA80A01C351X", "Via Etnea 1", "Catania", "95100", "CT", "m@f.it");
        inv.findViewById(R.id.saveBtn).performClick();
        assertTrue(Live.waitFor(inv::isFinishing));
        // Once the invoice result arrives, the cart starts PayPal by itself, with no second tap.
        back(cart, request, inv);
        assertTrue(Live.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null));
        // The invoice block now shows the name just entered.
        assertEquals("Mario Rossi", ((TextView) cart.findViewById(R.id.invoice_name)).getText().toString());
        Intent pay = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        PayPalPayment payment = pay.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // The payment must be one the PayPal SDK accepts as complete.
        assertTrue(payment.isProcessable());
        // PayPal gets the same 64 as a plain number with a dot and two decimals, unlike the cart's
        // € 64,00.
        assertEquals("64.00", payment.toJSONObject().getString("amount"));

        // The id is registered with the backend before the result arrives, so the cart's
        // verification finds the payment; an unregistered id fails, as
        // payingNeedsTheTermsAndAVerifiedPayment checks.
        Live.backend.fakePaypalPayment("PAY-1");
        shadowOf(cart).receiveResult(pay, Activity.RESULT_OK, paypalPaid(pay, "PAY-1"));
        // A verified payment closes the cart, and the next screen it started is ticket generation.
        assertTrue(Live.waitFor(cart::isFinishing));

        // two paid tickets to name: one now, one left
        GenerateTicketActivity g = Live.next(cart);
        g.findViewById(R.id.generate).performClick();
        assertTrue(Live.waitFor(g::isFinishing));
        GeneratedTicketsActivity t = Live.next(g);
        // generateMore turns visible because the second paid ticket still has no name; after the
        // single free ticket in EventLessonTest it stays gone.
        assertTrue(Live.waitFor(() -> t.findViewById(R.id.generateMore).getVisibility() == View.VISIBLE));
        // The name comes from the user and the invoice; each ticket code starts with TK and the
        // event id.
        assertTrue(Live.texts(t.findViewById(R.id.ticketList)).startsWith("Mario Rossi\nTK20-"));
    }

    /**
     * A paid lesson leads to the FuudlyBook instead of to ticket generation, and the lesson then
     * counts as bought.
     */
    @Test
    public void paidLessonOpensTheBookOnItsBoughtTab() throws Exception {
        Live.start("mario@fuudly.it");
        savedInvoice();
        CartActivity cart = cartWith("31", "LESSON");
        assertEquals("Mario Rossi", ((TextView) cart.findViewById(R.id.invoice_name)).getText().toString());
        Intent pay = startedPayPal(cart);
        Live.backend.fakePaypalPayment("PAY-2");
        shadowOf(cart).receiveResult(pay, Activity.RESULT_OK, paypalPaid(pay, "PAY-2"));
        assertTrue(Live.waitFor(cart::isFinishing));

        FuudlyBookActivity book = Live.next(cart);
        // The tab group's id comes from the com.brirenex.cavagrande R class, not from the app's
        // own R.
        RadioGroup tabs = (RadioGroup) book.findViewById(com.brirenex.cavagrande.R.id.radioGroup);
        // The book opens with child 1, the tab that lists the lesson just bought, already checked;
        // child 0, tapped next, lists the event.
        assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());
        assertTrue(Live.waitFor(() -> Live.texts(book.getWindow().getDecorView()).contains("Pasta fresca fatta in casa")));
        tabs.getChildAt(0).performClick();
        assertTrue(Live.waitFor(() -> Live.texts(book.getWindow().getDecorView()).contains("Formaggio in Villa")));
        // Reopened, the lesson now offers to be watched instead of bought.
        EventLessonActivity lesson = EventLessonTest.open("31", "LESSON");
        assertTrue(Live.waitFor(() -> EventLessonTest.text(lesson, R.id.buyBtn).equals("Guarda ora")));
    }

    @Test
    public void gestPayIsDeclinedAndTheCartStays() throws Exception {
        Live.start("mario@fuudly.it");
        CartActivity cart = cartWith("20", "EVENT");
        ((CheckBox) cart.findViewById(R.id.aceptTerms)).setChecked(true);
        cart.findViewById(R.id.gestpay_btn).performClick();
        Intent request = shadowOf(cart).peekNextStartedActivity();
        InvoiceActivity inv = Live.next(cart);
        ((Spinner) inv.findViewById(R.id.customerType)).setSelection(1);
        Live.idle();
        fill(inv, new int[]{R.id.company_title, R.id.vat_number, R.id.address, R.id.city, R.id.zip, R.id.province,
                R.id.email}, "Trattoria Srl", "01234567890", "Via Etnea 1", "Catania", "95100", "CT", "t@f.it");
        inv.findViewById(R.id.saveBtn).performClick();
        assertTrue(Live.waitFor(inv::isFinishing));
        back(cart, request, inv);

        // the invoice step goes on with the method chosen
        assertTrue(Live.waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null));
        // request now names GestPay and is kept, so the screen's result can be handed back later.
        request = shadowOf(cart).peekNextStartedActivity();
        assertEquals(GestPayActivity.class.getName(), request.getComponent().getClassName());
        GestPayActivity gest = Live.next(cart);
        WebView web = (WebView) gest.findViewById(R.id.webView);
        // The page has to be loaded, because its URL carries the order_id that the form below
        // needs.
        assertTrue(Live.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));

        // the card is sent on the payment page, which declines it
        HttpURLConnection form = (HttpURLConnection) new URL(Live.backend.url() + "/gestpay/submit").openConnection();
        // Redirects are not followed, so the Location header holds the path the payment goes to
        // next; the path is joined to the backend URL below.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("order_id=" + Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("order_id")
                + "&card=4111111111111111").getBytes());
        String next = Live.backend.url() + form.getHeaderField("Location");
        // Handing that URL to the WebView's client stands in for the browser navigating to it; on
        // this declined outcome GestPayActivity finishes with RESULT_CANCELED and shows a toast.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        assertTrue(gest.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gest).getResultCode());
        assertEquals("Pagamento non riuscito", ShadowToast.getTextOfLatestToast());

        // A cancelled GestPay result leaves the cart open, starts nothing, keeps its one item and
        // keeps the company invoice data.
        back(cart, request, gest);
        Live.idle();
        assertFalse(cart.isFinishing());
        assertNull(shadowOf(cart).getNextStartedActivity());
        assertEquals(1, API.getCart().getElements().size());
        assertEquals("Trattoria Srl", ((TextView) cart.findViewById(R.id.invoice_name)).getText().toString());
    }

    @Test
    public void invoiceFieldsAreRequiredAndTheEditedDataIsShown() throws Exception {
        Live.start("mario@fuudly.it");
        savedInvoice();
        CartActivity cart = cartWith("20", "EVENT");
        // Opens the invoice form filled with the saved data.
        cart.findViewById(R.id.changeInvoiceData).performClick();
        Intent request = shadowOf(cart).peekNextStartedActivity();
        InvoiceActivity inv = Live.next(cart);
        // Waits until the saved first name has loaded into the form.
        assertTrue(Live.waitFor(() -> "Mario".equals(((EditText) inv.findViewById(R.id.first_name)).getText().toString())));

        // a person abroad: nation, document type and number instead of the fiscal code
        ((Spinner) inv.findViewById(R.id.nationSpinner)).setSelection(1);
        // Nation selection 1 is a country abroad: the nation and document fields appear and the
        // fiscal code field goes away.
        Live.idle();
        assertEquals(View.VISIBLE, inv.findViewById(R.id.nation_lay).getVisibility());
        assertEquals(View.VISIBLE, inv.findViewById(R.id.document_number_lay).getVisibility());
        assertEquals(View.GONE, inv.findViewById(R.id.fiscal_code_lay).getVisibility());
        // The document number is left empty, so the save must be refused.
        fill(inv, new int[]{R.id.nation, R.id.document_number}, "Francia", "");
        inv.findViewById(R.id.saveBtn).performClick();
        Live.idle();
        assertEquals("Tutti i campi sono obbligatori", ShadowToast.getTextOfLatestToast());
        assertFalse(inv.isFinishing());

        // Filling in the number lets the save through; the city is changed as well, so the edit
        // can be seen in the cart.
        fill(inv, new int[]{R.id.document_number, R.id.city}, "AB123456", "Parigi");
        inv.findViewById(R.id.saveBtn).performClick();
        assertTrue(Live.waitFor(inv::isFinishing));
        back(cart, request, inv);
        // The cart joins address, city, province and nation as "address - city, province, nation".
        assertTrue(Live.waitFor(() -> ((TextView) cart.findViewById(R.id.invoice_address)).getText().toString()
                .equals("Via Etnea 1 - Parigi, CT, Francia")));
    }

    @Test
    public void invoiceSavedWhileLeavingTheScreen() throws Exception {
        Live.start("mario@fuudly.it");
        savedInvoice();
        CartActivity cart = cartWith("20", "EVENT");
        cart.findViewById(R.id.changeInvoiceData).performClick();
        // Built through a controller rather than Live.next, so the test can pause, stop and
        // destroy the screen itself.
        ActivityController<InvoiceActivity> c = Robolectric.buildActivity(InvoiceActivity.class,
                shadowOf(cart).getNextStartedActivity()).setup();
        InvoiceActivity inv = c.get();
        assertTrue(Live.waitFor(() -> "Mario".equals(((EditText) inv.findViewById(R.id.first_name)).getText().toString())));
        fill(inv, new int[]{R.id.city}, "Acireale");

        // saved, then the screen is left before the server answers
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        inv.findViewById(R.id.saveBtn).performClick();
        c.pause().stop().destroy();
        requests.runAll();
        // Passing null restores Robolectric's own executor, so later AsyncTasks no longer wait on
        // the paused one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Live.idle();
        assertEquals("Acireale", API.getInvoiceCustomer().dai().city);
    }

    @Test
    public void cartItemsWithoutAStartDateShow() {
        Live.start("mario@fuudly.it");
        // The event and the lesson are built locally with only an id, a name and a price, so they
        // have no start date; they go into the cart directly, without the detail screen.
        EventsElement event = new EventsElement();
        event.id = "20";
        event.name = "Formaggio in Villa";
        event.price = 32f;
        LessonsElement lesson = new LessonsElement();
        lesson.id = "31";
        lesson.name = "Pasta fresca fatta in casa";
        lesson.price = 9f;
        API.getCart().addToCart(event);
        API.getCart().addToCart(lesson);
        CartActivity cart = Live.open(CartActivity.class, new Intent(RuntimeEnvironment.getApplication(), CartActivity.class));
        String shown = Live.texts(cart.findViewById(R.id.listViewCart));
        // The shown text is also the failure message, so a miss prints what the list actually
        // held.
        assertTrue(shown, shown.contains("Formaggio in Villa") && shown.contains("Pasta fresca fatta in casa"));
    }

    @Test
    public void payingNeedsTheTermsAndAVerifiedPayment() throws Exception {
        Live.start("mario@fuudly.it");
        savedInvoice();
        CartActivity cart = cartWith("20", "EVENT");
        // With the terms unchecked, tapping PayPal only shows a toast and starts no screen.
        cart.findViewById(R.id.paypal_btn).performClick();
        assertEquals("Devi accettare le condizioni di vendita per continuare", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        // PayPal answers without a payment this backend knows of
        Intent pay = startedPayPal(cart);
        // PAY-UNKNOWN was never registered with the backend, so verification fails with a toast
        // and the cart stays open.
        shadowOf(cart).receiveResult(pay, Activity.RESULT_OK, paypalPaid(pay, "PAY-UNKNOWN"));
        assertTrue(Live.waitFor(() -> "Verifica del pagamento fallita".equals(ShadowToast.getTextOfLatestToast())));
        // A cancelled PayPal answer is ignored: the cart neither closes nor starts anything.
        shadowOf(cart).receiveResult(startedPayPal(cart), Activity.RESULT_CANCELED, null);
        Live.idle();
        assertFalse(cart.isFinishing());
        assertNull(shadowOf(cart).getNextStartedActivity());

        // removed, the cart is empty and can't be paid
        ListView list = (ListView) cart.findViewById(R.id.listViewCart);
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        Live.idle();
        // With no items left, the empty view shows, PayPal is disabled and the total drops to €
        // 0,00.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.emptyCart).getVisibility());
        assertFalse(cart.findViewById(R.id.paypal_btn).isEnabled());
        assertEquals("€ 0,00", ((TextView) cart.findViewById(R.id.totalPrice)).getText().toString());
    }
}
