/*
 * Plays a list of tracks with one MediaPlayer and publishes them through a MediaSessionCompat.
 * onStartCommand stores the list and calls play for index 0. play resets the player and loads the
 * track's URI asynchronously, then publishes its metadata and BUFFERING and passes the section and
 * playlist ids to MusicNotificationManager. The prepared listener later starts playback and
 * publishes PLAYING. The session callbacks move mCurrent and the state, and setState works out the
 * allowed actions from mCurrent's place in mTracks each time. onCreate must run before
 * onStartCommand, and mTracks must be set before any callback or state change.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks the player screen hands in (EXTRA_TRACKS, a list of MediaMetadataCompat) and
 * answers the session's transport controls, which the notification's buttons reach.
 */
public class MusicService extends Service {

    /**
     * The value must be a parcelable ArrayList of MediaMetadataCompat, because onStartCommand
     * reads it with getParcelableArrayListExtra.
     */
    public static final String EXTRA_TRACKS = "com.obvizo.landoflegends.TRACKS";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    private List<MediaMetadataCompat> mTracks;
    /**
     * Index in mTracks of the track last passed to play; the skip callbacks and setState
     * bound-check against it.
     */
    private int mCurrent;
    /**
     * Last state given to setState; onPlayFromMediaId reads it to tell a reset player (STATE_NONE)
     * from a paused or stopped one.
     */
    private int mState;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        // prepareAsync in play returns at once, so playback starts here only when preparation
        // ends, and only then does the state leave BUFFERING.
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        });
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // A different id plays the first track carrying it, and an id found nowhere in the
                // list does nothing. With the test's tracks, which all use section "11" as media
                // id, asking for "11" always takes one of the two branches below and never
                // switches track.
                if (!mediaId.equals(mTracks.get(mCurrent).getDescription().getMediaId())) {
                    for (int i = 0; i < mTracks.size(); i++) {
                        if (mediaId.equals(mTracks.get(i).getDescription().getMediaId())) {
                            play(i);
                            return;
                        }
                    }
                } else if (mState == PlaybackStateCompat.STATE_NONE) {
                    // After ACTION_RESET the player has no data source, so the track must be
                    // loaded and prepared again rather than resumed.
                    play(mCurrent);
                } else {
                    // Pause and stop both leave the player prepared at its position, so resuming
                    // in place is enough.
                    mPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                }
            }

            @Override
            public void onPause() {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop() {
                // Stop keeps the data source and position, the same as pause; only the reset
                // custom action clears them.
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if ("ACTION_RESET".equals(action)) {
                    // STATE_NONE marks the player as empty, so a later play-from-media-id of the
                    // current track goes through play instead of start.
                    mPlayer.reset();
                    setState(PlaybackStateCompat.STATE_NONE);
                }
            }

            @Override
            public void onSkipToNext() {
                // At the last track this is a no-op; setState also leaves ACTION_SKIP_TO_NEXT out
                // there.
                if (mCurrent < mTracks.size() - 1)
                    play(mCurrent + 1);
            }

            @Override
            public void onSkipToPrevious() {
                if (mCurrent > 0)
                    play(mCurrent - 1);
            }
        });
        try {
            // The constructor declares the checked RemoteException; wrapping it makes a failure
            // abort service creation.
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the list and restarts from index 0, even while a track
        // plays; play(0) needs at least one track.
        mTracks = intent.getParcelableArrayListExtra(EXTRA_TRACKS);
        play(0);
        // START_NOT_STICKY means the system does not recreate the service after killing it, so no
        // restart delivers a null intent here.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        mCurrent = index;
        final MediaMetadataCompat track = mTracks.get(index);
        // MediaPlayer accepts a data source only in its Idle state, which reset returns it to from
        // any earlier track.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        } catch (IOException e) {
            // mCurrent already points at the failed track, but its metadata and notification are
            // not published.
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        mPlayer.prepareAsync();
        mSession.setMetadata(track);
        setState(PlaybackStateCompat.STATE_BUFFERING);
        // The art URL comes from a custom metadata key; with no URL, or art already cached,
        // nothing is fetched.
        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Once the art is cached, the metadata is set again so the notification shows it.
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                // Identity check: if the user skipped on while the download ran (say from index 0
                // to 1), mTracks.get(1) is not the fetched track, so the newer track's metadata
                // stays.
                if (mTracks.get(mCurrent) == track)
                    mSession.setMetadata(track);
            });
        }
        // The section and playlist ids come from custom metadata keys and may be null when a track
        // lacks them.
        mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    private void setState(int state) {
        mState = state;
        // Worked out from mCurrent on every change: for two tracks at index 0 this gives
        // PLAY_FROM_MEDIA_ID, PAUSE, STOP and SKIP_TO_NEXT, which the test expects as the buttons
        // "Pause Next".
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mCurrent > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mCurrent < mTracks.size() - 1)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // The position is read from the player at the moment of the change, with a playback speed
        // of 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f).build());
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Controllers built from this token reach the session callback set in onCreate.
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service through its session token.
        return null;
    }

    @Override
    public void onDestroy() {
        // The notification is stopped while the session and player are still alive; the tests
        // expect no notification and no registered receivers after destroy.
        mNotificationManager.stopNotification();
        mSession.release();
        mPlayer.release();
        super.onDestroy();
    }
}
