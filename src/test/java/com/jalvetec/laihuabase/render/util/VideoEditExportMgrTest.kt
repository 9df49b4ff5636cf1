package com.jalvetec.laihuabase.render.util

import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** The export's sound at the editor's volume and speed (the whole export needs decoded pictures). */
class VideoEditExportMgrTest {

    @Test
    fun soundIsScaledByTheVolumeAndShortenedByTheSpeed() {
        // Five stereo frames at volume 0.5 and speed 2: frames 0 and 2, halved.
        val pcm = shortArrayOf(100, -100, 201, -201, 300, -300, 401, -401, 500, -500)
        assertArrayEquals(shortArrayOf(50, -50, 150, -150), VideoEditExportMgr.scaleAndRetime(pcm, 2, 0.5f, 2f))
    }
}
