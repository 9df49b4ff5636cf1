/*
 * Queries the device MediaStore for images or videos and maps each row to a MediaMaterial built
 * from its id and file path. Each query runs inside Single.create with schedule(), and rows come
 * back sorted by date_modified, newest first. Images are filtered by MIME type, and videos by a
 * duration range given in seconds and converted to milliseconds. Any exception, including an
 * invalid duration range, reaches the subscriber through onError.
 */
package com.jalvetec.business.material

import android.content.Context
import android.provider.MediaStore
import androidx.core.content.ContentResolverCompat
import com.jalvetec.business.ibusiness.BaseBusiness
import com.jalvetec.business.ibusiness.ILocalMediaBusiness
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single
import java.util.Locale

class LocalMediaBusiness : BaseBusiness(), ILocalMediaBusiness {
    /**
     * isGif switches to the five-type filter that also admits image/gif.
     */
    override fun loadLocalImg(context: Context, isGif:Boolean): Single<List<MediaMaterial>> {
        return Single.create<List<MediaMaterial>> { e ->
            val imageList = mutableListOf<MediaMaterial>()
            val contentResolver = context.contentResolver
            try {
                // The number of "?" placeholders in the selection must equal the number of
                // arguments: CONDITION pairs with the four SELECT values, and CONDITION_GIF with
                // the five SELECT_GIF values.
                val cursor = ContentResolverCompat.query(contentResolver,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    if(isGif) CONDITION_GIF else CONDITION,
                    if (isGif)  SELECT_GIF else SELECT,
                    "date_modified DESC",null)
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Columns are found by name through fixed projection positions: 0 is _ID
                        // and 1 is DATA, the file path. The path is passed as both MediaMaterial
                        // path arguments.
                        val id = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]))
                        val url = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]))
                        val image = MediaMaterial(id.toString(),url, url)
                        imageList.add(image)
                    }
                    cursor.close()
                }
                // If the cursor is null or has no rows, the Single emits an empty list rather than
                // an error.
                e.onSuccess(imageList)
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }.schedule()
    }

    /**
     * videoMaxS and videoMinS are in seconds. getDurationCondition is called inside the try, so
     * its NumberFormatException goes to onError.
     */
    override fun loadLocalVideo(context: Context, videoMaxS: Long, videoMinS: Long): Single<List<MediaMaterial>> {
        return Single.create<List<MediaMaterial>> { e ->
            val imageList = mutableListOf<MediaMaterial>()
            val contentResolver = context.contentResolver
            try {
                val cursor = ContentResolverCompat.query(contentResolver,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION,
                    getDurationCondition(videoMaxS,videoMinS),
                    null,
                    "date_modified DESC", null)
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        //名字、路径、时长、
                        val id = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]))
                        // IMAGE_PROJECTION names work against the video cursor because
                        // Images.Media and Video.Media take _ID, DATA and DISPLAY_NAME from the
                        // same MediaColumns names.
                        val url = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]))
                        val name = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]))
                        // Position 7 of VIDEO_PROJECTION is DURATION in milliseconds. Integer
                        // division truncates it, so 12345 ms becomes 12.0 seconds.
                        val duration = cursor.getInt(cursor.getColumnIndexOrThrow(VIDEO_PROJECTION[7]))
                        val image = MediaMaterial(id.toString(), url, url, "", duration = (duration/1000).toFloat())
                        imageList.add(image)
                    }
                    cursor.close()
                }
                e.onSuccess(imageList)
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }.schedule()
    }

    /*
    1. 如果最大值是 0，最大值按 Long.MAX 处理
    2. 如果最大值 < 最小值，或任一值小于 0，抛出异常
    * */
    private fun getDurationCondition(videoMaxS: Long, videoMinS: Long) : String {
        // Either bound below zero is rejected before any query runs.
        if( videoMinS<0 || videoMaxS<0) {
            throw NumberFormatException("视频时长最大值或最小值小于0s")
        }
        // A max of 0 means no upper limit, so the ordering check is skipped for it.
        if(videoMaxS != 0L && videoMaxS < videoMinS) {
            throw NumberFormatException("视频时长最大值小于最小值")
        }
        // min 3 with max 60 gives "3000 <= duration and duration <= 60000". min 3 with max 0 gives
        // an upper bound of Long.MAX_VALUE.
        return String.format(Locale.CHINA,"%d <= duration and duration <= %d",videoMinS * 1000,if(videoMaxS == 0L) Long.MAX_VALUE else videoMaxS * 1000)
    }

    companion object {
        /**
         * Order matters, because the loops read these arrays by index rather than by name.
         */
        private val IMAGE_PROJECTION = arrayOf(MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE)

        private val VIDEO_PROJECTION = arrayOf(MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION)

        /**
         * Four placeholders that match the four MIME types in SELECT.
         */
        private const val CONDITION =
            ("(" + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?)")

        /**
         * Both lists include image/jpg alongside image/jpeg, so either stored MIME value matches.
         */
        private val SELECT = arrayOf("image/jpeg", "image/png", "image/jpg","image/webp")
        private val SELECT_GIF = arrayOf("image/jpeg", "image/jpg","image/png","image/gif","image/webp")
        /**
         * Five placeholders that match the five MIME types in SELECT_GIF.
         */
        private const val CONDITION_GIF =
            ("(" + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?)")
    }
}
