/*
 * Robolectric tests of MyTellService's foreground notification and its text-to-speech handling.
 * The notification's Exit action sends the broadcast action that MapsActivity listens for, and its
 * Open action returns to MapsActivity.
 */
package au.com.garvatro.vrontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTellServiceTest {

    @Test
    public void runsInTheForegroundWithOpenAndExitActions() {
        // setupService runs the service's create and start, which put it in the foreground.
        MyTellService service = Robolectric.setupService(MyTellService.class);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("au.com.garvatro.vrontrack", notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("OnTrack Service", manager.getNotificationChannel("au.com.garvatro.vrontrack").getName());
        // Low importance shows the notification without sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("au.com.garvatro.vrontrack").getImportance());
        assertEquals("Open OnTrack", notification.actions[0].title);
        assertEquals(MapsActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Exit OnTrack", notification.actions[1].title);
        // Must match the filter MapsActivity registers to close itself.
        assertEquals("android.intent.CLOSE_ONTRACK",
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void textToSpeechFailureIsToldAndTheEngineShutsDownOnDestroy() {
        ServiceController<MyTellService> controller = Robolectric.buildService(MyTellService.class).create();
        // The static engine is saved before destroy so that the same engine can be checked after
        // shutdown.
        TextToSpeech tts = MyTellService.mTts;
        // onInit is the TextToSpeech listener callback; passing ERROR directly exercises the
        // failure path without a real engine.
        controller.get().onInit(TextToSpeech.ERROR);
        assertEquals("Unable to initialize Text-To-Speech engine", ShadowToast.getTextOfLatestToast());

        controller.destroy();

        assertTrue(shadowOf(tts).isShutdown());
        // Destroying the service also takes it out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
