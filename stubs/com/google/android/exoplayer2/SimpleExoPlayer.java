// Stand-in for ExoPlayer 2's SimpleExoPlayer, backed by android.media.MediaPlayer: a playlist of
// media items (with clip ranges), played one MediaPlayer at a time on the thread that made it,
// with ExoPlayer's states, events, repeat modes, speed, volume and video surface.
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final int RENDERER_VIDEO = 0;
    private static final long POLL_MS = 20;

    private final Context context;
    private final DefaultTrackSelector trackSelector;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();

    private MediaPlayer mediaPlayer;
    private boolean mediaPrepared;
    private int currentIndex;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean released;
    /** Item switches inside a playing list keep the READY state, as in ExoPlayer. */
    private boolean silentSwitch;
    /** Position to seek to (ms in the item) once the item's MediaPlayer is prepared. */
    private long pendingSeekMs = -1;
    private boolean pendingSeekNotify;

    private int videoScalingMode = C.VIDEO_SCALING_MODE_DEFAULT;
    private int repeatMode = REPEAT_MODE_OFF;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;
    private Format videoFormat;
    private Surface surface;
    private long lastPositionMs;

    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPrepared) return;
            MediaItem item = currentItem();
            if (item != null && item.clippingProperties.endPositionMs != C.TIME_END_OF_SOURCE) {
                int position;
                try {
                    position = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                    return;
                }
                // The clip end is found by polling every POLL_MS while playing, so playback can
                // run about 20 ms past endPositionMs before the item ends, where the library's
                // clipping stops at the end itself.
                if (position >= item.clippingProperties.endPositionMs) {
                    onItemEnded();
                    return;
                }
            }
            if (isMediaPlaying()) handler.postDelayed(this, POLL_MS);
        }
    };

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    // ---- listeners ----

    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    // ---- playlist ----

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * resetState is ignored, and the list is always replaced by this one source. With
     * resetPosition false the old index is kept, and prepare() wraps it to 0 when it is past the
     * end, e.g. index 2 in a one-item list.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        items.clear();
        items.add(mediaSource.getMediaItem());
        if (resetPosition) currentIndex = 0;
        prepare();
    }

    public void prepare() {
        if (released) return;
        if (items.isEmpty()) {
            releaseMediaPlayer();
            setState(STATE_ENDED);
            return;
        }
        if (currentIndex >= items.size()) currentIndex = 0;
        openCurrent(0, false);
    }

    public void addMediaItem(MediaItem item) {
        items.add(item);
    }

    public void clearMediaItems() {
        items.clear();
        currentIndex = 0;
        releaseMediaPlayer();
        videoFormat = null;
        if (playbackState != STATE_IDLE) setState(STATE_ENDED);
    }

    public int getMediaItemCount() {
        return items.size();
    }

    public MediaItem getMediaItemAt(int index) {
        return items.get(index);
    }

    public int getCurrentWindowIndex() {
        return currentIndex;
    }

    private MediaItem currentItem() {
        return currentIndex < items.size() ? items.get(currentIndex) : null;
    }

    // ---- state ----

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) applyPlayWhenReady();
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, playbackState);
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void setLoading(boolean isLoading) {
        if (loading == isLoading) return;
        loading = isLoading;
        for (EventListener l : listeners) l.onLoadingChanged(isLoading);
    }

    // ---- time ----

    public long getDuration() {
        MediaItem item = currentItem();
        if (item == null || mediaPlayer == null || !mediaPrepared) return C.TIME_UNSET;
        long start = item.clippingProperties.startPositionMs;
        long end = item.clippingProperties.endPositionMs;
        if (end == C.TIME_END_OF_SOURCE) {
            int mediaDuration = mediaPlayer.getDuration();
            if (mediaDuration < 0) return C.TIME_UNSET;
            end = mediaDuration;
        }
        return Math.max(0, end - start);
    }

    public long getCurrentPosition() {
        MediaItem item = currentItem();
        if (item == null || mediaPlayer == null || !mediaPrepared) {
            return pendingSeekMs >= 0 ? pendingSeekMs : lastPositionMs;
        }
        try {
            long position = mediaPlayer.getCurrentPosition() - item.clippingProperties.startPositionMs;
            long duration = getDuration();
            if (duration != C.TIME_UNSET) position = Math.min(position, duration);
            lastPositionMs = Math.max(0, position);
        } catch (IllegalStateException ignored) {
        }
        return lastPositionMs;
    }

    public void seekTo(long positionMs) {
        seekTo(currentIndex, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        // An out-of-range index returns silently here, while the library throws
        // IllegalSeekPositionException. As in the library, any index is accepted while the list is
        // empty.
        if (released || windowIndex < 0 || (windowIndex >= items.size() && !items.isEmpty())) return;
        long target = Math.max(0, positionMs);
        if (windowIndex != currentIndex) {
            currentIndex = windowIndex;
            for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            pendingSeekNotify = true;
            if (playbackState != STATE_IDLE) openCurrent(target, false);
            else pendingSeekMs = target;
            return;
        }
        if (mediaPlayer == null || !mediaPrepared) {
            pendingSeekMs = target;
            pendingSeekNotify = true;
            return;
        }
        boolean wasEnded = playbackState == STATE_ENDED;
        if (wasEnded) setState(STATE_READY);
        seekMedia(target, true);
        // Seeking out of the ended state plays again if playback is wanted.
        if (wasEnded) applyPlayWhenReady();
    }

    private void seekMedia(long positionInItemMs, final boolean notify) {
        MediaItem item = currentItem();
        long start = item != null ? item.clippingProperties.startPositionMs : 0;
        long mediaPosition = start + positionInItemMs;
        lastPositionMs = positionInItemMs;
        // Only the EXACT instance itself gives an exact seek. Any other parameters, even new
        // SeekParameters(0, 0) or a 500 ms tolerance, snap to the nearest sync frame, while the
        // library honours the tolerances.
        int mode = seekParameters == SeekParameters.EXACT ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_CLOSEST_SYNC;
        final MediaPlayer player = mediaPlayer;
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                if (notify) {
                    for (EventListener l : listeners) l.onSeekProcessed();
                }
            }
        });
        try {
            player.seekTo(mediaPosition, mode);
        } catch (IllegalStateException e) {
            if (notify) {
                for (EventListener l : listeners) l.onSeekProcessed();
            }
        }
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters == null ? SeekParameters.DEFAULT : seekParameters;
    }

    public SeekParameters getSeekParameters() {
        return seekParameters;
    }

    // ---- settings ----

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.videoScalingMode = videoScalingMode;
        // The mode reaches only the MediaPlayer that is open now, and only when there is a
        // surface; openCurrent does not pass it on, so a player opened for a later item uses
        // MediaPlayer's default fit mode, unlike the library.
        if (mediaPlayer != null && surface != null) {
            try {
                mediaPlayer.setVideoScalingMode(videoScalingMode == C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                        ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                        : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        for (EventListener l : listeners) l.onRepeatModeChanged(repeatMode);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(this.volume, this.volume);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        playbackParameters = parameters == null ? PlaybackParameters.DEFAULT : parameters;
        // MediaPlayer starts playing when given a speed while paused, so the speed is applied now
        // only while playing, otherwise at the next start.
        if (isMediaPlaying()) applySpeed();
        for (EventListener l : listeners) l.onPlaybackParametersChanged(playbackParameters);
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public int getRendererCount() {
        // The count is fixed at two, video at index 0 and audio otherwise, where the library
        // reports as many renderers as its factory built.
        return 2;
    }

    public int getRendererType(int index) {
        // There is no range check: any index other than 0, even 5 or -1, reports audio, where the
        // library fails on an index it does not have.
        return index == RENDERER_VIDEO ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_AUDIO;
    }

    private boolean videoDisabled() {
        return trackSelector != null && trackSelector.getParameters().getRendererDisabled(RENDERER_VIDEO);
    }

    public void setVideoTextureView(TextureView textureView) {
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        setVideoSurface(texture == null ? null : new Surface(texture));
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null && !videoDisabled()) {
            try {
                mediaPlayer.setSurface(surface);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    // ---- playback ----

    private boolean isMediaPlaying() {
        try {
            return mediaPlayer != null && mediaPrepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void applySpeed() {
        try {
            PlaybackParams params = new PlaybackParams();
            params.setSpeed(playbackParameters.speed);
            params.setPitch(playbackParameters.pitch);
            mediaPlayer.setPlaybackParams(params);
        } catch (RuntimeException ignored) {
            // Some sources cannot change speed; they play at normal speed.
        }
    }

    private void applyPlayWhenReady() {
        if (mediaPlayer == null || !mediaPrepared) return;
        try {
            if (playWhenReady) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    if (playbackParameters.speed != 1f || playbackParameters.pitch != 1f) applySpeed();
                }
                handler.removeCallbacks(poller);
                handler.post(poller);
            } else {
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                handler.removeCallbacks(poller);
            }
        } catch (IllegalStateException e) {
            reportError(ExoPlaybackException.createForUnexpected(e));
        }
    }

    private void openCurrent(long startMs, boolean keepReady) {
        releaseMediaPlayer();
        final MediaItem item = currentItem();
        if (item == null || item.uri == null) {
            reportError(ExoPlaybackException.createForSource(new IOException("No uri to play")));
            return;
        }
        silentSwitch = keepReady;
        pendingSeekMs = startMs > 0 ? startMs : -1;
        if (!keepReady) {
            setLoading(true);
            setState(STATE_BUFFERING);
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        mediaPrepared = false;
        try {
            player.setDataSource(context, item.uri);
            player.setVolume(volume, volume);
            if (surface != null && !videoDisabled()) player.setSurface(surface);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp == mediaPlayer) onMediaPrepared(item);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp == mediaPlayer) onItemEnded();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == mediaPlayer) {
                        reportError(ExoPlaybackException.createForSource(
                                new IOException("MediaPlayer error " + what + ", " + extra)));
                    }
                    return true;
                }
            });
            player.prepareAsync();
        } catch (IOException e) {
            reportErrorLater(ExoPlaybackException.createForSource(e));
        } catch (RuntimeException e) {
            reportErrorLater(ExoPlaybackException.createForSource(new IOException(e.getMessage(), e)));
        }
    }

    private void onMediaPrepared(MediaItem item) {
        mediaPrepared = true;
        videoFormat = videoDisabled() ? null : readFormat(item);
        long start = item.clippingProperties.startPositionMs;
        long seek = pendingSeekMs;
        pendingSeekMs = -1;
        boolean notifySeek = pendingSeekNotify;
        pendingSeekNotify = false;
        if (start > 0 || seek > 0) {
            seekMedia(Math.max(0, seek), notifySeek);
        } else {
            lastPositionMs = 0;
            if (notifySeek) {
                for (EventListener l : listeners) l.onSeekProcessed();
            }
        }
        if (silentSwitch) {
            silentSwitch = false;
            applyPlayWhenReady();
            return;
        }
        setLoading(false);
        setState(STATE_READY);
        applyPlayWhenReady();
    }

    private Format readFormat(MediaItem item) {
        int width = 0;
        int height = 0;
        int rotation = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, item.uri);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (width <= 0 || height <= 0) {
            try {
                width = mediaPlayer.getVideoWidth();
                height = mediaPlayer.getVideoHeight();
            } catch (IllegalStateException ignored) {
            }
        }
        return width > 0 && height > 0 ? new Format(width, height, rotation) : null;
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void onItemEnded() {
        handler.removeCallbacks(poller);
        if (repeatMode == REPEAT_MODE_ONE) {
            seekMedia(0, false);
            for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
            applyPlayWhenReady();
            return;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode == REPEAT_MODE_ALL && !items.isEmpty()) {
                next = 0;
            } else {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                } catch (IllegalStateException ignored) {
                }
                lastPositionMs = Math.max(0, getDuration());
                setState(STATE_ENDED);
                return;
            }
        }
        currentIndex = next;
        for (EventListener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
        if (items.size() == 1) {
            seekMedia(0, false);
            applyPlayWhenReady();
        } else {
            openCurrent(0, true);
        }
    }

    private void reportErrorLater(final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportError(error);
            }
        });
    }

    private void reportError(ExoPlaybackException error) {
        handler.removeCallbacks(poller);
        releaseMediaPlayer();
        silentSwitch = false;
        setLoading(false);
        setState(STATE_IDLE);
        for (EventListener l : listeners) l.onPlayerError(error);
    }

    private void releaseMediaPlayer() {
        handler.removeCallbacks(poller);
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        mediaPrepared = false;
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void release() {
        released = true;
        releaseMediaPlayer();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
        if (surface != null) surface = null;
    }
}
