/*
 * Shows the cart, its total and the customer's invoice details, and lets the user pay either with
 * the PayPal SDK or through GestPayActivity. Each payment button first passes preChecks, then asks
 * the server to create an order. The returned id is kept in mOrderId and used again when the
 * payment screen opens and when a PayPal confirmation is verified. When the server has no invoice
 * data, the flow goes through InvoiceActivity and resumes from onActivityResult once the invoice
 * is reloaded. A confirmed payment ends in onPaymentSuccessful, which logs the purchases, opens
 * the follow-up screens and finishes the host activity.
 */
package com.brirenex.fuudly.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.utils.CopyUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.FuudlyBookActivity;
import com.brirenex.fuudly.activitys.GenerateTicketActivity;
import com.brirenex.fuudly.activitys.GestPayActivity;
import com.brirenex.fuudly.activitys.InvoiceActivity;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.EventElement;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.InvoiceElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONException;

/**
 * Acts as the row view holders' UpdateListener, passed to them through a list view tag, so
 * quantity changes and removals in a row call back into this fragment.
 */
public class CartActivityFragment extends BaseFragment implements EventsElement.CartEventsViewHolder.UpdateListener {

    /**
     * All five request codes differ, so onActivityResult can tell apart a manual invoice edit, an
     * invoice edit forced before PayPal or GestPay, and the two payment results.
     */
    private static final int REQUEST_CODE_INVOICE = 487;
    private static final int REQUEST_CODE_INVOICE_PAYPAL = 645;
    private static final int REQUEST_CODE_INVOICE_GESTPAY = 646;
    ListView listView;
    TextView totalText, invoiceName, invoiceAddress;
    TextView totalPrice;
    View paypalBtn, gestpayBtn, emptyCart, invoiceLayout;
    /**
     * Set to true once the first invoice fetch completes, even when it returned null, so preChecks
     * can tell an invoice that is not fetched yet from one that is fetched and absent.
     */
    private boolean mInvoiceLoaded = false;
    Button invoiceButton;
    GenericObjectAdapter adapter;
    CheckBox acceptTerms;

    // PAYPAL
    private static PayPalConfiguration config = new PayPalConfiguration()
            .environment("live")
            .clientId("YOUR_PAYPAL_CLIENT_ID");
    private static final int REQUEST_CODE_PAYPAL = 0;

    private static final int REQUEST_CODE_GESTPAY = 1;

    /**
     * Set from the order creation response before either payment screen opens, and read again when
     * the PayPal confirmation is sent for verification.
     */
    private String mOrderId;
    /**
     * Last invoice fetched, or null when the server returned none.
     */
    InvoiceElement mInvoice;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.listView = (ListView) view.findViewById(R.id.listViewCart);
        totalPrice = (TextView) view.findViewById(R.id.totalPrice);
        totalText = (TextView) view.findViewById(R.id.totalText);
        paypalBtn = view.findViewById(R.id.paypal_btn);
        gestpayBtn = view.findViewById(R.id.gestpay_btn);
        emptyCart = view.findViewById(R.id.emptyCart);

