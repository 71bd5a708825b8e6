/*
 * Parses a conversation summary from JSON: its message count, last update time and the user it is
 * with. getElements converts a JSON array and skips items that throw JSONException. So, unlike the
 * fixed-size arrays elsewhere, the result has no null slots and may be shorter than the input.
 */
package com.brirenex.fuudly.objects;

import com.brirenex.cavagrande.utils.DateUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationElement extends GenericObject {

    public static final String
            TAG = "tag",
            LAST_READ_MESSAGE = "last_read_message",
            COUNT_MESSAGES = "count_messages",
            LAST_UPDATE = "last_update",
            USER = "user";


    public Integer messagesCount;
    public GregorianCalendar lastUpdate;
    public UsersElement user;

    public ConversationElement(String id) {
        super(id);
    }

    public ConversationElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // optInt gives 0 when the count is missing or not a number.
        messagesCount = jsonObject.optInt(COUNT_MESSAGES);
        // A missing last_update passes an empty string to DateUtils.getGC.
        lastUpdate = DateUtils.getGC(jsonObject.optString(LAST_UPDATE));
        try {
            // The field holds a UserElement. Any exception while building it is swallowed, leaving
            // user null.
            user = new UserElement(jsonObject.optJSONObject(USER));
        }catch (Exception e){}
    }

    public static ConversationElement[] getElements(JSONArray jsonArray) {
        List<ConversationElement> elements = new ArrayList<>();
        for (int i = 0; i<jsonArray.length(); i++){
            try {
                elements.add(new ConversationElement(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sized to the items that parsed; an empty or fully failing array yields a zero-length
        // array.
        return elements.toArray(new ConversationElement[0]);
    }
}
