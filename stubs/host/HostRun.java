/*
 * Buttons are matched when the resource entry name of their icon contains the lower-cased word
 * between underscores, so "Stop" finds ic_stop_white_24dp; if several match, the last one is
 * pressed. Every printed step idles the main looper first, so it reflects the callbacks that the
 * press triggered.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.music.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Host run, not a test: Robolectric does the system's and the user's part. It creates
 * GBApplication and MusicService as Android would, with the player screen's Intent holding the
 * tracks of -Dplaylist (a tab-separated table whose header row names the metadata keys), those of
 * section -Dsection alone when given; then it presses the posted notification's buttons named in
 * -Dpress (by what their icon shows: Previous, Pause, Stop, Play, Next), "tap" taps the
 * notification and "end" ends the service. After each step it prints what the notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING",
            "REWINDING", "BUFFERING", "ERROR"};

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        List<String> rows = Files.readAllLines(Paths.get(System.getProperty("playlist")));
        String[] keys = rows.get(0).split("\t");
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        String section = System.getProperty("section");
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t", -1);
            MediaMetadataCompat.Builder track = new MediaMetadataCompat.Builder();
            for (int i = 0; i < keys.length; i++) {
                if (!cells[i].isEmpty())
                    track.putString(keys[i], cells[i]);
            }
            MediaMetadataCompat built = track.build();
            if (section == null || section.equals(built.getString("__SECTION_ID__")))
                tracks.add(built);
        }
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class,
                new Intent(app, MusicService.class).putParcelableArrayListExtra(MusicService.EXTRA_TRACKS, tracks));
        service.create().startCommand(0, 1);
        show("start", service.get());
        for (String press : System.getProperty("press", "").split(",")) {
            Notification notification = shown(app);
            if (press.equals("end")) {
                service.destroy();
                System.out.println("end: service ended; " + (shown(app) == null ? "no notification" : "notification stays"));
                continue;
            } else if (notification == null) {
                System.out.println(press + ": no notification to press");
                continue;
            } else if (press.equals("tap")) {
                notification.contentIntent.send();
                Intent started = shadowOf(app).getNextStartedActivity();
                System.out.println("tap: started " + started.getComponent().getClassName()
                        + ", link \"" + started.getDataString() + "\"");
            } else {
                Notification.Action button = null;
                for (Notification.Action action : notification.actions) {
                    if (app.getResources().getResourceEntryName(action.icon).contains("_" + press.toLowerCase() + "_"))
                        button = action;
                }
                if (button == null) {
                    System.out.println(press + ": no such button");
                    continue;
                }
                button.actionIntent.send();
            }
            show(press, service.get());
        }
    }

    private static Notification shown(Context app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    private static void show(String step, MusicService service) {
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shown(service);
        String state = STATES[new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState().getState()];
        if (notification == null) {
            System.out.println(step + ": no notification; session " + state);
            return;
        }
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            buttons.append(" [").append(action.title).append(" (")
                    .append(service.getResources().getResourceEntryName(action.icon)).append(")]");
        }
        System.out.println(step + ": \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\";" + buttons
                + "; ongoing " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + ", foreground " + !shadowOf(service).isForegroundStopped() + "; session " + state);
    }
}
