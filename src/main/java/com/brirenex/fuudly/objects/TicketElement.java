/*
 * Models an event ticket read from JSON: the participant's names and a timestamp, with the id
 * doubling as the ticket code. getElements turns a JSON array into tickets. TicketHolder shows the
 * name and code and wires three actions. Tapping the row opens the ticket page, the PDF link opens
 * the same page with a query flag, and the email button asks the server to send the ticket and
 * shows a toast on success.
 */
package com.brirenex.fuudly.objects;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketElement extends GenericObject implements GenericObject.HolderInterface{

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String TIMESTAMP = "timestamp";

    public String email, firstName, lastName;
    public GregorianCalendar timestamp;

    public TicketElement(String id) {
        super(id);
    }

    /**
     * Missing names become empty strings; the timestamp string is converted by DateUtils.getGC.
     */
    public TicketElement(JSONObject obj) throws JSONException {
        super(obj);
        firstName = obj.optString(FIRST_NAME);
        lastName = obj.optString(LAST_NAME);
        timestamp = DateUtils.getGC(obj.optString(TIMESTAMP));
    }

    /**
     * Entries that fail to parse leave a null slot in an array of the input's length.
     */
    public static TicketElement[] getElements(JSONArray events) {
        TicketElement[] elements = new TicketElement[events.length()];

        for (int i = 0; i < events.length(); i++) {
            try {
                elements[i] = new TicketElement(events.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    @Override
    public ObjectViewHolder newViewHolder(int type, GenericAdapterInterface adapter, ViewGroup parent, boolean attachToRoot, boolean autoBind) {
        ObjectViewHolder holder = new TicketHolder(autoBind?this:null, adapter, parent, attachToRoot);
        return holder;
    }

    public static class TicketHolder extends ObjectViewHolder<TicketHolder>{

        TextView partecipant;

        TextView pdf;
        TextView email;
        TextView code;

        public TicketHolder(){}

        public TicketHolder(View v){
            super(v);
        }

        public TicketHolder(GenericObject el, GenericAdapterInterface adapter, ViewGroup parent, boolean attachToRoot){
            super(el, adapter, parent, attachToRoot);
        }

        @Override
        public void bindToView(View v) {
            super.bindToView(v);
            code = (TextView) v.findViewById(R.id.code);
            partecipant = (TextView) v.findViewById(R.id.partecipant);
            pdf = (TextView) v.findViewById(R.id.pdf);
            email = (TextView) v.findViewById(R.id.email);
            // The row listener is set once per view and reads bindedElement at click time, so it
            // follows whatever ticket is bound.
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Both this URL and the pdf link are built from id, not from the name shown.
                    // The "?pdf=1" variant asks for the PDF.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(API.BASE_URL + "/ticket/" + ((TicketElement)bindedElement).id));
                    v.getContext().startActivity(i);
                }
            });
        }

        @Override
        public void bindElement(GenericObject obj) {
            super.bindElement(obj);
            TicketElement ticket = (TicketElement) obj;
            // Empty names give a lone space rather than the text "null".
            partecipant.setText(ticket.firstName + " " + ticket.lastName);
            code.setText(ticket.id);

            // Only a true result shows the toast; false or a null result from a failed request is
            // silent.
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    API.sendTicketEmail(bindedElement.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean result) {
                            if(result != null && result){
                                Toast.makeText(Base.getContext(), R.string.email_sent, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            pdf.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(API.BASE_URL + "/ticket/" + ((TicketElement)bindedElement).id + "?pdf=1"));
                    v.getContext().startActivity(i);
                }
            });
        }

        @Override
        public int getLayout() {
            return R.layout.item_ticket;
        }
    }
}
