/*
 * Models one chat message, built either from a server JSON object or from a notification. The
 * text, sender uid and time come from the JSON keys declared here. getElements turns an array into
 * messages and drops any entry that fails to parse. fromNotifyElement copies a notification's id,
 * conversation id, text and sender into a new message.
 */
package com.brirenex.fuudly.objects;

import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.J;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageElement extends GenericObject implements Serializable{
    public static final String MESSAGE = "text";
    public static final String DATE = "timestamp";
    public static final String USER_FROM = "uid";
    public String mid, cid, uid;
    public String message;
    public GregorianCalendar date;

    public MessageElement(String mid){
        super(mid);
    }

    public MessageElement(JSONObject object) throws JSONException {
        super(object);
        this.message = J.getString(object,MESSAGE);
        // uid is set only when the key exists and is not JSON null; otherwise it stays null.
        if(!object.isNull(USER_FROM))
            this.uid = object.optString(USER_FROM);
        // Unlike MediaElement's millisecond timestamp, this time is a string that DateUtils.getGC
        // parses.
        if(!object.isNull(DATE))
            this.date = DateUtils.getGC(object.optString(DATE));

    }


    /**
     * Entries that fail to parse are left out, so the returned array can be shorter than the
     * input.
     */
    public static MessageElement[] getElements(JSONArray jsonArray){
        List<MessageElement> textMessageElements = new ArrayList();
        for(int i =0 ; i< jsonArray.length() ; i++){
            try {
                textMessageElements.add(new MessageElement(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return textMessageElements.toArray(new MessageElement[0]);
    }

    /**
     * The new message has no date and no mid. Only id, cid, message and uid are filled from the
     * notification.
     */
    public static MessageElement fromNotifyElement(NotifyElement notifyElement){
        MessageElement messageElement = new MessageElement(notifyElement.id);
        messageElement.cid = notifyElement.cid;
        messageElement.message = notifyElement.text;
        messageElement.uid = notifyElement.userId;
        return messageElement;
    }
}
