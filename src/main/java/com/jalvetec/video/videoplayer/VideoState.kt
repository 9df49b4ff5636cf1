/*
 * Lists the states that TextureViewPlayer checks before acting.
 */
package com.jalvetec.video.videoplayer

enum class VideoState {
    Idle,//空闲
    Initialized,
    End,
    Error,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    PlaybackCompleted
}
