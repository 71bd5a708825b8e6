/*
 * Plays a video from a URL full screen with a media controller and a buffering spinner. Across
 * recreation it saves the playback position, and whether playback was running, in the saved state.
 * On restore it seeks back and resumes only if the video had been playing. With autoClose set, the
 * activity finishes when playback completes.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.widget.CustomVideoView;

public class PlayerActivity extends Activity
{

    private static final String URL = "url";
    private static final String AUTOCLOSE = "autoclose";
    private static final String INT_TIME = "time";
    private static final String WAS_PLAYING = "plaing";

    private boolean autoClose;
    private String url;
    CustomVideoView videoView;
    MediaController controller;
    boolean wasPlaying = false;
    private ProgressBar buffering;

    /**
     * Same as the three-argument form with autoClose false, so the player stays open after the
     * video ends.
     */
    public static void startActivity(Context context, String url) { startActivity(context, url, false);}

    public static void startActivity(Context context, String url, boolean autoClose)
    {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(AUTOCLOSE, autoClose);
        context.startActivity(intent);
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        videoView = (CustomVideoView) findViewById(R.id.playerView);
        buffering = (ProgressBar) findViewById(R.id.buffering);
        url = getIntent().getStringExtra(URL);
        autoClose = getIntent().getBooleanExtra(AUTOCLOSE, false);

        // -1 means no saved state, so playback starts from the beginning. A saved position can
        // only exist when savedInstanceState is non-null, which makes reading it again in
        // onPrepared possible.
        final int savedTime = savedInstanceState != null ? savedInstanceState.getInt(INT_TIME, -1) : -1;

        videoView.setMediaController(controller = new MediaController(this));
        videoView.setVideoPath(url);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            mp.seekTo(savedTime);
            mp.start();
        }
    });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(final MediaPlayer mp)
            {
                // On restore the player returns to the saved position but starts only if it was
                // playing before. A fresh launch always starts playing.
                if (savedTime != -1)
                {
                    videoView.seekTo(savedTime);
                    if (savedInstanceState.getBoolean(WAS_PLAYING))
                        videoView.start();
                }
                else videoView.start();

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
                {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra)
                    {
                        // The spinner appears when buffering starts and hides when buffering ends
                        // or the first video frame renders. Returning true marks those events as
                        // handled.
                        switch (what)
                        {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                buffering.setVisibility(View.VISIBLE);
                                return true;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                buffering.setVisibility(View.GONE);
                                return true;
                        }
                        return false;
                    }
                });
                controller.show();
            }
        });
        videoView.setStateChangeListener(new CustomVideoView.StateChangeListener()
        {
            @Override
            public void onPlay()
            {

            }

            @Override
            public void onStop()
            {

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (autoClose) finish();
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The playing state is read before pause, because after pausing isPlaying would always be
        // false. onSaveInstanceState then stores this value.
        wasPlaying = videoView.isPlaying();
        videoView.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The position is saved in milliseconds and restored through INT_TIME in onCreate.
        outState.putInt(INT_TIME, videoView.getCurrentPosition());
        outState.putBoolean(WAS_PLAYING, wasPlaying);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed here without any further action.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
