package com.brirenex.fuudly.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.Placeholder;
import com.brirenex.fuudly.objects.UsersElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text field with user mentions. Typing "@" and at least two more characters searches users into
 * a popup list; picking one writes "@First Last" in place of the typed word and keeps a mention
 * Placeholder for it. getParsedMentionText gives the text for the server, where each mention
 * still in the text is written as "@[user id:First Last]".
 */
public class MentionEditText extends EditText implements TextWatcher, AdapterView.OnItemClickListener {

    private List<Placeholder> holders = new ArrayList<>();
    private List<UsersElement> usersElements = new ArrayList<>();
    private GenericObjectAdapter adapter;
    private ListPopupWindow window;
    private boolean isAddingMention;

    public MentionEditText(Context context) {
        super(context);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        adapter = new GenericObjectAdapter((List) usersElements);
        adapter.setElementsViewType(UsersElement.class, UsersElement.SUGGESTION_USERS_TYPE);

        window = new ListPopupWindow(getContext());
        window.setWidth((int) Utils.convertDpToPixel(200, getContext()));
        window.setAdapter(adapter);
        window.setOnItemClickListener(this);
        window.setAnchorView(this);
        window.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.alert_light_frame));
        window.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);

        addTextChangedListener(this);
    }

    /**
     * Mentions (and hashtags) already in the text, e.g. the placeholders of a comment being
     * edited. The array itself is not kept.
     */
    public void setHolders(Placeholder[] placeholders) {
        holders = new ArrayList<>(Arrays.asList(placeholders));
    }

    /**
     * The held placeholders whose name is still in the text, in text order, with startIndex and
     * length set. Like Placeholder.getSpannable, a repeated name takes the next occurrence.
     */
    public Placeholder[] getHolders() {
        String text = getText().toString();
        Map<String, Integer> searchFrom = new HashMap<>();
        List<Placeholder> present = new ArrayList<>();
        for (Placeholder p : holders) {
            Integer from = searchFrom.get(p.name);
            int index = text.indexOf(p.name, from == null ? 0 : from);
            // A name edited or deleted by the user is no longer a mention.
            if (index < 0) {
                continue;
            }
            searchFrom.put(p.name, index + p.name.length());
            p.startIndex = index;
            p.length = p.name.length();
            present.add(p);
        }
        Collections.sort(present, new Comparator<Placeholder>() {
            @Override
            public int compare(Placeholder a, Placeholder b) {
                return a.startIndex.compareTo(b.startIndex);
            }
        });
        return present.toArray(new Placeholder[0]);
    }

    /**
     * The text with each mention written as "@[id:name]", name without its "@". For example
     * "Buonissimo @Laura Rossi" with a mention of user 7 gives "Buonissimo @[7:Laura Rossi]".
     * Hashtags and all other text are left as typed.
     */
    public String getParsedMentionText() {
        String text = getText().toString();
        StringBuilder parsed = new StringBuilder();
        int copied = 0;
        for (Placeholder p : getHolders()) {
            if (!Placeholder.Patterns.MENTION.equals(p.pattern) || p.startIndex < copied) {
                continue;
            }
            String name = p.name.startsWith("@") ? p.name.substring(1) : p.name;
            parsed.append(text, copied, p.startIndex).append("@[").append(p.id).append(':').append(name).append(']');
            copied = p.startIndex + p.length;
        }
        parsed.append(text.substring(copied));
        return parsed.toString();
    }

    /**
     * Start of the "@word" that ends at the cursor, or -1 when the cursor is not right after one.
     * The "@" must begin a word, so an e-mail address does not count.
     */
    private int mentionStart() {
        int end = getSelectionEnd();
        if (end <= 0) {
            return -1;
        }
        String text = getText().toString();
        int at = text.lastIndexOf('@', end - 1);
        if (at < 0 || (at > 0 && !Character.isWhitespace(text.charAt(at - 1)))) {
            return -1;
        }
        for (int i = at + 1; i < end; i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return -1;
            }
        }
        return at;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The picked name is being written in: that change starts no search.
        if (isAddingMention) {
            return;
        }
        int at = mentionStart();
        // "@" plus at least two characters, e.g. "@La".
        if (at < 0 || getSelectionEnd() - at < 3) {
            window.dismiss();
            return;
        }
        String term = s.subSequence(at + 1, getSelectionEnd()).toString();
        API.searchUsers(term).vai(new NetUtils.RequestListener<UsersElement[]>() {
            @Override
            public void onComplete(UsersElement[] users) {
                usersElements.clear();
                // Shown only while a mention is still being typed in a field that is on screen.
                if (users != null && users.length > 0 && mentionStart() >= 0 && getWindowToken() != null) {
                    usersElements.addAll(Arrays.asList(users));
                    adapter.notifyDataSetChanged();
                    window.show();
                } else {
                    window.dismiss();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UsersElement user = (UsersElement) adapter.getItem(position);
        window.dismiss();
        int at = mentionStart();
        if (at < 0) {
            return;
        }
        Placeholder mention = new Placeholder(user.id);
        mention.pattern = Placeholder.Patterns.MENTION;
        mention.name = "@" + user.first_name + " " + user.last_name;
        isAddingMention = true;
        getText().replace(at, getSelectionEnd(), mention.name + " ");
        isAddingMention = false;
        holders.add(mention);
    }
}
