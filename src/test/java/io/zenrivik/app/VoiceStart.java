package io.zenrivik.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (the plain test run skips it): runs the app under Robolectric against the
 * /__c7rx server that -Dhost names, in session -Dsession, through its link and its start button,
 * hands each ;-separated phrase of -Dsay to the recognizer and prints every spoken line.
 *
 *   mvn test -Dtest=VoiceStart -Dhost=http://localhost:8765 -Dsay="list topics;recap;stop"
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceStart {
    @Test public void start() {
        VoiceHost host = new VoiceHost();
        host.open(System.getProperty("host", "http://localhost:8765"), System.getProperty("session", "main"));
        host.recognizer();
        host.start(R.id.voice);
        host.run(10000).forEach(line -> System.out.println("app: " + line));
        for (String phrase : System.getProperty("say", "").split(";")) {
            if (phrase.isBlank() || host.stopped()) break;
            System.out.println("you: " + phrase.trim());
            host.say(phrase.trim()).forEach(line -> System.out.println("app: " + line));
        }
        System.out.println(host.stopped() ? "(the session ended)" : "(no more phrases)");
        host.close();
    }
}
