/*
 * Parses a ticket listing for one event: how many tickets are left, an array of ticket entries and
 * the nested event. The ticket array stays empty rather than null when the JSON has none.
 * getElements builds one listing per array entry and drops entries that fail to parse, so its
 * result can be shorter than the input.
 */
package com.brirenex.fuudly.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTicketsElement extends GenericObject {


    public static final String TICKETS = "tickets";
    public static final String TICKETS_LEFT = "tickets_left";
    public static final String EVENT = "event";

    public int ticketLeft;
    public TicketElement[] tickets = new TicketElement[0];
    public EventElement eventElement;

    public GetTicketsElement(String _id) {
        super(_id);
    }

    public GetTicketsElement(JSONObject json) throws JSONException {
        super(json);
        ticketLeft = json.optInt(TICKETS_LEFT);

        JSONArray ticketsArray = json.optJSONArray(TICKETS);
        if (ticketsArray != null)
            tickets = TicketElement.getElements(ticketsArray);

        ticketLeft = json.optInt(TICKETS_LEFT);

        // A missing or malformed event object leaves eventElement null instead of failing the
        // whole listing.
        try {
            eventElement = new EventElement(json.getJSONObject(EVENT));
        } catch (JSONException e) {

        }

    }

    public static GetTicketsElement[] getElements(JSONArray jsonArray) {
        List<GetTicketsElement> getTicketsElementList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                getTicketsElementList.add(new GetTicketsElement(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return getTicketsElementList.toArray(new GetTicketsElement[0]);
    }
}
