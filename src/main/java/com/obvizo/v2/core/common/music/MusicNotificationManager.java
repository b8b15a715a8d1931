/*
 * Posts and maintains a media-style notification for a music service and turns presses on its
 * buttons back into commands on the service's media session. The constructor builds a controller
 * from the service's session token and five broadcast PendingIntents. startNotification reads the
 * current metadata and playback state, builds the notification, registers the controller callback
 * and this receiver, and hands the notification to the service to enter the foreground. The
 * callback rebuilds and re-posts the notification whenever state or metadata change, and onReceive
 * maps each broadcast action to a transport control. stopNotification undoes those registrations
 * and removes the notification, with mNotificationDisplayed recording whether they are in place.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.landoflegends.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Registered at runtime as a receiver for its own five actions. startNotification and onReceive
 * use mController and mTransportControls without null checks, so the service must already hold a
 * session token when this object is built.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private MusicService mMusicService;

    /**
     * Replaced together with mController and mTransportControls, and only in updateSessionToken.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Latest snapshots read by createNotification, which returns null until both are set.
     */
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Both are refreshed from the metadata on every createNotification call; startNotification
     * compares mPlaylistId against its argument.
     */
    private String mSectionId;
    private String mPlaylistId;

    private boolean mIsLiveStream;
    /**
     * True while the callback and receiver registrations are in place; setStarted can also change
     * it directly.
     */
    private boolean mNotificationDisplayed;

    private final int mNotificationColor;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // mSessionToken starts null, so any non-null token builds a controller here. No callback
        // is registered yet because mNotificationDisplayed is still false.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five intents share request code 100 but stay distinct PendingIntents because their
        // actions differ. FLAG_CANCEL_CURRENT replaces an earlier one with the same action, and
        // setPackage keeps delivery inside this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.landoflegends.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.landoflegends.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.landoflegends.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.landoflegends.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.landoflegends.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Removes any notifications this app left posted, so the first post starts from a clean
        // state.
        mNotificationManager.cancelAll();
    }

    public void startNotification(String sectionId, String playlistId) {
        // A section setting can turn the player off, in which case nothing is built, registered or
        // shown.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Read directly from the controller because the callback that normally refreshes these may
        // not be registered yet.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();

        // mPlaylistId was just overwritten by createNotification from the metadata. The check
        // therefore compares the caller's playlist with the one in the current metadata: passing
        // "p2" while metadata says "p1" forces re-registration.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            if (null != notification) {
                // A registration made while shown is replaced, so no broadcast is received twice.
                if (mNotificationDisplayed) {
                    mController.unregisterCallback(mCb);
                    mMusicService.unregisterReceiver(this);
                }
                // Register a Broadcast Receiver to controls updates from the notification.
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.landoflegends.next");
                // Both stop and pause are listened for, as later metadata may switch between a
                // live and a non-live section while the notification is shown.
                filter.addAction("com.obvizo.landoflegends.stop");
                filter.addAction("com.obvizo.landoflegends.pause");
                filter.addAction("com.obvizo.landoflegends.play");
                filter.addAction("com.obvizo.landoflegends.prev");
                mMusicService.registerReceiver(this, filter);
            }
        }

        // A null notification means metadata or state is missing. In that case nothing is shown
        // and the flag stays as it was.
        if (notification != null) {
            mNotificationDisplayed = true;
            // Id 103 is also used by notify and cancel, so every update replaces this single
            // notification.
            mMusicService.startForegroundForMusicService(
                    103, notification);
        }
    }

    /**
     * Creating a channel with an existing id does not add a second one, so calling this on every
     * build is harmless. IMPORTANCE_NONE keeps the channel from making sound or interrupting.
     */
    @TargetApi(26)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public void stopNotification() {
        // The flag guard makes repeated calls do nothing after the first.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;

            mController.unregisterCallback(mCb);

            mMusicService.stopForegroundForMusicService(true);

            try {
                mNotificationManager.cancel(103);
                mMusicService.unregisterReceiver(this);

            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Only flips the flag and registers nothing. Setting it true makes the next startNotification
     * skip registration unless the playlist differs.
     */
    public void setStarted(boolean status) {
        mNotificationDisplayed = status;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.obvizo.landoflegends.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.landoflegends.play":
                // Play restarts from the media id in the last metadata rather than calling a plain
                // resume.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.landoflegends.stop":
                // A per-section setting chooses between the session's custom reset action and an
                // ordinary stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            case "com.obvizo.landoflegends.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.landoflegends.prev":
                mTransportControls.skipToPrevious();
                break;
        }
    }

    /**
     * Rebuilds the controller only when the token appears or changes. For example, null to X
     * rebuilds, X to X does nothing, and X to null unregisters the callback and clears the token
     * but leaves the old controller in place.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is moved to the new controller only if it was registered on the old
                // one.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Keeps the notification in step with the session while registered: each change is stored and
     * the notification is re-posted under the same id.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // On stop or none, the service leaves the foreground but keeps the notification
            // (false), re-posted with Play, so playback can be restarted from it.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // The session went away, so fetch the service's current token and rebind if it
            // differs.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException ignored) { }
        }
    };

    /**
     * Tapping the notification opens the splash activity with the deep link as data.
     * FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Uri itemUri = Uri.parse(createInternalLink(description));
        openUI.setData(itemUri);
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Example: media id "s1" and metadata id "a9" give the custom scheme followed by
     * "#!section=s1&item=a9". If either is missing, the link stays empty.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String sectId = description.getMediaId();
        String artId = mMetadata.getString("__UNFORMATTED_ID__");

        String link = "";
        if (!TextUtils.isEmpty(sectId) && !TextUtils.isEmpty(artId)) {
            link = String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectId, artId);
        }
        return link;
    }

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" instead of passing null
        // to the settings lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");

        // MediaStyle's compact view shows buttons by index, so this tracks where play/pause lands:
        // 0 without a previous button, 1 with one.
        int playPauseButtonPosition = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        MediaDescriptionCompat description = mMetadata.getDescription();

        // A cached large image is used when available. A URL with nothing cached falls back to the
        // audiotrack drawable, and no URL falls back to the app icon.
        String fetchArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap art;
        if (fetchArtUrl != null && !fetchArtUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(fetchArtUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
                // use a placeholder art when the image is not cached
            }
        } else {
            // if no large thumbnail is set, provide default icon
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        notificationBuilder.setColorized(true);
        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setShowActionsInCompactView(playPauseButtonPosition);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast rather than one of this receiver's own
        // actions.
        mediaStyle.setCancelButtonIntent(createActionIntent());
        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder.setColor(mNotificationColor);

        notificationBuilder
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Provisional only: setNotificationPlaybackState below turns the chronometer off again
        // unless the session is playing.
        if (!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        // Besides setting timing and ongoing status, this can take the service out of the
        // foreground. On the first startNotification call the flag is still false, so the timing
        // settings are skipped here.
        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // Request code 0 with no flags. The key event is a media stop, sent as a media-button
        // broadcast when the cancel button is pressed.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * During live playback the button keeps the pause label but shows the stop icon and fires the
     * stop intent. Any state other than playing gets the play button.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When nothing is displayed, the service leaves the foreground but keeps its notification.
        // The builder is returned without timing or ongoing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdates the start time by the playback position so the chronometer shows elapsed
            // time. For example, a position of 30000 ms sets the time 30 seconds in the past, so
            // the chronometer reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);

            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // With no usable position, or when not playing, the time and chronometer are hidden.
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

}
