/*
 * Extends a lesson list item with a description, taken from the JSON content field, and with the
 * user the lesson belongs to. The value constructor passes a fixed 12 to the parent constructor
 * and does not store the participants array it receives.
 */
package com.brirenex.fuudly.objects;

import com.brirenex.cavagrande.utils.J;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonElement extends LessonsElement {
    private static final String USER = "user";
    private static final String DESCRIPTION = "content";
    private static final String PARTICIPANTS = "participants";

    public UsersElement user;
    public String description;

    public LessonElement(String _id, String _name, String _description, String _photo, float _price, long _timestamp, UsersElement _user, UsersElement[] _usersParticipants) {
        super(_id, _name, _price, 12, _timestamp, _photo, _user);

        description = _description;
    }


    public LessonElement(JSONObject json) throws JSONException {
        super(json);
        description = J.getString(json,DESCRIPTION);
        // This class's user field stays null when the JSON has no user key.
        if (json.has(USER))
            user = new UsersElement(json.getJSONObject(USER));

    }
}
