/*
 * Keeps a text-to-speech engine alive in a foreground service with an ongoing notification.
 * onCreate creates the engine, which reports back through onInit where UK English is selected if
 * it is installed, and then moves the service to the foreground; onDestroy stops and shuts down
 * the engine. The engine is held in a public static field, so other classes reach it through the
 * class while the service is running.
 */
package au.com.garvatro.vrontrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Locale;

public class MyTellService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Replaced with a new engine each time the service is created.
     */
    public static TextToSpeech mTts;

    public float pitch;
    public float rate;

    @Override
    public void onCreate() {
        pitch = 1.0f;
        rate = 1.0f;

        // Initialise Text To Speech engine and set OnInitListener()
        // which will be called back when the engine is initialised
        mTts = new TextToSpeech(this, this);

        super.onCreate();

        // make the service run in foreground
        startMyOwnForeground();
    }

    private void startMyOwnForeground()
    {
        Intent tIntent = new Intent(this, MapsActivity.class);
        tIntent.setAction(Intent.ACTION_MAIN);
        tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification or its Open action brings MapsActivity forward; SINGLE_TOP
        // reuses an instance already on top rather than stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, tIntent, 0);

        Intent tIntent2 = new Intent("android.intent.CLOSE_ONTRACK");
        // The Exit action only broadcasts this action string; what happens next is up to whichever
        // receiver is registered for it.
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, tIntent2, 0);

        String NOTIFICATION_CHANNEL_ID = "au.com.garvatro.vrontrack";
        String channelName = "OnTrack Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id changes nothing, so repeated service
        // starts do not create duplicate channels.
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.action_logo)
                .setContentTitle("OnTrack is running in background")
                .setContentText("If not Tracking, close app to save battery")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.action_logo, "Open OnTrack", pendingIntent)
                .addAction(R.drawable.ic_action_download, "Exit OnTrack", pendingIntent2)
                .build();
        // startForeground must be called soon after the service starts, and the notification id
        // passed must be non-zero.
        startForeground(1337, notification);
    }



    @Override
    public void onInit(int status) {
        // Text To Speech engine is initialized successfully.
        if (status == TextToSpeech.SUCCESS) {
            // Setting speech language
            int result = mTts.isLanguageAvailable(Locale.UK);
            // Values of zero or more mean the language, with or without a country, is available;
            // otherwise the engine keeps its default language.
            if (result >= 0) mTts.setLanguage(Locale.UK);
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, "Unable to initialize Text-To-Speech engine",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown mTts!
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind, so the service runs only when it is started.
        return null;

    }

    private void speakOut() {

        String text = "Voice Engine is working.";
        // QUEUE_FLUSH drops anything still queued, so this test phrase plays at once.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);

    }
}
