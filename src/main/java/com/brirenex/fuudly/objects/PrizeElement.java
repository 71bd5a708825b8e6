/*
 * Represents a prize that can be requested with points, parsed from JSON as title, point cost,
 * type and cover image, and shows it as a list row through PrizeHolder. The holder reads two tags
 * from the hosting adapter's parent view. One is the user's point balance, which enables the
 * request button only when it covers the cost. The other is an optional RequestListener that is
 * told about successful requests. Tapping the button opens PrizeAddressActivity for gadget prizes;
 * for other prizes it sends the request to the API and shows a confirmation dialog.
 */
package com.brirenex.fuudly.objects;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.PrizeAddressActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.dialog.MessageDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeElement extends GenericObject implements GenericObject.HolderInterface {
    public String title;
    public int points;
    public String type;
    public String coverCropped;

    public PrizeElement(String id) {
        super(id);
    }

    public PrizeElement(JSONObject json) throws JSONException {
        super(json);
        this.title = json.optString("title");
        this.points = json.optInt("points");
        this.type = json.optString("type");
        // The server sends a relative path; a missing key leaves coverCropped equal to
        // API.BASE_URL alone, because optString yields an empty string.
        this.coverCropped = API.BASE_URL + json.optString("cover_cropped");
    }

    /**
     * A malformed entry throws and aborts the whole array instead of leaving a null slot.
     */
    public static PrizeElement[] getArray(JSONArray array) throws JSONException {
        PrizeElement[] elements = new PrizeElement[array.length()];
        for (int i = 0; i < array.length(); i++) {
            elements[i] = new PrizeElement(array.getJSONObject(i));
        }
        return elements;
    }

    /**
     * Known values of the type field. Only GADGET changes behaviour below; any other value,
     * including null, takes the direct request path.
     */
    public static class Type {
        public static String LESSON = "LESSON";
        public static String GADGET = "GADGET";
    }

    public static class PrizeHolder extends GenericObject.ObjectViewHolder<PrizeElement> {
        TextView title;
        View requestPrize;
        TextView requestedPoints;
        ImageView image;
        RequestListener listener;

        public PrizeHolder(GenericObject bindedElement, GenericAdapterInterface adapter, ViewGroup parent, boolean bindFullLayout) {
            super(bindedElement, adapter, parent, bindFullLayout);
        }

        @Override
        protected void handleAdapter(GenericAdapterInterface adapter) {
            super.handleAdapter(adapter);
            // The listener is optional: when the parent view has no such tag it stays null and
            // successful requests are not reported.
            this.listener = (RequestListener) adapter.getViewParent().getTag(R.id.updateListener);
        }

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            title = (TextView) root.findViewById(R.id.title);
            requestedPoints = (TextView) root.findViewById(R.id.requestedPoints);
            requestPrize = root.findViewById(R.id.requestPrize);
            image = (ImageView) root.findViewById(R.id.image);
            requestPrize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PrizeElement prizeElement = (PrizeElement) bindedElement;
                    // Calling equals on the constant keeps a null type on the API branch instead
                    // of throwing.
                    if (Type.GADGET.equals(prizeElement.type)){
                        PrizeAddressActivity.startActivity(PrizeHolder.this.root.getContext(), (PrizeElement)bindedElement);
                    }
                    else {
                        // WEB_NO_CACHE requests a fresh network result. A null or false result
                        // does nothing, so only a confirmed true shows the email dialog and
                        // notifies the listener.
                        API.requestPrize(prizeElement.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                if (result != null) {
                                    if (result) {
                                        Context context = v.getContext();
                                        new MessageDialog(context, context.getString(R.string.we_sent_you_email)).show();
                                        if (listener != null) {
                                            listener.onRequestDone((PrizeElement) bindedElement);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void bindElement(GenericObject iBindedElement) {
            super.bindElement(iBindedElement);
            PrizeElement element = (PrizeElement) iBindedElement;
            title.setText(element.title);
            requestedPoints.setText(Html.fromHtml(Base.getContext().getString(R.string.requested_points, element.points)));
            setImageUrl(image, element.coverCropped);
            if (this.mAdapter != null) {
                // When an adapter is present, its parent view must carry an Integer userPoints
                // tag, since the cast unboxes it. For example, 120 points against a 150-point
                // prize disables the button, while 150 or more enables it.
                int userPoints = (int) this.mAdapter.getViewParent().getTag(R.id.userPoints);
                this.requestPrize.setEnabled(userPoints < element.points ? false : true);
            }
        }

        @Override
        public int getLayout() {
            return R.layout.item_prize;
        }

        public interface RequestListener {
            void onRequestDone(PrizeElement prizeElement);
        }
    }

    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int objectPosition, GenericAdapterInterface adapter, ViewGroup parent, boolean hasExternalLayout, boolean bindFullLayout) {
        return new PrizeHolder(bindFullLayout ? this : null, adapter, parent, hasExternalLayout);
    }
}
