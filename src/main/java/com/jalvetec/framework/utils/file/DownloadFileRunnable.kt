package com.jalvetec.framework.utils.file

import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.FkConstants
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable

/**
 * Downloads url to outPath through the app's downloader (IAppInject.getFile). The bytes go to
 * outPath + ".gntmp" first and are renamed on success, so outPath never holds half a file.
 * progress gets (downloaded, total); exactly one of success / failed runs.
 */
class DownloadFileRunnable(
    private val url: String,
    private val outPath: String,
    private val success: () -> Unit,
    private val failed: (Exception) -> Unit,
    private val progress: (Float, Float) -> Unit = { _, _ -> }
) : Callable<Boolean> {

    override fun call(): Boolean {
        val out = File(outPath)
        val tmp = File(outPath + FkConstants.TMP_FILE_EXT)
        try {
            out.parentFile?.let { if (!it.exists()) it.mkdirs() }
            if (tmp.exists()) tmp.delete()
            val ok = Injection.getAppInject().getFile(url, tmp, progress)
            if (!ok || !tmp.exists()) {
                throw IOException("download failed: $url")
            }
            if (out.exists()) out.delete()
            if (!tmp.renameTo(out)) {
                tmp.copyTo(out, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            tmp.delete()
            failed(e)
            return false
        }
        success()
        return true
    }
}
