package io.zenrivik.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The voice commands, from the link through the start button, against a /__c7rx server in the test. */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    private static final String HELP = "I didn't catch that. Say: list topics, recap, switch to a topic, tell it something, or stop.";

    private final VoiceHost host = new VoiceHost();
    private final Map<String, String> answers = new ConcurrentHashMap<>(); // path -> body; none: HTTP 500
    private final List<String> requests = new CopyOnWriteArrayList<>();   // "METHOD uri body"
    private HttpServer server;

    @Before public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/__c7rx/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String body = answers.get(ex.getRequestURI().getPath());
            byte[] out = (body == null ? "{}" : body).getBytes(UTF_8);
            ex.sendResponseHeaders(body == null ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        windows("code-rail", "docs");
        answers.put("/__c7rx/summary", "{\"summary\":\"tests pass\"}");
        answers.put("/__c7rx/send", "{}");
        answers.put("/__c7rx/win", "{\"target\":\"main:3\"}");
    }

    @After public void stop() {
        host.close();
        server.stop(0);
    }

    private void windows(String... names) {
        StringBuilder sb = new StringBuilder("{\"windows\":[");
        for (int i = 0; i < names.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"session\":\"main\",\"index\":").append(i + 1).append(",\"name\":\"").append(names[i]).append("\"}");
        }
        answers.put("/__c7rx/windows", sb + "]}");
    }

    /** Opens the link to the test's server, starts the session and returns the greeting. */
    private List<String> begin() {
        host.open("http://localhost:" + server.getAddress().getPort(), "main");
        host.recognizer();
        host.start(R.id.voice);
        return host.run(10000);
    }

    @Test public void greetsWithTheCurrentTopicAndListsTopics() {
        assertEquals(List.of("ZenriVik voice ready. Current topic: code-rail. Say list topics, recap, switch to a topic, tell it something, or stop."), begin());
        assertTrue(requests.get(0).startsWith("GET /__c7rx/windows?session=main "));
        assertEquals(List.of("Topics: 1. code rail. 2. docs. "), host.say("list topics"));
    }

    @Test public void whichTopicAndRecapFetchTheSummaryOfTheCurrentWindow() {
        begin();
        host.say("switch to docs");
        assertEquals(List.of("Current topic: docs. tests pass"), host.say("which topic"));
        assertTrue(requests.contains("GET /__c7rx/summary?win=main%3A2&session=main "));
        answers.put("/__c7rx/summary", "{\"summary\":\"\"}");
        assertEquals(List.of("No recent message."), host.say("recap"));
    }

    @Test public void nextAndPreviousWrap() {
        begin();
        assertEquals(List.of("Now on docs."), host.say("previous"));
        assertEquals(List.of("Now on code-rail."), host.say("next"));
    }

    @Test public void switchMatchesLooselyOrSaysNothingMatches() {
        begin();
        assertEquals(List.of("Switched to docs."), host.say("switch to Docs"));
        assertEquals(List.of("I couldn't find a topic matching zebra. Say list topics."), host.say("switch to zebra"));
    }

    @Test public void newTopicStartsClaudeAndBecomesCurrent() {
        begin();
        windows("code-rail", "docs", "window 3");
        assertEquals(List.of("New topic created. Now on window 3."), host.say("new topic"));
        assertTrue(requests.contains("POST /__c7rx/win?op=new&session=main "));
        assertTrue(requests.contains("POST /__c7rx/send?session=main {\"win\":\"main:3\",\"text\":\"claude\",\"enter\":true}"));
        assertEquals(List.of("Send to window 3: hi. Say send or cancel."), host.say("tell it hi"));
    }

    @Test public void tellItThenSendPostsToTheCurrentWindow() {
        begin();
        assertEquals(List.of("Send to code-rail: Fix The Build. Say send or cancel."), host.say("tell it Fix The Build"));
        assertEquals(List.of("Sent to code-rail. What next?"), host.say("yes please"));
        assertTrue(requests.contains("POST /__c7rx/send?session=main {\"win\":\"main:1\",\"text\":\"Fix The Build\",\"enter\":true}"));
    }

    @Test public void stagedMessageIsReplacedOrCancelled() {
        begin();
        assertEquals(List.of("Send to code-rail: to end the loop. Say send or cancel."), host.say("tell it to end the loop"));
        assertEquals(List.of("Changed to: Stop at exit. Say send or cancel."), host.say("Stop at exit"));
        assertEquals(List.of("Cleared. What next?"), host.say("cancel"));
        assertFalse(requests.stream().anyMatch(r -> r.startsWith("POST /__c7rx/send")));
    }

    @Test public void bareTellItWaitsForTheText() {
        begin();
        assertEquals(List.of("What should I tell code-rail?"), host.say("tell it"));
        assertEquals(List.of("Send to code-rail: what's the status at the end. Say send or cancel."), host.say("what's the status at the end"));
    }

    @Test public void repeatSaysTheLastPromptAgain() {
        begin();
        host.say("next");
        assertEquals(List.of("Now on docs."), host.say("say that again"));
    }

    @Test public void stopSaysGoodbyeAndEndsTheSession() {
        begin();
        host.say("tell it something");
        assertEquals(List.of("Goodbye."), host.say("stop"));
        assertTrue(host.stopped());
        host.close();
        assertFalse(VoiceService.running);
        AudioManager am = host.app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test public void stopEndsTheSessionWithoutASpeechEngine() {
        host.engine = TextToSpeech.ERROR;
        begin();
        host.say("stop");
        assertTrue(host.stopped());
    }

    @Test public void serverErrorsAreSaid() {
        begin();
        answers.remove("/__c7rx/summary");
        assertEquals(List.of("Couldn't fetch the recap."), host.say("recap"));
        host.say("tell it hello");
        server.stop(0);
        assertEquals(List.of("Send failed. Try again?"), host.say("send"));
        assertEquals(List.of("Couldn't create a topic."), host.say("new topic"));
    }

    @Test public void notUnderstoodGetsTheHelpLine() {
        begin();
        assertEquals(List.of(HELP), host.say("banana bread"));
    }

    @Test public void silenceListensAgainAndTheEighthInARowPrompts() {
        begin();
        assertEquals(List.of(), host.say(""));
        for (int i = 0; i < 7; i++) {
            assertEquals(List.of(), host.error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, 10000));
            assertTrue(host.listening());
        }
        assertEquals(List.of("Still there? Say a command, or say stop to end."), host.error(SpeechRecognizer.ERROR_NO_MATCH, 10000));
    }

    @Test public void missingMicrophonePermissionIsSaidAndListeningStops() {
        begin();
        assertEquals(List.of("I need microphone permission to listen."), host.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, 1000));
        assertFalse(host.listening());
    }

    @Test public void noRecognizerIsSaidAndTheServiceStops() {
        host.open("http://localhost:" + server.getAddress().getPort(), "main");
        host.start(R.id.voice);
        List<String> said = host.run(10000);
        assertEquals("Speech recognition isn't available on this device.", said.get(said.size() - 1));
        assertTrue(host.stopped());
    }
}
