/*
 * Builds FFmpeg argument arrays for audio work: mixing two sources into one track, or changing one
 * source's volume over a fixed span. The program name is not included. Each command writes an mp4
 * container and overwrites its output with -y.
 */
package com.jalvetec.laihuabase.render

import com.jalvetec.xlog.JalvetecLogger

internal fun mixAudioCommand(src1Path: String, volume1: Float, src2Path: String, volume2: Float, outPath: String, duration: Int): Array<String?> {
    JalvetecLogger.d("duration = $duration")
    // Integer division drops the milliseconds, so 12,500 ms trims at 12 s.
    val durationSeconds = duration / 1000
    // Each input is converted to 44.1 kHz stereo float planar, scaled by its own volume and
    // trimmed. amix with duration=longest then lasts as long as the longer trimmed input.
    val complex = "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$volume1,atrim=end=$durationSeconds[a0];[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$volume2,atrim=end=$durationSeconds[a1];[a0][a1]amix=inputs=2:duration=longest:dropout_transition=0[aout]"
    return arrayOf(
            "-i", src1Path,
            "-i", src2Path,
            "-filter_complex",
            complex,
            "-map", "[aout]",
            "-ac", "2",
            "-f", "mp4",
            "-y", outPath)
}
//音量调节
internal fun setAudioVolumeCommand(srcPath: String, volume: Float, outPath: String, endTime: String): Array<String> {
    // The output starts at zero and runs for endTime, which is passed to -t unchanged.
    return arrayOf("-i", srcPath,
            "-af", "volume=$volume",
            "-ss", "00:00:00",
            "-t", endTime,
            "-f", "mp4",
            "-y", outPath)
}
