package io.zenrivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.Button;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** The link, the voice screen's buttons and the service that they start. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
    private final VoiceHost host = new VoiceHost();

    @After public void stop() { host.close(); }

    @Test public void linkKeepsHostAndSessionAndOpensTheScreen() {
        VoiceActivity screen = host.open("http://localhost:7070", "work");
        assertEquals("http://localhost:7070", HandleActivity.host(host.app));
        assertEquals("work", HandleActivity.session(host.app));
        assertFalse(screen.isFinishing());
    }

    @Test public void voiceButtonStartsTheForegroundSessionAndStopsIt() {
        host.open("http://localhost:1", "main");
        Button voice = host.screen.findViewById(R.id.voice);
        assertEquals("Start voice", voice.getText().toString());
        VoiceService service = host.start(R.id.voice);
        assertEquals("Stop voice", voice.getText().toString());
        assertTrue(VoiceService.running);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("voice", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(43, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Voice session", host.app.getSystemService(NotificationManager.class).getNotificationChannel("voice").getName());

        voice.performClick();
        assertEquals(VoiceService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start voice", voice.getText().toString());
    }

    @Test public void speakerButtonForcesTheSpeakerphoneOverAHeadset() {
        AudioManager am = host.app.getSystemService(AudioManager.class);
        shadowOf(am).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
        host.open("http://localhost:1", "main");
        host.start(R.id.voice);
        assertTrue(am.isBluetoothScoOn());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        host.close();
        host.start(R.id.speaker);
        assertTrue(host.started.getBooleanExtra("speaker", false));
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
    }
}
