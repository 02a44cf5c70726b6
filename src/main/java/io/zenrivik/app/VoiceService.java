/*
 * Runs a hands-free voice session as a microphone foreground service. Recognised speech reaches
 * Listener, handle() turns it into commands, and each action replies through speak(). speak() and
 * afterSpeak() form the loop: when an utterance finishes, listen() is re-armed, unless the session
 * is ending, in which case the service stops itself. Network requests to the /__c7rx endpoints run
 * on plain threads and post their replies back to the main Handler. greet, doList, doSwitch and
 * doNew first refresh the shared window list through withWindows, which guards it with a lock
 * shared with currentWin().
 */
package io.zenrivik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that runs the voice session. It speaks prompts via Android TTS, listens via
 * Android's SpeechRecognizer in a loop, and handles the spoken commands locally against the
 * /__c7rx endpoints (list, recap, switch, new topic, send).
 */
public class VoiceService extends Service {
    private static final String CHANNEL_ID = "voice";
    private static final int NOTIFICATION_ID = 43;

    private AudioManager am;
    /**
     * Set true in onCreate and false in onDestroy; static and volatile so it can be read from any
     * thread without a reference to the service.
     */
    static volatile boolean running;

    private TextToSpeech tts;
    private SpeechRecognizer sr;
    private final RecognitionListener rl = new Listener();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Each entry is {id, display name}, where the id is "session:index" as built in withWindows.
     * Reads and rebuilds synchronise on this list because withWindows fills it from a worker
     * thread.
     */
    private final List<String[]> wins = new ArrayList<>(); // [win, name]
    /**
     * Index into wins, or -1 when there is no topic. withWindows re-resolves it after every
     * refresh and move() wraps it around the list.
     */
    private int curIdx = -1;
    private String lastSpoken = "";       // re-read only on REPEAT
    private String pendingText = null;    // message awaiting send/change/cancel
    private boolean awaitingDictation = false; // "tell it" -> next utterance is the message
    /**
     * Set by the TTS init callback. While it is false, speak() never calls the engine and falls
     * back to listening or stopping.
     */
    private boolean ttsReady = false;
    /**
     * Consecutive no-speech recognizer errors; any result passed to handle() resets it, and
     * reaching 8 triggers a spoken prompt.
     */
    private int emptyCount = 0;
    /**
     * Once true, the next finished utterance or a speak() without TTS stops the service, and
     * recognizer errors are ignored.
     */
    private boolean ending = false;
    /**
     * Kept in a field because afterSpeak() only receives the utterance id, so it cannot tell
     * otherwise whether to resume listening.
     */
    private boolean listenAfter = true;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        // Configured before greet() or any command handler can issue a C7rx request.
        C7rx.configure(HandleActivity.host(this), HandleActivity.session(this));

        // Notification channels exist only from API 26, so older versions build the notification
        // with an unregistered channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                VoiceServiceApi.newChannel(CHANNEL_ID, "Voice session", NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ZenriVik voice")
            .setContentText("Listening over your headset")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build();
        // From API 29 the microphone foreground-service type is passed, which the platform
        // requires for a foreground service that records audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VoiceServiceApi.startForeground(this, NOTIFICATION_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else startForeground(NOTIFICATION_ID, n);

        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        applyAudioRoute(false); // Bluetooth headset if one is connected, otherwise the speakerphone

