package com.garvevio.enreaderpro.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.garvevio.enreaderpro.ErrorLogger;
import com.garvevio.enreaderpro.stemming.Stemmer;

import java.io.IOException;

/**
 * Plays a word's pronunciation from a URL. When started through play, a failure on the primary
 * form is retried once with the alternative form.
 */
public class SpeechPlayer {
    private Context context = null;
    private Stemmer word = null;
    private MediaPlayer player = null;
    // 0 - idle, 1 - playing the primary form, 2 - playing the alternative form
    private byte state = 0;
    private boolean fallback = false;
    private CompletionListener completionListener = null;
    private ErrorListener errorListener = null;

    public SpeechPlayer(Context context) {
        this.context = context;
    }

    public void play(Stemmer stemmer) {
        this.word = stemmer;
        // Allows handleError to move on to the alternative form after the primary form fails.
        this.fallback = true;
        playPrimary();
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Plays a single form with no retry, so any IOException goes straight to the error listener.
     */
    public void playWord(String word) {
        fallback = false;
        playUrl(word);
    }

    private void playUrl(String word) {
        MediaPlayer player = this.getPlayer();
        try {
            // The word is lower-cased and trimmed before it goes into the URL. A null word throws
            // NullPointerException, which is not caught here.
            player.setDataSource(this.context, Uri.parse(this.buildUrl(word.toLowerCase().trim())));
            player.prepare();
        } catch (IllegalArgumentException e) {
            ErrorLogger.logError("19", e);
        }
        catch (SecurityException e) {
            ErrorLogger.logError("20", e);
        }
        catch (IllegalStateException e) {
            ErrorLogger.logError("21", e);
        }
        catch (IOException e) {
            // Only IOException leads to the retry or the error listener. The other exceptions are
            // only logged, and no listener hears of them.
            ErrorLogger.logError("22", e);
            this.handleError();
        }
    }

    /**
     * The player is created when needed and reused until it is released. Its listeners are
     * attached only when it is created.
     */
    private MediaPlayer getPlayer() {
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setVolume(1, 10);
            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });

            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Played once: the player is released, and a later call creates a new one.
                    player.release();
                    SpeechPlayer.this.player = null;
                    notifyCompleted();
                }
            });

            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    boolean retry = fallback && state == 1 && word.getAlternative() != null;
                    handleError();
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // releases the player and reports completion; a started retry is kept playing.
                    return retry;
                }
            });
        }

        return this.player;
    }

    private void playPrimary() {
        state = 1;
        this.playUrl(word.getStem().getHeadword());
    }

    private void playFallback() {
        state = 2;
        // After a failed source the player accepts a new one only from the idle state.
        this.getPlayer().reset();
        // With no alternative, the state still becomes 2, but nothing plays and no listener is
        // told.
        if (word.getAlternative() != null) {
            this.playUrl(word.getAlternative().getHeadword());
        }
    }

    private String buildUrl(String word) {
        return "http://www.freedictionary.org/pronunciation_sound/" + word + ".mp3";
    }

    private void notifyCompleted() {
        if (this.completionListener != null) {
            this.completionListener.onCompleted();
        }
    }

    private void notifyFailed() {
        if (this.errorListener != null) {
            this.errorListener.onFailed();
        }
    }

    private void handleError() {
        // Only one retry: once the state is 2, any further error goes to the error listener.
        if (this.fallback && state == 1) {
            this.playFallback();
        } else {
            this.notifyFailed();
        }
    }

    public interface CompletionListener {
        void onCompleted();
    }

    public interface ErrorListener {
        void onFailed();
    }
}
