package com.lanneno.app.car;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Speaks short in-car status notes through the platform text-to-speech engine, holding transient
 * audio focus while it talks.
 */
final class CarSpeaker {

    private static final String TAG = "CarSpeaker";
    // Prefer an Australian English voice; fall back to the device locale if the engine cannot speak
    // en-AU, so a voice is never silently absent.
    private static final Locale EN_AU = new Locale("en", "AU");

    private final AudioManager mAudioManager;
    @Nullable private AudioFocusRequest mFocusRequest;
    /** Notes handed to the engine and not yet finished; focus is held until the last one ends. */
    private final AtomicInteger mQueued = new AtomicInteger();

    private TextToSpeech mTts;
    /** True only once the engine initialised. Calling speak() before that speaks nothing. */
    private boolean mReady;
    private boolean mShutdown;

    CarSpeaker(@NonNull Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // The engine is given the application context rather than the caller's.
        mTts = new TextToSpeech(context.getApplicationContext(), status -> {
            // The init callback can arrive after shutdown; it then does nothing.
            if (mShutdown) return;
            // mTts is null once shutdown has run.
            if (status != TextToSpeech.SUCCESS || mTts == null) {
                Log.w(TAG, "TextToSpeech init failed: " + status);
                return;
            }
            int result = mTts.setLanguage(EN_AU);
            mReady = result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED;
            if (!mReady) {
                // No en-AU voice installed: a generic voice beats silence.
                mTts.setLanguage(Locale.getDefault());
                mReady = true;
            }
            // Focus is released once the last queued utterance finishes or fails.
            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {}
                @Override public void onDone(String utteranceId) { noteEnded(); }
                @Override public void onError(String utteranceId) { noteEnded(); }
            });
        });
    }

    /** Speaks one short note through the car's audio - QUEUE_ADD so notes follow each other. */
    void speak(@Nullable String note) {
        // Notes sent before initialisation are dropped, not queued for later.
        if (mShutdown || !mReady || mTts == null) return;
        if (note == null || note.isEmpty()) return;
        // Focus is requested for every note, before it is handed to the engine.
        if (!requestFocus()) {
            // Audio focus was not granted: skip the note rather than talk over other audio.
            return;
        }
        mQueued.incrementAndGet();
        // The utterance id is derived from the note text.
        mTts.speak(note, TextToSpeech.QUEUE_ADD, null, "wb-" + note.hashCode());
    }

    /**
     * Asks for transient, may-duck audio focus, so other audio dips rather than pauses while the
     * note is spoken.
     */
    private boolean requestFocus() {
        if (mAudioManager == null) return false;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // Kept in mFocusRequest because abandonAudioFocusRequest must receive the same request
            // object.
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .build();
            result = mAudioManager.requestAudioFocus(mFocusRequest);
        } else {
            // Before O, focus is requested by stream with a null listener; abandonFocus releases
            // it with that same null listener.
            result = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** One note finished or failed; focus goes once none is left queued. */
    private void noteEnded() {
        if (mQueued.decrementAndGet() <= 0) {
            mQueued.set(0);
            abandonFocus();
        }
    }

    private void abandonFocus() {
        if (mAudioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mFocusRequest);
                mFocusRequest = null;
            }
        } else {
            mAudioManager.abandonAudioFocus(null);
        }
    }

    /** Stops anything still queued and releases audio focus. */
    void stop() {
        if (mTts != null) mTts.stop();
        // Flushed notes report no end, so none is left counted.
        mQueued.set(0);
        abandonFocus();
    }

    /** Frees the engine; nothing is spoken after this. */
    void shutdown() {
        // Set first so a late init callback and any later speak call return early.
        mShutdown = true;
        mReady = false;
        abandonFocus();
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            // Cleared so stop and the init callback find no engine.
            mTts = null;
        }
    }
}
