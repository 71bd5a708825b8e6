package com.brirenex.fuudly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback starts and when it pauses, including the
 * play/pause taps on its MediaController, which call start() and pause().
 */
public class CustomVideoView extends VideoView {

    public interface StateChangeListener {
        void onPlay();

        void onStop();
    }

    private StateChangeListener mListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStateChangeListener(StateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onStop();
        }
    }
}