        // Initialisation is asynchronous. greet() runs whether or not the engine came up; on
        // failure speak() just resumes listening, or stops the service when it is ending.
        tts = new TextToSpeech(this, status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (ttsReady) {
                // Language errors are swallowed, so the engine keeps whatever language it already
                // had.
                try { tts.setLanguage(Locale.getDefault()); } catch (Exception ignore) {}
                try {
                    // Voice-communication usage makes speech follow the in-call mode and the SCO
                    // or speakerphone route chosen in applyAudioRoute.
                    tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                } catch (Exception ignore) {}
            }
            // Posted so greet() runs on the main handler like every other state change in this
            // class.
            main.post(this::greet);
        });
        // Progress callbacks arrive off the main thread. Done and error are both posted to
        // afterSpeak so a failed utterance still continues the listen loop.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { main.post(() -> afterSpeak(id)); }
            @Override public void onError(String id) { main.post(() -> afterSpeak(id)); }
        });

        // If recognition is unavailable, sr stays null and the first listen() announces this and
        // ends the session.
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            recreateRecognizer();
        }

    }

    /**
     * Destroys the old instance before creating a new one. If creation fails, sr becomes null,
     * which listen() treats as "no recognition" and ends the session.
     */
    private void recreateRecognizer() {
        try { if (sr != null) sr.destroy(); } catch (Exception ignore) {}
        try {
            sr = SpeechRecognizer.createSpeechRecognizer(this);
            sr.setRecognitionListener(rl);
        } catch (Exception e) { sr = null; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The "speaker" extra forces the speakerphone route even if a headset is connected.
        if (intent != null && intent.getBooleanExtra("speaker", false)) applyAudioRoute(true);
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again, reapplies the route and greets again.
        return START_STICKY;
    }

    /**
     * Bluetooth is only considered when the speaker is not forced, and only a SCO output counts as
     * a headset. Example: preferSpeaker=true leaves haveBt false, so SCO is switched off and the
     * speakerphone is turned on.
     */
    private void applyAudioRoute(boolean preferSpeaker) {
        boolean haveBt = false;
        if (!preferSpeaker) {
            try {
                AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo d : outs) if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) { haveBt = true; break; }
            } catch (Exception ignore) {}
        }
        try {
            // Communication mode is set first in both branches so the SCO and speakerphone
            // switches apply to the voice-call path.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (haveBt) {
                am.setSpeakerphoneOn(false);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else {
                try { am.setBluetoothScoOn(false); am.stopBluetoothSco(); } catch (Exception ignore) {}
                am.setSpeakerphoneOn(true);
            }
        } catch (Exception ignore) {}
    }

    // ---- speech out ----
    private void speak(String text) { speak(text, true); }
    /**
     * Empty or null text speaks nothing and goes straight to listen() when asked to. Without a
     * ready engine it either stops the service or resumes listening after 300 ms, so the loop
     * continues silently.
     */
    private void speak(String text, boolean listenAfterUtt) {
        if (text == null || text.isEmpty()) { if (listenAfterUtt) listen(); return; }
        // Saved before the readiness check, so REPEAT has something to re-read even when nothing
        // was audible.
        lastSpoken = text;
        listenAfter = listenAfterUtt;
        if (ttsReady) {
            // The recognizer is cancelled so it cannot capture the service's own prompt as a
            // command. QUEUE_FLUSH drops any unfinished prompt, and the fixed id is never checked
            // by afterSpeak.
            try { sr.cancel(); } catch (Exception ignore) {}
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tt-voice");
        } else if (ending) stopSelf(); // no utterance will finish to stop it
        else if (listenAfterUtt) main.postDelayed(this::listen, 300);
    }
    /**
     * Runs on the main thread for both finished and failed utterances.
     */
    private void afterSpeak(String id) {
        // endSession() and listen() without a recognizer set ending, so their last utterance
        // finishing stops the service.
        if (ending) { stopSelf(); return; }
        // Listening resumes after a short delay and only when the last speak() call asked for it.
        if (listenAfter) main.postDelayed(this::listen, 150);
    }

    // ---- speech in (loop) ----
    private void listen() {
        // Setting ending first means this notice stops the service, either through afterSpeak or
        // directly in speak() when TTS is down.
        if (sr == null) { ending = true; speak("Speech recognition isn't available on this device.", false); return; }
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Only the single best transcript is requested, with no partial results, matching
            // onResults, which reads only the first entry.
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            // Asks the recognizer to wait for 6 s of silence and to listen for at least 3 s before
            // finishing; recognizers may treat these extras as hints.
            i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 6000L);
            i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 6000L);
            i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3000L);
            sr.startListening(i);
        } catch (Exception e) { main.postDelayed(this::listen, 500); }
    }

    private void greet() {
        // The list is refreshed first so curName() reflects the current windows.
        withWindows(() -> {
            String hi = "ZenriVik voice ready. "
                + (wins.isEmpty() ? "No topics yet." : "Current topic: " + curName() + ".")
                + " Say list topics, recap, switch to a topic, tell it something, or stop.";
            speak(hi);
        });
    }

    // ---- intent handling ----
    private class Listener implements RecognitionListener {
        @Override public void onResults(Bundle b) {
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing or empty result becomes "", which handle() treats as silence and simply
            // listens again.
            handle(r != null && !r.isEmpty() ? r.get(0) : "");
        }
        @Override public void onError(int error) {
            // Errors after endSession() are ignored so a retry cannot race the pending stopSelf().
            if (ending) return;
            // Without the microphone permission, ask for it and stop listening.
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                // Passing false means nothing re-arms listen(), so the session goes quiet while
                // the service keeps running.
                speak("I need microphone permission to listen.", false);
                return;
            }
            boolean noSpeech = (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            // Recreate the recognizer and retry shortly; after repeated silences, prompt the user.
            recreateRecognizer();
            // Only NO_MATCH and SPEECH_TIMEOUT count. Other errors retry without counting or
            // resetting, so eight silences in a row produce the prompt and restart the count.
            if (noSpeech && ++emptyCount >= 8) {
                emptyCount = 0;
                speak("Still there? Say a command, or say stop to end.");
            } else main.postDelayed(VoiceService.this::listen, 300);
        }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int eventType, Bundle params) {}
        @Override public void onPartialResults(Bundle partial) {}
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onRmsChanged(float rmsdB) {}
    }

    private void handle(String heard) {
        // Any result, even an empty one, resets the silence counter used by Listener.onError.
        emptyCount = 0;
        // p is a lowercased, trimmed copy used only for matching; heard keeps its case for message
        // text.
        String p = (heard == null) ? "" : heard.toLowerCase(Locale.US).trim();
        if (p.isEmpty()) { listen(); return; }

        // Checked first so stop works even while a message is staged or dictation is awaited. A
        // message may hold these words: a staged or awaited one ends the session only as the bare
        // word, and in "tell it <msg>" only the words before <msg> count.
        String msg = (pendingText != null || awaitingDictation) ? p : after(p, TELL);
        // cmd is p with the message tail removed. Example: "tell it to stop" gives msg "to stop"
        // and cmd "tell it ", which holds no stop word, so the text is staged. While a message is
        // staged, msg is all of p and cmd is "", so only a bare stop word ends the session.
        String cmd = msg == null ? p : p.substring(0, p.length() - msg.length());
        if (Arrays.asList(STOP).contains(p) || matches(cmd, STOP)) { endSession(); return; }

        // A staged message awaiting send/change/cancel: ANY other utterance treats that audio AS
        // the new message (no cancel needed) -- confirmed by re-reading it.
        if (pendingText != null) {
            // Send words are tested before cancel words with whole-word matching, so "no, send it"
            // sends.
            if (matches(p, "send", "yes", "confirm", "do it", "go", "sure", "send it")) { sendPending(); return; }
            if (matches(p, "cancel", "clear", "no", "discard", "nevermind", "never mind")) {
                pendingText = null; speak("Cleared. What next?"); return;
            }
            // anything else is the replacement message
            pendingText = heard;
            speak("Changed to: " + heard + ". Say send or cancel."); return;
        }

        // after "tell it", the whole utterance (original case) is the message
        if (awaitingDictation) { awaitingDictation = false; stage(heard); return; }

        // REPEAT: re-read what was just read out, verbatim.
        if (matches(p, "repeat", "say again", "say that again", "again", "one more time", "come again")) {
            // Re-reading with speak() sets lastSpoken to the same text, so repeated REPEATs keep
            // returning it.
            speak(lastSpoken != null && !lastSpoken.isEmpty() ? lastSpoken : "Nothing to repeat.");
            return;
        }

        // These are plain substring tests, so order settles overlaps. Example: "what topics are
        // listed" contains "list" and "topic" and goes to doList before the current-topic test.
        if (p.contains("list") && (p.contains("topic") || p.contains("window") || p.contains("all"))) { doList(); return; }
        if ((p.contains("current") || p.contains("which") || p.contains("what"))
            && (p.contains("topic") || p.contains("window") || p.contains("on"))) { doCurrent(); return; }
        if (p.contains("recap") || p.contains("summary") || p.contains("happening")
            || p.contains("status") || p.contains("update") || p.contains("doing")) { doRecap(); return; }
        // Whole-word match: "next one" moves forward, but "nextday" does not.
        if (matches(p, "next")) { move(+1); return; }
        if (matches(p, "previous", "prev", "back", "last one")) { move(-1); return; }
        if (p.contains("new") && (p.contains("topic") || p.contains("window") || p.contains("session"))) { doNew(); return; }

        // sw only gates the branch; the name after the prefix is taken again from heard and
        // normalised in doSwitch.
        String sw = after(p, "switch to ", "go to ", "open ", "select ", "change to ");
        if (sw != null) { doSwitch(after(heard.toLowerCase(Locale.US), "switch to ", "go to ", "open ", "select ", "change to ")); return; }

        // "tell it <msg>" / "send <msg>" / "say <msg>" -> dictate <msg> (case-preserved)
        String tell = afterRaw(heard, TELL);
        // The prefix may sit anywhere, and afterRaw keeps case: "Please say Deploy Now" stages
        // "Deploy Now".
        if (tell != null) { stage(tell); return; }
        // Reached by bare words such as "tell it", where no key with its trailing space matched,
        // so the next utterance becomes the message.
        if (matches(p, "tell it", "tell", "send", "dictate", "reply", "message")) {
            awaitingDictation = true; speak("What should I tell " + curName() + "?"); return;
        }

        speak("I didn't catch that. Say: list topics, recap, switch to a topic, tell it something, or stop.");
    }

    // ---- actions ----
    private void stage(String text) {
        // Empty text asks for dictation again instead of staging. A staged message needs a current
        // topic to be sent to.
        text = text == null ? "" : text.trim();
        if (text.isEmpty()) { awaitingDictation = true; speak("What should I tell " + curName() + "?"); return; }
        if (currentWin() == null) { speak("There's no current topic to send to. Say list topics."); return; }
        pendingText = text;
        speak("Send to " + curName() + ": " + text + ". Say send or cancel.");
    }
    private void sendPending() {
        // pendingText is cleared before the request so another "send" during it finds nothing
        // staged.
        final String t = pendingText; pendingText = null;
        final String[] w = currentWin();
        if (w == null || t == null) { speak("Nothing to send."); return; }
        // w is captured so the reply names the topic the text went to, even if curIdx changes
        // meanwhile.
        new Thread(() -> {
            boolean ok;
            try {
                C7rx.postJson("/__c7rx/send", new JSONObject().put("win", w[0]).put("text", t).put("enter", true).toString());
                ok = true;
            } catch (Exception e) { ok = false; }
            final boolean res = ok;
            main.post(() -> speak(res ? "Sent to " + w[1] + ". What next?" : "Send failed. Try again?"));
        }).start();
    }
    private void doList() {
        withWindows(() -> {
            if (wins.isEmpty()) { speak("No topics open."); return; }
            StringBuilder sb = new StringBuilder("Topics: ");
            // Topics are numbered from 1. speakable() turns "-", "_" and "/" into spaces, so
            // "code-rail" is read as "code rail".
            for (int i = 0; i < wins.size(); i++) sb.append(i + 1).append(". ").append(speakable(wins.get(i)[1])).append(". ");
            speak(sb.toString());
        });
    }
    private void doCurrent() { recap(true); }
    private void doRecap() { recap(false); }
    /**
     * Uses the cached current window without refreshing the list. withName adds the topic name for
     * doCurrent.
     */
    private void recap(final boolean withName) {
        final String[] w = currentWin();
        if (w == null) { speak("No current topic. Say list topics."); return; }
        new Thread(() -> {
            String summary;
            try {
                // The id holds ":" so it is URL-encoded into the query.
                JSONObject jo = new JSONObject(C7rx.get("/__c7rx/summary?win=" + enc(w[0])));
                summary = jo.optString("summary", "");
                if (summary.isEmpty()) summary = "No recent message.";
            } catch (Exception e) { summary = "Couldn't fetch the recap."; }
            final String body = (withName ? ("Current topic: " + w[1] + ". ") : "") + summary;
            main.post(() -> speak(body));
        }).start();
    }
    private void move(int delta) {
        if (wins.isEmpty()) { speak("No topics open."); return; }
        // Wraps in both directions: with 3 topics, curIdx 0 and delta -1 gives ((-1 % 3) + 3) % 3
        // = 2; curIdx -1 and delta +1 gives 0.
        curIdx = ((curIdx + delta) % wins.size() + wins.size()) % wins.size();
        speak("Now on " + curName() + ".");
    }
    private void doSwitch(String nameLower) {
        // Normalised before the refresh. The first window whose normalised name equals the wanted
        // name, or contains it or is contained in it, wins. Example: "rail" finds "code-rail".
        final String want = norm(nameLower == null ? "" : nameLower);
        withWindows(() -> {
            int hit = -1;
            for (int i = 0; i < wins.size(); i++) {
                String n = norm(wins.get(i)[1]);
                if (n.equals(want) || (!want.isEmpty() && (n.contains(want) || want.contains(n)))) { hit = i; break; }
            }
            if (hit < 0) { speak("I couldn't find a topic matching " + nameLower + ". Say list topics."); return; }
            curIdx = hit;
            speak("Switched to " + curName() + ".");
        });
    }
    /**
     * Creates a window, waits 1.2 s, sends a fixed text with enter to it, then refreshes and
     * selects the new window by id.
     */
    private void doNew() {
        new Thread(() -> {
            String made = "";
            try {
                JSONObject r = new JSONObject(C7rx.post("/__c7rx/win?op=new"));
                // made keeps the id even if the later send throws, so the refresh can still find
                // the created window.
                String target = made = r.optString("target", "");
                if (!target.isEmpty()) {
                    Thread.sleep(1200);
                    C7rx.postJson("/__c7rx/send", new JSONObject().put("win", target).put("text", "claude").put("enter", true).toString());
                }
            } catch (Exception ignore) {}
            // Success is judged by the created window being in the refreshed list; it becomes the
            // current topic.
            final String target = made;
            main.post(() -> withWindows(() -> {
                int hit = -1;
                // There is no break, so if several entries share the id, the last one is selected.
                for (int i = 0; i < wins.size(); i++) if (wins.get(i)[0].equals(target)) hit = i;
                if (hit >= 0) curIdx = hit;
                speak(hit < 0 ? "Couldn't create a topic." : "New topic created. Now on " + curName() + ".");
            }));
        }).start();
    }
    /**
     * Passing false keeps listen() from re-arming; afterSpeak or speak() then calls stopSelf().
     */
    private void endSession() {
        ending = true;
        speak("Goodbye.", false); // afterSpeak() calls stopSelf() once this has been spoken
    }

    // refresh the window list (off the UI thread), keep the current topic by id, then run `then`
    private void withWindows(Runnable then) {
        // Runs the request on a worker thread; the callback is always posted back to the main
        // handler.
        new Thread(() -> {
            try {
                JSONObject jo = new JSONObject(C7rx.get("/__c7rx/windows"));
                JSONArray arr = jo.optJSONArray("windows");
                // The current id is read before clearing so the same topic stays selected when
                // windows are reordered.
                String keep = (currentWin() != null) ? currentWin()[0] : null;
                synchronized (wins) {
                    wins.clear();
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject w = arr.optJSONObject(i); if (w == null) continue;
                        // The id is "session:index" from the server fields, and a missing name
                        // becomes "".
                        wins.add(new String[]{ w.optString("session") + ":" + w.optInt("index"), w.optString("name", "") });
                    }
                    curIdx = -1;
                    if (keep != null) for (int i = 0; i < wins.size(); i++) if (wins.get(i)[0].equals(keep)) { curIdx = i; break; }
                    // Falls back to the first topic when the kept id is gone; an empty list leaves
                    // curIdx at -1.
                    if (curIdx < 0 && !wins.isEmpty()) curIdx = 0;
                }
            } catch (Exception ignore) {}
            // Runs even when the request or parse failed, with whatever list remains.
            main.post(then);
        }).start();
    }
    /**
     * The bounds check covers a stale curIdx left after the list shrank.
     */
    private String[] currentWin() { synchronized (wins) { return (curIdx >= 0 && curIdx < wins.size()) ? wins.get(curIdx) : null; } }
    private String curName() { String[] w = currentWin(); return w == null ? "no topic" : w[1]; }

    // ---- matching / parsing helpers ----
    // stop words, and the prefixes before a dictated message
    private static final String[] STOP = {"stop", "hang up", "hang-up", "end", "goodbye", "good bye", "exit", "quit"};
    /**
     * Every key ends in a space, so bare words like "tell" are not prefixes here; handle() catches
     * them separately.
     */
    private static final String[] TELL = {"tell it ", "tell him ", "tell her ", "tell them ", "send ", "say ", "reply ", "message ", "dictate "};
    private static String speakable(String s) { return s == null ? "" : s.replaceAll("[-_/]", " "); }
    // normalise for matching: lowercase alphanumerics only (so "code-rail" == "code rail" == "Code Rail")
    private static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", ""); }
    /**
     * If encoding throws, the raw string is used.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }
    private static boolean matches(String p, String... keys) {
        // Whole-word regex match: "please go back" matches "back", but "background" does not.
        for (String k : keys) if (p.equals(k) || p.matches(".*\\b" + Pattern.quote(k) + "\\b.*")) return true;
        return false;
    }
    // text after the first matching key, lowercased
    private static String after(String p, String... keys) {
        // Keys are tried in array order, not by position. Example: in "say tell it hi", "tell it "
        // is found first and gives "hi".
        for (String k : keys) { int i = p.indexOf(k); if (i >= 0) return p.substring(i + k.length()).trim(); }
        return null;
    }
    // text after the first matching key in the ORIGINAL (case-preserving) string `s`
    private static String afterRaw(String s, String... keys) {
        // Finds the key in a lowercased copy, then cuts the original string at the same index.
        String lower = s.toLowerCase(Locale.US);
        for (String k : keys) { int i = lower.indexOf(k); if (i >= 0) return s.substring(i + k.length()).trim(); }
        return null;
    }

    @Override public void onDestroy() {
        running = false;
        try { if (sr != null) sr.destroy(); } catch (Exception ignore) {}
        try { tts.stop(); tts.shutdown(); } catch (Exception ignore) {}
        // Turns SCO and speakerphone off and restores normal mode, so the communication route does
        // not outlive the session.
        try { am.setBluetoothScoOn(false); am.stopBluetoothSco(); am.setSpeakerphoneOn(false); am.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignore) {}
        super.onDestroy();
    }
}
