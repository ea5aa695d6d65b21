/*
 * Plays a request's recorded audio from a URL passed in the launching intent, in an activity whose
 * window is stretched to fill the screen. onCreate reads the URL, builds the views and then
 * creates a RequestAudioPlayer that reports back to this activity through the AudioPlayerInterface
 * callbacks. The control button drives a small state machine in status that calls play or pause
 * and swaps the button and status labels. Player callbacks update the buffering bar and move the
 * state to COMPLETED when playback ends. The player is released either by the cancel button or in
 * onDestroy.
 */
package com.norlavex.admin.module.request.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.system.library.interfaces.AudioPlayerInterface;

/**
 * <code>AudioPlayActivity</code> defines the display of an audio
 * recorded in request.
 */
public class AudioPlayActivity
        extends Activity
        implements AudioPlayerInterface,View.OnClickListener{
    /**
     * Intent extra key for the audio URL; onCreate finishes at once when it is absent.
     */
    public  static final String EXTRA_AUDIO = "audio_url";

    private RequestAudioPlayer player;
    private String url;

    private Button  btnControl,
                    btnQuit;
    private TextView    tvStatus;
    private ProgressBar pbBuffering;
    private LinearLayout    panel;

    /**
     * State of the control button. BUSY is set only while onClick is calling the player, and
     * onClick's default branch ignores clicks in that state.
     */
    private STATUS status = STATUS.IDLE;
    public enum STATUS{IDLE, PLAYING, PAUSED, COMPLETED, BUSY};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the URL the activity finishes before any view or player is created, so player
        // stays null and onDestroy has to check for that.
        if(!getIntent().hasExtra(EXTRA_AUDIO))
            finish();
        else {
            String  url = getIntent().getStringExtra(EXTRA_AUDIO);
            setContentView(R.layout.ac_request_audio);
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            initiateViewComponents();

            // The player is created after the views because its callbacks write to pbBuffering,
            // tvStatus and btnControl.
            player = new RequestAudioPlayer(url, this);
        }
    }

    private void initiateViewComponents(){
        panel = (LinearLayout)findViewById(R.id.request_audio_panel);
        panel.setOnClickListener(this);

        btnControl = (Button)findViewById(R.id.request_audio_control);
        btnControl.setOnClickListener(this);

        btnQuit = (Button)findViewById(R.id.request_audio_cancel);
        btnQuit.setOnClickListener(this);

        tvStatus = (TextView)findViewById(R.id.request_audio_status);
        pbBuffering = (ProgressBar)findViewById(R.id.request_audio_progress);
    }


    /**
     * Touches that no child view consumes, such as those outside the panel, close the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }


    @Override
    public void onDestroy(){
        // player is null if onCreate finished early or if the cancel button already released it.
        if(player != null) player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Clicks on the panel are consumed here so they do not reach the default branch, which
            // closes the activity.
            case R.id.request_audio_panel: break;

            case R.id.request_audio_control:
                // IDLE, PAUSED and COMPLETED all start playback and switch the button to its pause
                // label; only PLAYING pauses. The IDLE branch leaves the status text unchanged.
                switch (status){
                    case IDLE:
                        status = STATUS.BUSY;
                        player.play();
                        btnControl.setText(getString(R.string.request_audio_control_pause));
                        status = STATUS.PLAYING;
                        break;
                    case PLAYING:
                        status = STATUS.BUSY;
                        player.pause();
                        btnControl.setText(getString(R.string.request_audio_control_play));
                        status = STATUS.PAUSED;
                        tvStatus.setText(getString(R.string.request_audio_paused));
                        break;
                    case PAUSED:
                        status = STATUS.BUSY;
                        player.play();
                        btnControl.setText(getString(R.string.request_audio_control_pause));
                        status = STATUS.PLAYING;
                        tvStatus.setText(getString(R.string.request_audio_playing));
                        break;
                    case COMPLETED:
                        status = STATUS.BUSY;
                        player.play();
                        btnControl.setText(getString(R.string.request_audio_control_pause));
                        status = STATUS.PLAYING;
                        tvStatus.setText(getString(R.string.request_audio_playing));
                        break;

                    default: break;
                }
                break;

            case R.id.request_audio_cancel:
                // Nulling the player after releasing it stops onDestroy from releasing it a second
                // time.
                player.release();
                player = null;
                finish();
                break;

            // Any other clicked view closes the activity.
            default: finish(); break;
        }
    }

    @Override
    public void onPlayingStart() { }

    @Override
    public void onBufferingProgress(int percentage) {
        pbBuffering.setProgress(percentage);
        // Only values above 100 mark buffering as finished. A report of exactly 100 fills the bar
        // but does not change the status text.
        if(percentage > 100) onBufferingCompleted();
    }

    @Override
    public void onBufferingCompleted() {
        tvStatus.setText(getString(R.string.request_audio_buffered));
    }

    /**
     * After this, the next control click takes the COMPLETED branch and starts playback again with
     * play().
     */
    @Override
    public void onPlayingCompleted() {
        status = STATUS.COMPLETED;
        btnControl.setText(getString(R.string.request_audio_control_play));
        tvStatus.setText(getString(R.string.request_audio_played));
    }
}
