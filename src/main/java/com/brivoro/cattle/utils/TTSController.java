/*
 * Keeps one process-wide instance whose context is fixed by the first getInstance call. The engine
 * reports readiness asynchronously through onInit. Two flags gate speech: isSpeaking, set by
 * startSpeaking and cleared by destroy, and initFailed, set when the engine fails to start.
 * playText silently drops text until startSpeaking has been called and again after destroy.
 */
package com.brivoro.cattle.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Map voice: speaks the navigation texts through the system TextToSpeech (Chinese). init builds the
 * engine, startSpeaking turns the voice on (building the engine again after destroy), playText
 * speaks one text, replacing whatever is being spoken, and destroy stops and releases the engine.
 */
public class TTSController implements TextToSpeech.OnInitListener {
    private static final String TAG = "[TTSController.class]";

    public static TTSController ttsController;

    private Context context;
    private TextToSpeech textToSpeech;
    private boolean isSpeaking = false;
    private boolean initFailed = false;

    private TTSController(Context context) {
        // The application context is preferred so the long-lived instance does not hold a screen;
        // the given context is used when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static TTSController getInstance(Context context) {
        if (ttsController == null) {
            // Later calls ignore their context argument.
            ttsController = new TTSController(context);
        }
        return ttsController;
    }

    public void init() {
        if (textToSpeech == null) {
            // Reset so an engine built again after destroy gets a new start even if the previous
            // one had failed.
            initFailed = false;
            textToSpeech = new TextToSpeech(context, this);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // This null check covers destroy having released the engine before the asynchronous
            // callback arrives.
            if (textToSpeech != null) {
                int result = textToSpeech.setLanguage(Locale.CHINA);
                // A missing or unsupported Chinese voice is only logged; initFailed stays false in
                // that case.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    L.e(TAG, "语音播报不支持中文");
                }
            }
        } else {
            initFailed = true;
            L.e(TAG, "语音播报初始化失败");
        }
    }

    public void startSpeaking() {
        isSpeaking = true;
        init();
    }

    public void playText(String text) {
        if (!isSpeaking || textToSpeech == null || initFailed || text == null || text.isEmpty()) {
            return;
        }
        // QUEUE_FLUSH drops anything queued or being spoken, and the current time in milliseconds
        // is passed as the utterance id.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(System.currentTimeMillis()));
    }

    public void destroy() {
        isSpeaking = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            // Cleared so the next startSpeaking builds a new engine through init.
            textToSpeech = null;
        }
    }
}
