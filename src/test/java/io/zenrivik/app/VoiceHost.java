package io.zenrivik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays the host's part around the real app under Robolectric, for the start and the tests: the
 * link, the screen's buttons, the service that a click starts, the speech engine and recognizer.
 */
class VoiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    VoiceActivity screen;
    ServiceController<VoiceService> service;
    Intent started; // what the last click started
    int engine = TextToSpeech.SUCCESS; // how the speech engine comes up
    private TextToSpeech tts;
    private Intent answered; // the recognizer request that was last answered

    /** Opens the zenrivik:// link, then the voice screen that HandleActivity opens. */
    VoiceActivity open(String host, String session) {
        Uri link = Uri.parse("zenrivik://voice?host=" + Uri.encode(host) + "&session=" + Uri.encode(session));
        Robolectric.buildActivity(HandleActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        return screen = Robolectric.buildActivity(VoiceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** A device with a speech recognition service. */
    void recognizer() {
        ComponentName c = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForService(c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** Clicks the button, creates the service that the click started and brings its speech engine up. */
    VoiceService start(int button) {
        screen.findViewById(button).performClick();
        started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(engine);
        return service.get();
    }

    /** What the user said, as the recognizer hears it; returns the lines spoken in answer. */
    List<String> say(String heard) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
        return answer(r -> r.triggerOnResults(b), 10000);
    }

    /** A recognizer error instead of speech; returns the lines spoken before the next listen. */
    List<String> error(int code, long waitMillis) {
        return answer(r -> r.triggerOnError(code), waitMillis);
    }

    private List<String> answer(Consumer<ShadowSpeechRecognizer> answer, long waitMillis) {
        ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        answered = r.getLastRecognizerIntent();
        int from = spoken().size();
        answer.accept(r);
        return run(from, waitMillis);
    }

    boolean listening() {
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent asked = sr == null ? null : shadowOf(sr).getLastRecognizerIntent();
        return asked != null && asked != answered;
    }

    /** Destroys the service, as the system does once it stopped. */
    void close() {
        if (service != null) service.destroy();
        service = null;
    }

    boolean stopped() { return shadowOf(service.get()).isStoppedBySelf(); }

    List<String> spoken() { return shadowOf(tts).getSpokenTextList(); }

    /** Lets the app run until it listens again or stops, at most waitMillis; returns what it said meanwhile. */
    List<String> run(long waitMillis) { return run(spoken().size(), waitMillis); }

    private List<String> run(int from, long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        try {
            while (!listening() && !stopped() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return spoken().subList(from, spoken().size());
    }
}
