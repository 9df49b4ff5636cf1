// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (files, content and http uris; the player
// stand-in hands the uri to MediaPlayer, which reads all of these).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
