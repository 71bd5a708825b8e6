package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.PhotoVideoObject;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.widget.MentionEditText;

/**
 * Writes a post: text with mentions, an optional photo or video and an optional place. With
 * SHARE_ELEMENT it shares that element with the text instead; with PHOTO_CHOOSER the photo
 * chooser opens at once (publishing media).
 */
public class WriteStatusActivity extends SuperActivity {

    public static final String SHARE_ELEMENT = "share_element";
    public static final String PHOTO_CHOOSER = "photo_chooser";

    private static final int REQUEST_MEDIA = 0;
    private static final int REQUEST_PLACE = 1;

    private static final String STATE_MEDIA = "media";
    private static final String STATE_LOCATION = "location";
    private static final String STATE_GPS = "gps";

    MentionEditText statusText;
    ImageView mediaPreview;
    TextView placeText;
    View publish;
    ProgressBar progress;

    StreamElement sharedElement;
    PhotoVideoObject media;
    StreamElement.Location location;
    LatLng gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_status);

        statusText = (MentionEditText) findViewById(R.id.statusText);
        mediaPreview = (ImageView) findViewById(R.id.mediaPreview);
        placeText = (TextView) findViewById(R.id.placeText);
        publish = findViewById(R.id.publish);
        progress = (ProgressBar) findViewById(R.id.progress);
        View addMedia = findViewById(R.id.addMedia);

        sharedElement = (StreamElement) getIntent().getSerializableExtra(SHARE_ELEMENT);
        if (sharedElement != null) {
            setTitle(R.string.screens_share);
            TextView sharedText = (TextView) findViewById(R.id.sharedElement);
            sharedText.setText(sharedElement.getTitle());
            sharedText.setVisibility(View.VISIBLE);
            // A share carries the element, not a photo of its own.
            addMedia.setVisibility(View.GONE);
        } else {
            setTitle(R.string.screens_write_status);
        }

        addMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaChooser();
            }
        });
        mediaPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaChooser();
            }
        });
        findViewById(R.id.addPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlacePickerActivity.startActivity(WriteStatusActivity.this, null, REQUEST_PLACE);
            }
        });
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        if (savedInstanceState != null) {
            setMedia((PhotoVideoObject) savedInstanceState.getSerializable(STATE_MEDIA));
            double[] gps = savedInstanceState.getDoubleArray(STATE_GPS);
            setPlace((StreamElement.Location) savedInstanceState.getSerializable(STATE_LOCATION),
                    gps != null ? new LatLng(gps[0], gps[1]) : null);
        } else if (getIntent().getBooleanExtra(PHOTO_CHOOSER, false)) {
            openMediaChooser();
        }
    }

    private void openMediaChooser() {
        PhotoChooserActivity.startActivity(this, REQUEST_MEDIA, true, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_MEDIA, media);
        outState.putSerializable(STATE_LOCATION, location);
        if (gps != null)
            outState.putDoubleArray(STATE_GPS, new double[]{gps.latitude, gps.longitude});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_MEDIA) {
            PhotoVideoObject chosen = PhotoChooserActivity.getPhoto();
            if (chosen != null) {
                setMedia(chosen);
            }
        } else if (requestCode == REQUEST_PLACE) {
            Place place = PlacePickerActivity.getPlace();
            if (place != null) {
                setPlace(new StreamElement.Location(place.getAddress() == null ? null : place.getAddress().toString(), null,
                        place.getName() == null ? null : place.getName().toString()), place.getLatLng());
            }
        }
    }

    private void setMedia(PhotoVideoObject media) {
        this.media = media;
        if (media != null) {
            mediaPreview.setVisibility(View.VISIBLE);
            media.setImageViewThumb(mediaPreview);
        }
    }

    private void setPlace(StreamElement.Location location, LatLng gps) {
        this.location = location;
        this.gps = gps;
        if (location != null && location.placeName != null) {
            placeText.setText("• " + location.placeName);
            placeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A post needs some text, a photo or video, or an element to share. The button stays disabled
     * while the post is sent; a failure leaves everything in place to try again.
     */
    private void publish() {
        String text = statusText.getParsedMentionText();
        if (text.trim().isEmpty() && media == null && sharedElement == null) {
            statusText.setError(getString(R.string.empty_field));
            return;
        }

        publish.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        API.writeStatus(text, media, location, gps, sharedElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                progress.setVisibility(View.GONE);
                if (result != null && result) {
                    Toast.makeText(Base.getContext(), R.string.screens_published, Toast.LENGTH_SHORT).show();
                    API.reloadLists();
                    finish();
                } else {
                    publish.setEnabled(true);
                    Toast.makeText(Base.getContext(), R.string.screens_send_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
