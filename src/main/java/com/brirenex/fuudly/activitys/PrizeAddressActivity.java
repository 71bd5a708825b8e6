/*
 * Collects a delivery address for one prize and sends it as a prize request. startActivity puts
 * the PrizeElement into the intent as a serializable extra, and onCreate reads it back, binds the
 * views, fills the header through onElement and wires the two buttons. The continue button runs
 * requestPrize. It first calls checkField, which flags every empty field and stops the request if
 * any is empty. Otherwise it posts the six address values. Only a true server result shows a
 * confirmation dialog, and closing that dialog finishes the activity.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.dialog.MessageDialog;
import com.brirenex.fuudly.objects.PrizeElement;

public class PrizeAddressActivity extends SuperActivity {

    /**
     * Intent extra key shared by startActivity, which writes the prize, and onCreate, which reads
     * it back.
     */
    private static final String ELEMENT = "element";
    TextView title;
    TextView requestedPoints;
    ImageView image;
    EditText name;
    EditText surname;
    EditText address;
    EditText city;
    EditText province;
    EditText zip;
    EditText nation;
    View cancel;
    View continueBtn;
    /**
     * Set by checkForEmpty to the most recent empty field it saw; checkField resets it to null
     * before each pass.
     */
    View lastEmpty;

    PrizeElement element;

    /**
     * Entry point for this screen; the prize travels as a serializable extra, so PrizeElement must
     * stay Serializable.
     */
    public static void startActivity(Context context, PrizeElement element) {
        Intent intent = new Intent(context, PrizeAddressActivity.class);
        intent.putExtra(ELEMENT, element);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_address);
        // Read before onElement runs, because onElement dereferences the element to fill the
        // title, points and image.
        element = (PrizeElement) getIntent().getSerializableExtra(ELEMENT);
        title = (TextView) findViewById(R.id.title);
        requestedPoints = (TextView) findViewById(R.id.requestedPoints);
        image = (ImageView) findViewById(R.id.image);

        name = (EditText) findViewById(R.id.name);
        surname = (EditText) findViewById(R.id.surname);
        address = (EditText) findViewById(R.id.address);
        city = (EditText) findViewById(R.id.city);
        province = (EditText) findViewById(R.id.province);
        zip = (EditText) findViewById(R.id.zip);
        nation = (EditText) findViewById(R.id.nation);

        continueBtn = findViewById(R.id.continueBtn);
        cancel = findViewById(R.id.cancel);
        onElement(element);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPrize();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Marks an empty field with an error and records it, leaving non-empty fields untouched.
     */
    private void checkForEmpty(TextView editText) {
        if (editText.getText().toString().isEmpty()) {
            lastEmpty = editText;
            editText.setError(getString(R.string.empty_field));
        }
    }

    /**
     * Returns false if any field is empty, and focuses the empty field checked last.
     */
    private boolean checkField() {
        lastEmpty = null;

        // Fields are checked from bottom to top, so the last empty one seen is the highest in this
        // list. If name and zip are both empty, both get an error and focus lands on name.
        checkForEmpty(nation);
        checkForEmpty(zip);
        checkForEmpty(province);
        checkForEmpty(city);
        checkForEmpty(address);
        checkForEmpty(surname);
        checkForEmpty(name);
        if (lastEmpty != null){
            lastEmpty.requestFocus();
            return false;
        }
        return true;
    }

    private void requestPrize() {
        if(!checkField()){
            return;
        }
        API.Do request = API.requestPrize(element.id);
        // Name and surname are joined with one space into a single value, so "first" and "last"
        // are sent as "first last".
        request.put("fullname",name.getText().toString()+" "+surname.getText().toString());
        request.put("address",address.getText().toString());
        request.put("city",city.getText().toString());
        request.put("address_zone",province.getText().toString());
        request.put("address_code",zip.getText().toString());
        request.put("nation",nation.getText().toString());
        request.vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                // A null or false result does nothing, so the form stays open with its values for
                // another try.
                if (result != null && result) {
                    final MessageDialog dialog = new MessageDialog(PrizeAddressActivity.this,getString(R.string.you_ll_recive_at_that_address));
                    // The activity closes only after the user dismisses the confirmation, not when
                    // the request completes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private void onElement(PrizeElement element) {
        title.setText(element.title);
        // The points value is formatted into the string resource and then parsed as HTML, so the
        // resource may carry markup such as bold tags.
        requestedPoints.setText(Html.fromHtml(getString(R.string.requested_points, element.points)));
        ImageLoader.getInstance().displayImage(element.coverCropped,image);
    }
}
