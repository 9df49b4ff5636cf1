// Stand-in for ExoPlayer 2's MediaItem: a uri with an id and an optional clip range.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    public final String mediaId;
    /**
     * ExoPlayer keeps the uri inside the item's playbackProperties, while this stub exposes it as
     * a field on the item itself.
     */
    public final Uri uri;
    public final ClippingProperties clippingProperties;

    private MediaItem(String mediaId, Uri uri, ClippingProperties clippingProperties) {
        this.mediaId = mediaId;
        this.uri = uri;
        this.clippingProperties = clippingProperties;
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class ClippingProperties {
        public final long startPositionMs;
        /** C.TIME_END_OF_SOURCE plays to the end. */
        public final long endPositionMs;

        ClippingProperties(long startPositionMs, long endPositionMs) {
            this.startPositionMs = startPositionMs;
            this.endPositionMs = endPositionMs;
        }
    }

    public static final class Builder {
        private String mediaId;
        private Uri uri;
        private long clipStartPositionMs;
        private long clipEndPositionMs = C.TIME_END_OF_SOURCE;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setClipStartPositionMs(long startPositionMs) {
            if (startPositionMs < 0) throw new IllegalArgumentException("start < 0");
            this.clipStartPositionMs = startPositionMs;
            return this;
        }

        public Builder setClipEndPositionMs(long endPositionMs) {
            if (endPositionMs != C.TIME_END_OF_SOURCE && endPositionMs < 0) {
                throw new IllegalArgumentException("end < 0");
            }
            this.clipEndPositionMs = endPositionMs;
            return this;
        }

        public MediaItem build() {
            String id = mediaId != null ? mediaId : (uri != null ? uri.toString() : "");
            return new MediaItem(id, uri, new ClippingProperties(clipStartPositionMs, clipEndPositionMs));
        }
    }
}