        invoiceLayout = view.findViewById(R.id.invoiceLayout);
        invoiceName = (TextView) view.findViewById(R.id.invoice_name);
        invoiceAddress = (TextView) view.findViewById(R.id.invoice_address);
        invoiceButton = (Button) view.findViewById(R.id.changeInvoiceData);
        // Manual edit of the invoice data; its result only reloads the invoice and never starts a
        // payment.
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InvoiceActivity.startActivityForResult(CartActivityFragment.this, REQUEST_CODE_INVOICE);
            }
        });

        acceptTerms = (CheckBox) view.findViewById(R.id.aceptTerms);

        this.adapter = new GenericObjectAdapter((ArrayList) API.getCart().getElements());
        // Quantities and this fragment reach the row view holders as list view tags rather than
        // through the adapter.
        this.listView.setTag(R.id.quantity, API.getCart().getQuantitys());
        this.listView.setTag(R.id.updateListener, this);
        this.adapter.setElementsViewType(LessonsElement.class, LessonsElement.CART_VIEW_TYPE);
        this.adapter.setElementsViewType(EventsElement.class, EventsElement.CART_VIEW_TYPE);
        this.listView.setAdapter(adapter);
        // Sets the total, the button state and the empty-cart view for the initial cart contents.
        onCartUpdated();

        this.paypalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paypalMethod();
            }
        });
        this.gestpayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paypalGestPay();
            }
        });

        // First invoice fetch; until it completes, mInvoiceLoaded stays false and preChecks lets a
        // payment start without invoice data.
        updateInvoice(null);

    }

    /**
     * Fetches the invoice without the cache, shows it, and only then runs listener, so code in
     * listener sees the fresh mInvoice.
     */
    private void updateInvoice(final Runnable listener) {
        API.getInvoiceCustomer().vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<InvoiceElement>() {
            @Override
            public void onComplete(InvoiceElement result) {
                displayInvoice(result);
                if (listener != null) {
                    listener.run();
                }
            }
        });
    }

    /**
     * Returns true when payment may start: the terms box must be ticked, and the invoice must be
     * either not fetched yet or present. If the fetch returned no invoice, it opens
     * InvoiceActivity with invoiceRequestCode so onActivityResult can resume the matching payment,
     * and returns false.
     */
    private boolean preChecks(int invoiceRequestCode) {
        if (!acceptTerms.isChecked()) {
            Toast.makeText(Base.getContext(), "Devi accettare le condizioni di vendita per continuare", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!mInvoiceLoaded || mInvoice != null) {
            return true;
        }

        InvoiceActivity.startActivityForResult(this, invoiceRequestCode);
        return false;
    }

    private void paypalMethod() {

        if (!preChecks(REQUEST_CODE_INVOICE_PAYPAL)) return;

        // Both buttons stay disabled while the order is created, so a second tap cannot start
        // another order. They are enabled again when the request completes, whether or not an id
        // came back.
        this.paypalBtn.setEnabled(false);
        this.gestpayBtn.setEnabled(false);
        API.createOrder(API.getCart()).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<String>() {
            @Override
            public void onComplete(String result) {
                // A null result means no order was created, so no payment screen opens and only
                // the buttons are restored.
                if (result != null) {
                    mOrderId = result;

                    Toast.makeText(Base.getContext(), "Ordine creato", Toast.LENGTH_SHORT).show();
                    launchPayPalPayment();
                }

                CartActivityFragment.this.paypalBtn.setEnabled(true);
                CartActivityFragment.this.gestpayBtn.setEnabled(true);
            }
        });
    }

    private void paypalGestPay() {

        // Same flow as paypalMethod, but the order id is handed to GestPayActivity.
        if (!preChecks(REQUEST_CODE_INVOICE_GESTPAY)) return;

        this.paypalBtn.setEnabled(false);
        this.gestpayBtn.setEnabled(false);

        API.createOrder(API.getCart()).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<String>() {
            @Override
            public void onComplete(String result) {
                if (result != null) {
                    mOrderId = result;

                    Toast.makeText(Base.getContext(), "Ordine creato", Toast.LENGTH_SHORT).show();
                    launchGestPayPayment();
                }
                CartActivityFragment.this.paypalBtn.setEnabled(true);
                CartActivityFragment.this.gestpayBtn.setEnabled(true);
            }
        });

    }

    private void launchGestPayPayment() {
        GestPayActivity.startActivity(this, REQUEST_CODE_GESTPAY, mOrderId);
    }

    private void launchPayPalPayment() {
        // The amount is the cart total at two decimals with half-up rounding, so a total of 7.5 is
        // sent as 7.50; the order id goes into the payment's invoice number.
        PayPalPayment thingToBuy = new PayPalPayment(
                new BigDecimal(API.getCart().getTotal()).setScale(2, BigDecimal.ROUND_HALF_UP),
                "EUR", "Acquisto", PayPalPayment.PAYMENT_INTENT_SALE);
        thingToBuy.invoiceNumber(mOrderId);

        Intent intent = new Intent(getContext(), PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

        startActivityForResult(intent, REQUEST_CODE_PAYPAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PayPal service runs for the fragment's lifetime with the same configuration later
        // passed to each payment; onDestroy stops it.
        Intent intent = new Intent(getContext(), PayPalService.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        getActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().stopService(new Intent(getContext(), PayPalService.class));
    }

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_cart;
    }

    /**
     * Marks a fetch as finished even when invoice is null; a null invoice hides the invoice block.
     */
    private void displayInvoice(InvoiceElement invoice) {
        mInvoiceLoaded = true;
        mInvoice = invoice;
        if (invoice == null) {
            invoiceLayout.setVisibility(View.GONE);
            return;
        }

        invoiceLayout.setVisibility(View.VISIBLE);
        invoiceName.setText(invoice.getName());
        invoiceAddress.setText(invoice.getFullAddress());
    }


    private void updatePriceText() {
        this.totalPrice.setText("€ " + CopyUtils.getVal(API.getCart().getTotal()));
        // The count shown is the adapter's row count, not the sum of quantities. The payment
        // buttons are enabled only while the cart has elements.
        totalText.setText(getString(R.string.total_to_pay) + "(" + adapter.getCount() + " " + getResources().getQuantityString(R.plurals.articoli, adapter.getCount()) + ")");

        if (API.getCart().getElements().size() == 0) {
            paypalBtn.setEnabled(false);
            gestpayBtn.setEnabled(false);
        } else {
            paypalBtn.setEnabled(true);
            gestpayBtn.setEnabled(true);
        }
    }

    /**
     * Used when the set of cart elements changes; a quantity change only needs updatePriceText.
     */
    private void onCartUpdated() {
        updatePriceText();
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            emptyCart.setVisibility(View.VISIBLE);
        } else {
            emptyCart.setVisibility(View.GONE);
        }
    }

    @Override
    public void onQuantityUpdated() {
        updatePriceText();
    }

    @Override
    public void onRemoved(GenericObject o) {
        // Removes the element from the shared cart, then recomputes totals and refreshes the list
        // and empty view.
        API.getCart().removeFromCart((StreamElement) o, -1);
        onCartUpdated();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An invoice edit forced by preChecks: on success the invoice is reloaded and the same
        // payment method runs again, which repeats preChecks, so a still missing invoice reopens
        // InvoiceActivity. If the edit does not return RESULT_OK, the payment does not continue.
        if (requestCode == REQUEST_CODE_INVOICE_PAYPAL || requestCode == REQUEST_CODE_INVOICE_GESTPAY) {
            final boolean gestPay = requestCode == REQUEST_CODE_INVOICE_GESTPAY;
            if (resultCode == Activity.RESULT_OK) {
                // invoice data entered: reload it and resume the payment chosen
                updateInvoice(new Runnable() {
                    @Override
                    public void run() {
                        if (gestPay) paypalGestPay(); else paypalMethod();
                    }
                });
            }
            return;
        }

        if (requestCode == REQUEST_CODE_INVOICE) {
            if (resultCode == Activity.RESULT_OK) updateInvoice(null);
            return;
        }

        // The confirmation JSON and mOrderId go to the server for verification. A null answer
        // shows a failure toast, true completes the purchase, and false does nothing.
        if (requestCode == REQUEST_CODE_PAYPAL) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm =
                        data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.i("paymentExample", confirm.toJSONObject().toString(4));
                        API.verifyPaypalPayment(confirm.toJSONObject().toString(), mOrderId, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                if (result == null) {
                                    Toast.makeText(Base.getContext(), "Verifica del pagamento fallita", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (result) {
                                    onPaymentSuccessful();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.");
            } else if (resultCode == 2) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }

        // A RESULT_OK from GestPayActivity completes the purchase directly.
        if (requestCode == REQUEST_CODE_GESTPAY && resultCode == Activity.RESULT_OK) {
            onPaymentSuccessful();
        }

    }

    /**
     * Logs one purchase per cart element through the logger held by Base, with type, title,
     * quantity, id and price. It opens ticket generation for each event and, if any lessons were
     * bought, opens the book once on the purchased tab. Last, it finishes the host activity.
     */
    void onPaymentSuccessful() {
        boolean thereWereLessons = false;
        for (StreamElement stream : API.getCart().getElements()) {
            Bundle params = new Bundle();
            params.putString("fb_currency", "EUR");
            params.putString("fb_content_type",  stream instanceof LessonsElement ? "LESSON" : "EVENT");
            params.putString("fb_description", stream.getTitle());
            params.putInt("fb_num_items", API.getCart().getQuantitys().get(stream));
            params.putString("fb_content_id", stream.id);
            Base.fbLogger.logPurchase(new BigDecimal(((EventsElement) stream).price), Currency.getInstance("EUR"), params);

            if (stream instanceof LessonsElement) {
                thereWereLessons = true;
            } else if (stream instanceof EventsElement) {
                GenerateTicketActivity.startActivity(getContext(), (EventElement) stream);
                Toast.makeText(Base.getContext(), "Apertura generazione biglietto", Toast.LENGTH_LONG).show();

            }
        }
        if (thereWereLessons) {
            Toast.makeText(Base.getContext(), "Videolezioni aggiunte al fuudlybook", Toast.LENGTH_LONG).show();
            FuudlyBookActivity.startActivity(getContext(), "tab_brought");
        }
        getActivity().finish();
    }
}
