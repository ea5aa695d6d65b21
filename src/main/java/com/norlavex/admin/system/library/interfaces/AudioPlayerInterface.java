/*
 * Listener for audio buffering progress, buffering completion, and the start and end of playback.
 */
package com.norlavex.admin.system.library.interfaces;

public interface AudioPlayerInterface {

    void onBufferingProgress(int percent);

    void onBufferingCompleted();

    void onPlayingStart();

    void onPlayingCompleted();

}
