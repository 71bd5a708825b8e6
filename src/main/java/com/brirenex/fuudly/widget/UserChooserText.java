/*
 * Text field for choosing users, shown as chips in a flowing row with a typing area after them.
 * Typing runs a user search whose results fill a popup list, and picking one appends it to the
 * chosen list and rebuilds the chips. The field always holds a leading space, so a backspace on a
 * field that looks empty leaves the text empty, and afterTextChanged reads that as removing the
 * last chip and puts the space back. A hint is shown only while nothing is chosen or typed.
 */
package com.brirenex.fuudly.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.UsersElement;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserChooserText extends FrameLayout implements TextWatcher, AdapterView.OnItemClickListener {

    FlowLayout flowLayout;
    EditText editText;
    TextView mTextHint;

    GenericObjectAdapter adapter;
    ListPopupWindow window;

    /**
     * Suggestion list backing the adapter; search results refill it in place.
     */
    private List<UsersElement> usersElements = new ArrayList<>();
    /**
     * Chosen users in order; each becomes one chip.
     */
    private List<UsersElement> users = new ArrayList<>();

    /**
     * True while addUser clears the text, so the empty-text event that follows does not remove a
     * chip.
     */
    private boolean isAddingUser;
    private String mHint;

    public UserChooserText(Context context) {
        super(context);
        init();
    }

    public UserChooserText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(attrs);
        init();
    }

    public UserChooserText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttrs(attrs);
        init();
    }

    private void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UserChooserText, 0, 0);
        try {
            mHint = a.getString(R.styleable.UserChooserText_android_hint);
        } finally {
            a.recycle();
        }
    }

    private void init() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.user_chooser_text, this, true);

        flowLayout = (FlowLayout) findViewById(R.id.flowLayout);
        editText = (EditText) findViewById(R.id.editText);
        mTextHint = (TextView) findViewById(R.id.hint);

        mTextHint.setText(mHint);

        window = new ListPopupWindow(getContext());
        window.setWidth(Utils.convertDpToPixel(200));
        // Hands over the list object itself, so changing usersElements and then calling
        // notifyDataSetChanged refreshes the popup.
        adapter = new GenericObjectAdapter((List) usersElements);
        adapter.setElementsViewType(UsersElement.class, UsersElement.SUGGESTION_USERS_TYPE);

        window.setAdapter(adapter);
        window.setOnItemClickListener(this);
        window.setAnchorView(flowLayout);
        window.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.alert_light_frame));
        window.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);

        editText.addTextChangedListener(this);
        // The leading space gives backspace something to delete; selection 1 puts the cursor after
        // it.
        editText.setText(" ");
        editText.setSelection(1);

        flowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

    }

    private void popElement() {
        if (users.size() > 0) {
            users.remove(users.size() - 1);
        }
    }

    public List<UsersElement> getUsers() {
        return users;
    }

    private void notifyChanges() {

        //remove all but the last view
        flowLayout.removeViews(0, flowLayout.getChildCount() - 1);

        //attach views
        int index = 0;
        for (UsersElement user : users) {
            final View child = LayoutInflater.from(getContext()).inflate(R.layout.item_single_tag, flowLayout, false);
            ((TextView) child.findViewById(R.id.text)).setText(user.first_name + " " + user.last_name);
            flowLayout.addView(child, index);
            index++;
        }
    }

    private void addUser(UsersElement element) {
        isAddingUser = true;
        window.dismiss();
        // Clearing fires afterTextChanged with empty text; the flag set above stops a chip
        // removal, and the watcher puts the space back.
        editText.setText("");
        users.add(element);
        notifyChanges();
        isAddingUser = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Length 1 or less means only the leading space is present.
        if (users.size() <= 0 && editText.getText().length() <= 1 && !isAddingUser){
            mTextHint.setVisibility(VISIBLE);
        } else {
            mTextHint.setVisibility(GONE);
        }

        String string = s.toString();

        if (s.length() == 0) {
            if (!isAddingUser) {
                popElement();
                notifyChanges();
            }
            //push a space
            s.insert(0, " ");
        } else {
            // The count includes the leading space, so " ab" (length 3) searches but " a" does
            // not.
            if (string.length() > 2) {

                API.searchUsers(string).vai(new NetUtils.RequestListener<UsersElement[]>() {
                    @Override
                    public void onComplete(UsersElement[] users) {
                        // Runs when the request completes; its parameter hides the users field, so
                        // this clears suggestions, not chosen users.
                        usersElements.clear();
                        if (users != null) {
                            if (users.length == 0) {
                                window.dismiss();
                            } else {
                                usersElements.addAll(Arrays.asList(users));
                                adapter.notifyDataSetChanged();
                                // Lines the popup up with the typing area's left edge inside the
                                // flow.
                                window.setHorizontalOffset(editText.getLeft());
                                window.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
                                window.show();
                            }
                        }
                    }
                });
            } else {
                window.dismiss();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which reads from usersElements.
        final UsersElement element = (UsersElement) adapter.getItem(position);
        addUser(element);
    }
}
