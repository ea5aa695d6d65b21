package com.norlavex.admin.module.request.main;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.norlavex.admin.system.library.interfaces.AudioPlayerInterface;

import java.io.IOException;

/**
 * <code>RequestAudioPlayer</code> defines the player that streams
 * the sound recorded in a request.
 *
 * Buffering starts as soon as the player is built; play() before the
 * stream is prepared is remembered and starts playback once it is.
 * MediaPlayer reports on the thread that built it, so a player built on
 * the UI thread calls the listener on the UI thread.
 */
public class RequestAudioPlayer
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {

    private MediaPlayer player;
    private AudioPlayerInterface listener;

    private boolean prepared = false;
    /**
     * Set by play() while the stream is still preparing, cleared by pause().
     */
    private boolean startWhenPrepared = false;
    /**
     * Buffering completion is reported once, the first time the stream
     * reaches 100 percent.
     */
    private boolean buffered = false;

    public RequestAudioPlayer(String url, AudioPlayerInterface listener){
        this.listener = listener;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts, resumes after pause() or replays after completion.
     */
    public void play(){
        if(prepared) start();
        else startWhenPrepared = true;
    }

    public void pause(){
        startWhenPrepared = false;
        if(prepared && player.isPlaying()) player.pause();
    }

    public void release(){
        player.release();
    }

    private void start(){
        // A completed player starts again from the beginning.
        player.start();
        listener.onPlayingStart();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if(startWhenPrepared){
            startWhenPrepared = false;
            start();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        listener.onBufferingProgress(percent);
        if(percent >= 100 && !buffered){
            buffered = true;
            listener.onBufferingCompleted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        listener.onPlayingCompleted();
    }

    /**
     * A stream that fails (e.g. the sound is not on the server) is not
     * reported as played: the error is taken here, so MediaPlayer does not
     * go on to call onCompletion, and play() waits for a prepare that
     * does not come instead of starting a player in its error state.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        prepared = false;
        return true;
    }
}
