/*
 * Each test starts a fresh MusicService with a track list and drains the main looper. It then
 * reads notification 103 from the shadow NotificationManager and the session state through a
 * MediaControllerCompat, and presses buttons by sending the pending intent of the action with that
 * title. The section ids carry per-section settings the tests expect: 21 and 22 stop in different
 * ways, and 31 posts no notification.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.landoflegends.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/** Starts MusicService as Android would and acts as the user does, through the notification. */
@RunWith(RobolectricTestRunner.class)
public class MusicNotificationTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * The last started service; start destroys it first, so only one service owns notification 103
     * at a time.
     */
    private ServiceController<MusicService> mService;

    @Before
    public void setUp() {
        // Every data source gets a 60 s duration and no preparation delay, so ShadowMediaPlayer
        // accepts any URI and prepareAsync finishes when the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * The section serves as both media id and section id. The item becomes the stream path, the
     * title suffix and "__UNFORMATTED_ID__", which the tap test expects as the link's item value.
     */
    private static MediaMetadataCompat track(String section, String item, String art) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + item)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "stream/" + item)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist")
                .putString("__UNFORMATTED_ID__", item)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    private MusicService start(MediaMetadataCompat... tracks) {
        if (mService != null)
            mService.destroy();
        mService = Robolectric.buildService(MusicService.class, new Intent(mApp, MusicService.class)
                .putParcelableArrayListExtra(MusicService.EXTRA_TRACKS, new ArrayList<>(Arrays.asList(tracks))));
        // create runs onCreate and startCommand runs onStartCommand with the intent above, so
        // tracks are loaded exactly as Android would deliver them.
        mService.create().startCommand(0, 1);
        // Drains queued main-thread work, including the prepared callback, so the state is PLAYING
        // and the notification is posted before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        return mService.get();
    }

    private Notification shown() {
        // Returns null when no notification with id 103 is posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
    }

    private String buttons() {
        StringBuilder labels = new StringBuilder();
        // Action titles in notification order, joined by spaces, e.g. "Pause Next" on the first of
        // two tracks.
        for (Notification.Action action : shown().actions)
            labels.append(action.title).append(' ');
        return labels.toString().trim();
    }

    private void press(String label) throws Exception {
        for (Notification.Action action : shown().actions) {
            // Every action with a matching title is sent; the idle afterwards lets the session
            // callback and the notification update run.
            if (action.title.toString().equals(label))
                action.actionIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int state() {
        // A fresh controller reads the state as an outside client would see it.
        return new MediaControllerCompat(mApp, mService.get().getSessionToken()).getPlaybackState().getState();
    }

    private String title() {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private boolean ongoing() {
        return (shown().flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    private Bitmap art() {
        return shown().getLargeIcon().getBitmap();
    }

    @Test
    public void notificationShowsWhilePlaying() {
        // With two tracks at index 0 there is no Previous button.
        MusicService service = start(track("11", "1", null), track("11", "2", null));
        assertEquals("Title 1", title());
        assertEquals("Artist", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause Next", buttons());
        assertTrue(ongoing());
        // The posted notification must also be the foreground one, under the same id.
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        // The private player is read directly so that real playback can be checked, not just the
        // published state.
        MediaPlayer player = ReflectionHelpers.getField(start(track("11", "1", null), track("11", "2", null)), "mPlayer");
        press("Pause");
        assertFalse(player.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        press("Play");
        assertTrue(player.isPlaying());
        press("Next");
        assertEquals("Title 2", title());
        // On the last track Next disappears and Previous appears ahead of Pause.
        assertEquals("Previous Pause", buttons());
        press("Previous");
        assertEquals("Title 1", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Started again for another playlist while shown: Next still skips one track.
        ReflectionHelpers.<MusicNotificationManager>getField(start(track("11", "1", null), track("11", "2", null),
                track("11", "3", null)), "mNotificationManager").startNotification("11", "other");
        // Three tracks make a double skip visible: Title 3 here would mean one press skipped twice
        // after startNotification ran again.
        press("Next");
        assertEquals("Title 2", title());
    }

    @Test
    public void liveSectionsStopInsteadOfPause() throws Exception {
        start(track("21", "1", null));
        // The first button keeps the title "Pause" but shows the stop icon, so press still finds
        // it by title.
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].icon);
        press("Pause");
        // Section 21 ends in NONE (reset) and section 22 in STOPPED, so sections differ in how
        // they stop.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        start(track("22", "1", null));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        start(track("11", "1", null), track("21", "2", null));
        // The stop behaviour follows the current track's section: after Next into section 21,
        // pausing resets even though the list began in section 11.
        press("Next");
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
    }

    @Test
    public void sectionCanOptOut() {
        start(track("31", "1", null));
        // Section 31 plays with no notification posted at all.
        assertNull(shown());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void stopLeavesForegroundAndKeepsADismissibleNotification() {
        MusicService service = start(track("11", "1", null));
        // Stop is sent through a controller, since no button carries that label for section 11.
        new MediaControllerCompat(mApp, service.getSessionToken()).getTransportControls().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Play", buttons());
        assertFalse(ongoing());
    }

    @Test
    public void tapOpensTheAppAtTheItem() throws Exception {
        start(track("11", "7", null));
        shown().contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), started.getComponent().getClassName());
        // The link joins the track's section and item onto the custom scheme.
        assertEquals("landoflegends://#!section=11&item=7", started.getDataString());
    }

    @Test
    public void linkIsEmptyWhenSectionOrItemIsMissing() throws Exception {
        // Either a null section or a null item must give an empty data string rather than a
        // partial link.
        for (MediaMetadataCompat track : Arrays.asList(track(null, "7", null), track("11", null, null))) {
            start(track);
            shown().contentIntent.send();
            assertEquals("", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void notificationIsRemovedWhenTheServiceEnds() {
        start(track("11", "1", null));
        mService.destroy();
        assertNull(shown());
        // Ending the service must also unregister every receiver that the notification setup
        // registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void albumArtIsFetchedThenShown() throws Exception {
        // A named pipe holds the download back until the notification has shown the placeholder.
        File cover = new File(System.getProperty("java.io.tmpdir"), "cover-" + System.nanoTime());
        // Needs a POSIX host with mkfifo on the path; opening a FIFO for reading blocks until a
        // writer opens it, so the fetch thread waits.
        new ProcessBuilder("mkfifo", cover.getPath()).start().waitFor();
        start(track("11", "1", "file:" + cover.getPath()));
        // Grey is the placeholder expected while a thumbnail is still loading.
        assertEquals(Color.rgb(120, 120, 120), art().getPixel(0, 0));
        // Writing opens the pipe and releases the blocked reader; "stubs/cover.png" is resolved
        // against the working directory.
        Files.write(cover.toPath(), Files.readAllBytes(Paths.get("stubs/cover.png")));
        // Polls for up to 100 × 20 ms, about 2 s, idling each time so the posted put and the
        // metadata refresh run on the main thread.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage("file:" + cover.getPath()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Color.rgb(220, 190, 40), art().getPixel(0, 0));
    }

    @Test
    public void placeholderArtWhenThumbnailIsAbsent() {
        start(track("11", "1", null));
        // With no thumbnail URL a different placeholder colour is expected than while a fetch is
        // pending.
        assertEquals(Color.rgb(110, 50, 160), art().getPixel(0, 0));
    }

    @Test
    public void unknownSectionReadsAsNoSetting() {
        // The string "null" is used as the id; it is not a section in the file.
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
    }
}
