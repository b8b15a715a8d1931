/*
 * A session enters the token map only when setCallback runs, so a controller finds nothing for a
 * session that never set a callback, unlike Android, whose session service links them regardless.
 */
package host;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Android's media session service, which Robolectric lacks: these shadows, registered
 * in robolectric.properties, join each MediaController to the MediaSession of its token. The
 * session's metadata reaches its controllers and their callbacks, and the transport controls reach
 * the session's callback on its handler. Playback state needs none of this: it travels through
 * MediaSessionCompat's own in-process binder.
 */
public class MediaSessionService {

    private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session {
        @RealObject MediaSession mReal;
        MediaSession.Callback mCallback;
        Handler mHandler;
        MediaMetadata mMetadata;
        final Map<MediaController.Callback, Handler> mControllerCallbacks = new LinkedHashMap<>();

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
            SESSIONS.put(mReal.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            mControllerCallbacks.forEach((callback, handler) -> handler.post(() -> callback.onMetadataChanged(metadata)));
        }
    }

    @Implements(MediaController.class)
    public static class Controller {
        @RealObject MediaController mReal;

        @Implementation
        protected MediaMetadata getMetadata() {
            return SESSIONS.get(mReal.getSessionToken()).mMetadata;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            SESSIONS.get(mReal.getSessionToken()).mControllerCallbacks.put(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            SESSIONS.get(mReal.getSessionToken()).mControllerCallbacks.remove(callback);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls mReal;

        private void send(java.util.function.Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(mReal, "this$0");
            Session session = SESSIONS.get(controller.getSessionToken());
            session.mHandler.post(() -> call.accept(session.mCallback));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(callback -> callback.onCustomAction(action, args));
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }
    }
}
