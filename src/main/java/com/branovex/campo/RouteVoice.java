/*
 * Speaks route prompts through text-to-speech; it stays silent until the engine has finished
 * starting and enable(true) has been called.
 */
package com.branovex.campo;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

final class RouteVoice {
    private TextToSpeech voice;
    private boolean ready;
    private boolean enabled;

    RouteVoice(Context context) {
        // Initialisation is asynchronous. ready turns true only once one Spanish locale is
        // accepted, trying Paraguay, then Mexico, then Spain, because setLanguage returns a
        // negative code for a missing or unsupported language.
        voice = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.SUCCESS) return;
            int result = voice.setLanguage(new Locale("es", "PY"));
            if (result < 0) result = voice.setLanguage(new Locale("es", "MX"));
            if (result < 0) result = voice.setLanguage(new Locale("es", "ES"));
            ready = result >= 0; voice.setSpeechRate(.94f);
        });
    }

    void enable(boolean value) { enabled = value; if (!value) stop(); }

    void say(String text) {
        if (!enabled || !ready || text == null || text.trim().isEmpty()) return;
        // Speaks at most the first 300 characters and flushes the queue, so a new prompt cuts off
        // the one playing.
        voice.speak(text.substring(0, Math.min(text.length(), 300)), TextToSpeech.QUEUE_FLUSH, null, "ruta");
    }

    void stop() { if (voice != null) voice.stop(); }
    void close() { if (voice != null) { voice.stop(); voice.shutdown(); } }
}
