/*
 * Shows the user's notification preferences as one master switch plus one switch row per
 * notification kind, and sends them back to the server when the fragment stops. onViewCreated
 * calls DoHead, headAPI supplies the preferences request, and headPost takes a JSONObject result
 * to set the master switch and inflate the rows. The master switch picks between "all" mode
 * (switch on the right, row container hidden) and selective mode (switch on the left, rows shown).
 * saveSettings reads the rows back through the ViewHolder tagged on each one, so it relies on
 * headPost having built them.
 */
package com.brirenex.fuudly.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.utils.FuudlyUtils;
import com.brirenex.fuudly.widget.CustomSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifySettingsFragment extends BaseFragment {


    ViewGroup notifySwitchContainer;
    CustomSwitch switchAll;
    TextView switchAllTitle;

    public NotifySettingsFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DoHead();

    }

    @Override
    protected BaseDo headAPI(Object... params) {
        return API.getNotificationPreferences();
    }

    @Override
    protected void processView(ViewGroup view) {
        super.processView(view);

        notifySwitchContainer = (ViewGroup) view.findViewById(R.id.notify_switch_container);
        switchAll = (CustomSwitch) view.findViewById(R.id.switch_all);
        switchAllTitle = (TextView) view.findViewById(R.id.all_switch_title);
        // Left means selective and right means all, so the listener only turns the new position
        // into the matching mode.
        switchAll.setOnSwitchChangeListener(new CustomSwitch.onSwitchChangrListener() {
            @Override
            public void onSwitchChanged(boolean isOnLeft) {
                if (isOnLeft){
                    enableSelective();
                }else
                    enableAll();
            }
        });

    }

    /**
     * Moves the switch only if it is still on the left, so this is a no-op for the switch when the
     * listener has already moved it, yet headPost can still use it to match the switch to the
     * server's state.
     */
    private void enableAll(){
        if (switchAll.isOnLeft())
            switchAll.moveToRight(true, false);
        FuudlyUtils.animate(root);
        switchAllTitle.setText(R.string.all);
        notifySwitchContainer.setVisibility(View.GONE);
    }

    private void enableSelective(){
        if (!switchAll.isOnLeft())
            switchAll.moveToLeft(true, false);
        FuudlyUtils.animate(root);
        switchAllTitle.setText(R.string.not_all);
        notifySwitchContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one switch row per entry in "list". A missing "values" object, or enable_all=1 in it,
     * is read as "all enabled". Without values, every row also starts on the left.
     */
    @Override
    protected void headPost(Object result) {
        super.headPost(result);
        if (!isAdded()){
            return;
        }
        if (result == null){
            Toast.makeText(Base.getContext(), R.string.kErrorContent, Toast.LENGTH_LONG).show();
            return;
        }

        // Clearing first keeps a repeated headPost from stacking a second set of rows under the
        // first.
        notifySwitchContainer.removeAllViews();

        JSONObject resultJson = (JSONObject) result;

        try {
            JSONArray list = resultJson.getJSONArray("list");
            JSONObject values = resultJson.optJSONObject("values");
            // optInt gives 0 for a missing key, so values {"news":1} without enable_all leads to
            // selective mode, while a null values object or enable_all=1 leads to all mode.
            if (values == null || values.optInt("enable_all") == 1){
                enableAll();
            }else{
                enableSelective();
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Each entry needs string "title" and "name" keys; if one is missing, getString
            // throws, the loop stops, and the rows added so far stay in place.
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                // With a null parent, the layout_ attributes on the row layout's root are not
                // applied when inflating.
                View switchView = inflater.inflate(R.layout.item_notification_switch, null);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) switchView.findViewById(R.id.title);
                holder.switch_ = (CustomSwitch) switchView.findViewById(R.id.switch_);
                String title = entry.getString("title");
                String name = entry.getString("name");
                holder.title.setText(title);
                holder.name = name;
                // Only a stored value of exactly 1 puts a row on the right (enabled); a missing
                // key, any other number, or no values object leaves it on the left.
                if (values != null && values.optInt(name) == 1)
                    holder.switch_.moveToRight(true, false);
                else
                    holder.switch_.moveToLeft(true, false);
                // The tag is how saveSettings later finds each row's name and switch.
                switchView.setTag(holder);
                notifySwitchContainer.addView(switchView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, so the request goes out even when nothing was changed.
        saveSettings();
    }

    private void saveSettings(){
        BaseDo baseDo = API.setNotificationPreferences();
        // In all mode only values[enable_all]=1 is sent and the rows are ignored; in selective
        // mode no enable_all key is sent, and each row sends 1 when on the right and 0 when on the
        // left, e.g. values[news]=1, values[promo]=0.
        if (!switchAll.isOnLeft()){
            baseDo.put("values[enable_all]", "1");
        }else
        for (int i = 0; i < notifySwitchContainer.getChildCount(); i++) {
            // The cast expects every child of the container to be a row added by headPost with a
            // ViewHolder tag.
            ViewHolder tag = (ViewHolder) notifySwitchContainer.getChildAt(i).getTag();
            baseDo.put("values["+tag.name+"]", tag.switch_.isOnLeft()? "0":"1");
        }
        baseDo.vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                // A null result and a false result are both reported with the same error toast,
                // shown through the app context because the fragment may already be gone.
                if ((result == null) || (!result)){
                    Toast.makeText(Base.getContext(), R.string.kErrorContent, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_notify_settings;
    }

    /**
     * Per-row data: the server "name" key used in saveSettings, plus the row's title and switch
     * views.
     */
    class ViewHolder{
        TextView title;
        CustomSwitch switch_;
        String name;
    }

}
