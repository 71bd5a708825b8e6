/*
 * Adds an event's description, organizer, ticket counts and buyable/over flags to the fields that
 * EventsElement parses.
 */
package com.brirenex.fuudly.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EventElement extends EventsElement {

    public static final String
            DESCRIPTION = "content",
            USER = "user",
            IS_BUYABLE = "is_buyable",
            IS_OVER = "is_over",
            AVAILABLE_TICKETS = "available_tickets",
            MAX_TICKETS = "max_tickets";
    public String description;
    public UsersElement user;
    /**
     * These defaults match the JSON fallbacks below, so a locally built event is buyable and not
     * over.
     */
    public boolean isBuyable = true, isOver = false;

    public int availableTickets, maxTickets;
    /**
     * Only the count of imIn is passed to the superclass, so imIn must be non-null. Ticket counts
     * stay 0.
     */
    public EventElement(String id, String name, String icon_url, float rating, long date, String facebook, String description, UsersElement[] imIn, UsersElement user) {
        super(id, name, icon_url, rating, imIn.length, date, facebook);
        this.description = description;
        this.user = user;
    }

    public EventElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        description = jsonObject.optString(DESCRIPTION);
        // Only the value 1 counts as true. A missing is_buyable defaults to 1, which makes it
        // buyable, while a missing is_over defaults to 0; a value such as 2 reads as false for
        // either flag.
        isBuyable = jsonObject.optInt(IS_BUYABLE,1) == 1;
        isOver = jsonObject.optInt(IS_OVER,0) == 1;
        // Missing ticket counts read as 0.
        availableTickets = jsonObject.optInt(AVAILABLE_TICKETS, 0);
        maxTickets = jsonObject.optInt(MAX_TICKETS, 0);
        // A missing or JSON null user leaves user null.
        if (!jsonObject.isNull(USER)){
            user = new UsersElement(jsonObject.getJSONObject(USER));
        }
    }

}
