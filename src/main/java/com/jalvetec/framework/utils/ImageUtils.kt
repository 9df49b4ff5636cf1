/*
 * Loads, reshapes, renders and saves Android bitmaps: file decoding with EXIF-based rotation,
 * stretch-to-size or center-crop, View snapshots, rounded or circular masking, ratio or size
 * scaling, JPEG quality reduction, PNG saving with even dimensions, and ARGB-to-YUV 4:2:0 packing.
 * Everything lives in one companion object whose only shared state is the 256x256 fallback size.
 * Many helpers build a new bitmap and then recycle the one passed in, so after calling
 * createRoundImage, createCircleImage, compress, or any scale or compress helper with recycle set
 * to true, the caller must use only the returned bitmap. saveToFile does its encoding on an RxJava
 * io thread, while saveToFileSync blocks the caller.
 */
package com.jalvetec.framework.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.ExifInterface
import android.os.Build
import android.text.TextUtils
import android.view.View
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Single
import io.reactivex.observers.ResourceSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.ceil

class ImageUtils {
    companion object {
        internal val TAG = ImageUtils::class.java.simpleName

        /**
         * Fallback size for the decode helpers when a target side is zero, and for the create
         * helpers when a side is zero or negative; nothing shown assigns these vars.
         */
        private var DEFAULT_WIDTH: Int = 256
        private var DEFAULT_HEIGHT: Int = 256


        /**
         * 获取图片翻转的角度
         */
        fun getFileSpinAngle(path: String): Int {
            // Only the three pure-rotation EXIF orientations map to an angle; normal, mirrored or
            // missing orientation tags leave it at 0.
            var rotateAngle = 0

            val exif: ExifInterface?
            try {
                exif = ExifInterface(path)

                val flag = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                when (flag) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotateAngle = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotateAngle = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotateAngle = 270
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure to read EXIF, such as an unreadable path, counts as no rotation
                // rather than an error.
                return 0;
            }


            return rotateAngle
        }


        /**
         * 获取指定View的缩略图
         *
         * @param view 指定View
         * @param picW 图片宽度
         * @param picH 图片高度
         * @return
         */
        fun getViewScreenshot(view: View?, picW: Int, picH: Int): Bitmap? {
            if (view == null) {
                return null
            }
            try {
                // This early return comes before createTransparentBitmap, so its 256x256 fallback
                // never applies to a view that has not been laid out yet.
                if (view.width <= 0 || view.height <= 0 || picW <= 0 || picH <= 0) return null
                var bitmap = createTransparentBitmap(view.width, view.height)
                val canvas = Canvas(bitmap)
                // Transparent parts of the view come out white in the snapshot instead of
                // see-through.
                canvas.drawColor(Color.WHITE) // 设置view背景
                view.layout(view.left, view.top, view.right, view.bottom)
                view.draw(canvas)
                // A second scaled bitmap is made only when the size differs; for example, a
                // 1080x600 view with 540x300 requested yields a half-size copy, and the full-size
                // one is recycled.
                if (bitmap != null
                    && (bitmap.width != picW || bitmap.height != picH)
                ) {
                    val temBitmap = Bitmap.createScaledBitmap(bitmap, picW, picH, true)
                    recycle(bitmap)
                    bitmap = temBitmap
                }
                return bitmap
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * 获取圆角图片
         * @param source
         * @param r
         * @return
         */
        fun createRoundImage(source: Bitmap, r: Float): Bitmap {
            // The opaque rounded rectangle is drawn first, then SRC_IN keeps source pixels only
            // where it covered, so the corners outside radius r (in pixels) stay transparent. The
            // source is recycled.
            val paint = Paint()
            paint.isAntiAlias = true
            val target = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(target)
            canvas.drawRoundRect(0f, 0f, source.width.toFloat(), source.height.toFloat(), r, r, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(source, 0f, 0f, paint)
            recycle(source)
            return target
        }


        /**
         * 获取圆形图片
         * @param srcBitmap
         * @return
         */
        fun createCircleImage(srcBitmap: Bitmap, min: Int): Bitmap {
            // The source is drawn unscaled at the origin, so only its top-left min x min area
            // shows inside the circle; any part of the circle the source does not reach stays
            // transparent. The source is recycled.
            val paint = Paint()
            paint.isAntiAlias = true
            val target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(target)
            canvas.drawCircle(min / 2f, min / 2f, min / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(srcBitmap, 0f, 0f, paint)
            recycle(srcBitmap)
            return target
        }


        /**
         * 获取指定View的缩略图
         *
         * @param view 指定View
         * @return
         */
        fun getViewScreenshot(view: View?): Bitmap? {
            // The view's own size is passed on, so the scaling step in the three-argument version
            // never runs here.
            return if (view == null) {
                null
            } else getViewScreenshot(view, view.width, view.height)
        }

        /**
         * Checks null and the recycled state first, so calling it again on the same bitmap is
         * harmless.
         */
        fun recycle(bitmap: Bitmap?) {
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        /**
         * 获取指定大小的Bitmap位图，背景为白色
         *
         * @param width  指定宽度
         * @param height 指定高度
         * @return
         */
        fun getEmptyBitmap(width: Int, height: Int): Bitmap? {
            // Non-positive sizes fall back to 256x256 through createTransparentBitmap, so in
            // practice the result is never null despite the nullable type.
            val bitmap = createTransparentBitmap(width, height)
            bitmap.eraseColor(Color.WHITE)
            return bitmap
        }


        /**
         * 根据指定宽度和高度创建一个透明的空Bitmap位图
         *
         * @param width  指定宽度
         * @param height 指定高度
         * @return
         */
        fun getTranBitmap(width: Int, height: Int): Bitmap? {
            val bitmap = createTransparentBitmap(width, height)
            bitmap.eraseColor(Color.TRANSPARENT)
            return bitmap
        }


        /**
         * 通过路径获取Bitmap
         * @param imgPath 图片路径
         * @param dstWidth 最终将要显示的图片的宽度；
         * @param dstHeight 最终将要显示的图片的高度；
         * @return
         */
        fun getImageFromPath(imgPath: String, dstWidth: Int, dstHeight: Int): Bitmap? {
            // Only a zero side triggers the fallback, and then both sides become 256. A negative
            // side passes through and produces the null result further down.
            var dstWidth = dstWidth
            var dstHeight = dstHeight
            if (dstWidth == 0 || dstHeight == 0) {
                dstWidth = DEFAULT_WIDTH
                dstHeight = DEFAULT_HEIGHT
            }
            if (FormatValidationTools.isEmpty(imgPath)) {
                return null
            }
            if (!File(imgPath).exists()) {
                return null
            }

            try {
                var bitmap: Bitmap? = null
                val opts = BitmapFactory.Options()
                // The full-resolution image is decoded with no subsampling, so a very large file
                // can hit the OutOfMemoryError that is caught below.
                bitmap = BitmapFactory.decodeFile(imgPath, opts)
                if (bitmap != null && (bitmap.height != dstHeight || bitmap.width != dstWidth)) {
                    // Multiplying each source-to-target ratio by the target size gives back the
                    // source size, so the crop covers the whole image and the matrix stretches it
                    // to exactly dstWidth x dstHeight without keeping the aspect ratio. For
                    // example, 1000x500 to 200x200 gives scale factors 0.2 and 0.4, x = y = 0, and
                    // a 200x200 result.
                    val srcWidth = bitmap.width * 1.0f
                    val widthScale = srcWidth / dstWidth
                    val tempWidth = dstWidth.toFloat()

                    val srcHeight = bitmap.height * 1.0f
                    val heightScale = srcHeight / dstHeight
                    val tempHeight = dstHeight.toFloat()

                    val scaleWidth = (widthScale * tempWidth).toInt()
                    val scaleHeight = (heightScale * tempHeight).toInt()
                    val matrix = Matrix()
                    matrix.postScale(
                        tempWidth * 1.0f / scaleWidth,
                        tempHeight * 1.0f / scaleHeight
                    )
                    // Offsets are half the gap between the bitmap and the crop size, which is
                    // zero, or at most a pixel after float truncation, since the crop size equals
                    // the source size.
                    val x = (bitmap.width - scaleWidth) / 2
                    val y = (bitmap.height - scaleHeight) / 2

                    if (scaleWidth <= 0 || scaleHeight <= 0) {
                        return null
                    }
                    val temBitmap =
                        Bitmap.createBitmap(bitmap, x, y, scaleWidth, scaleHeight, matrix, true)
                    recycle(bitmap)

                    bitmap = temBitmap
                }
                return bitmap
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * 通过路径获取Bitmap
         * @param imgPath 图片路径
         * @param dstWidth 最终将要显示的图片的宽度；
         * @param dstHeight 最终将要显示的图片的高度；
         * @return
         */
        fun getImageFromPathForMask(imgPath: String, dstWidth: Int, dstHeight: Int): Bitmap? {
            var dstWidth = dstWidth
            var dstHeight = dstHeight
            if (dstWidth == 0 || dstHeight == 0) {
                dstWidth = DEFAULT_WIDTH
                dstHeight = DEFAULT_HEIGHT
            }

            if (FormatValidationTools.isEmpty(imgPath)) {
                return null
            }
            if (!File(imgPath).exists()) {
                return null
            }

            try {
                val opts = BitmapFactory.Options()
                //inJustDecodeBounds为true表示只解析图片的基本信息而不解析图片
                opts.inJustDecodeBounds = true
                // This decode only fills outWidth and outHeight, so the scale can be picked before
                // any pixels are allocated.
                BitmapFactory.decodeFile(imgPath, opts)
                val outWidth = opts.outWidth
                val outHeight = opts.outHeight
                opts.inJustDecodeBounds = false
                var temScale = 0f
                // Every branch ends up with the larger of the two target-to-source ratios, so the
                // scaled image covers the target in both directions. For example, 2000x1000 to
                // 500x500 gives max(0.25, 0.5) = 0.5, so the image becomes 1000x500.
                if (outWidth >= dstWidth && outHeight >= dstHeight) {
                    temScale = Math.max(
                        dstWidth.toFloat() / outWidth,
                        dstHeight.toFloat() / outHeight
                    )
                } else {
                    if (outWidth >= dstWidth) {
                        temScale = dstHeight.toFloat() / outHeight
                    } else if (outHeight < dstHeight) {
                        temScale = Math.max(
                            dstWidth.toFloat() / outWidth,
                            dstHeight.toFloat() / outHeight
                        )
                    } else
                        temScale = dstWidth.toFloat() / outWidth
                }
                // The second decode is full resolution; the reduction happens afterwards through
                // createScaledBitmap.
                val tempbitmap = BitmapFactory.decodeFile(imgPath, opts) ?: return null
                var bitmap = Bitmap.createScaledBitmap(
                    tempbitmap,
                    ceil((outWidth * temScale).toDouble()).toFloat().toInt(),
                    ceil((outHeight * temScale).toDouble()).toFloat().toInt(),
                    true
                )

                // Centers the crop window; continuing the example, x = (1000 - 500) / 2 = 250 and
                // y = 0. Negative offsets are clamped to 0.
                var x = (bitmap.width - dstWidth) / 2f
                var y = (bitmap.height - dstHeight) / 2f
                x = if (x < 0) 0f else x
                y = if (y < 0) 0f else y

                // Each crop side is cut to what remains from the offset, so the rectangle always
                // fits inside the scaled bitmap.
                bitmap = Bitmap.createBitmap(
                    bitmap, x.toInt(), y.toInt(),
                    if (dstWidth + x >= bitmap.width) bitmap.width - x.toInt() else dstWidth,
                    if (dstHeight + y >= bitmap.height) bitmap.height - y.toInt() else dstHeight,
                    null, true
                )
                // On API 26 and up, a bitmap decoded as RGBA_F16 is redrawn into ARGB_8888. Below
                // that, any path ending in png is redrawn into ARGB_8888. Every other result is
                // returned as cropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (bitmap.config == Bitmap.Config.RGBA_F16) {
                        val target =
                            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(target)
                        canvas.drawBitmap(bitmap, 0f, 0f, null)
                        return target
                    }
                } else {
                    if (imgPath.endsWith("png")) {
                        val target =
                            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(target)
                        canvas.drawBitmap(bitmap, 0f, 0f, null)
                        return target
                    }
                }
                return bitmap
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
            return null
        }


        /**
         * 通过路径获取Bitmap
         * @param imgPath
         * @return
         */
        fun getImageFromPath(imgPath: String): Bitmap? {

            if (FormatValidationTools.isEmpty(imgPath)) {
                return null
            }
            if (!File(imgPath).exists()) {
                return null
            }

            // Reads the EXIF angle before decoding so the pixels can be turned upright right after
            // decoding.
            val angle = getFileSpinAngle(imgPath).toFloat()
            val matrix = Matrix()
            val opts = BitmapFactory.Options()

            var bitmap = BitmapFactory.decodeFile(imgPath, opts)
            if (angle != 0f) {
                // Rotating by angle minus 360 is the same as rotating by angle; for example, 90
                // becomes -270, which is still a quarter turn clockwise.
                matrix.postRotate(-(360 - angle))
                val temBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                recycle(bitmap)
                bitmap = temBitmap
            }
            return bitmap
        }


        /**
         * 获取复制Bitmap
         *
         * @param bitmap 原Bitmap
         * @return
         */
        fun copyBitmap(bitmap: Bitmap?): Bitmap? {
            // A bitmap whose config is null is copied as ARGB_8888. The copy is mutable, and null
            // or recycled input gives null.
            return if (bitmap != null && !bitmap.isRecycled) {
                bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
            } else null
        }


        /**
         * 复制给定图片，返回给定缩放大小的图片
         *
         * @param bitmap 原图片
         * @param dw     宽度
         * @param dh     高度
         * @return
         */
        fun copyBitmap(bitmap: Bitmap?, dw: Int, dh: Int): Bitmap? {
            // The result is resampled with filtering to exactly dw x dh, which may distort the
            // aspect ratio.
            return if (bitmap != null && !bitmap.isRecycled) {
                Bitmap.createScaledBitmap(bitmap, dw, dh, true)
            } else null
        }

        /**
         * 异步保存Bitmap为PNG图片，宽高补齐为偶数
         * @param bitmap  图片
         * @param dst  保存目标文件
         */
        fun saveToFile(bitmap: Bitmap?, dst: File?) {
            // Null arguments and a parent folder that cannot be created are only logged; the
            // caller gets no failure signal.
            if (bitmap == null || dst == null) {
                JalvetecLogger.t(TAG)
                JalvetecLogger.e("图片或者路径为空")
                return
            }
            if (!dst.parentFile.exists()) {
                if (!dst.parentFile.mkdirs()) {
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.e("创建父文件夹失败 ${dst.parent}")
                    return
                }
            }
            // The method returns right away, and the scaling, PNG encoding and file write happen
            // later on an io thread.
            Single.just(bitmap)
                .map {
                    // Odd sides are made even by stretching one pixel; for example, 101x50 is
                    // saved as 102x50.
                    var width = bitmap.width
                    var height = bitmap.height
                    if (width % 2 != 0) {
                        width += 1
                    }
                    if (height % 2 != 0) {
                        height += 1
                    }
                    val tempBitmap = copyBitmap(bitmap, width, height)
                    // The stream opened here is closed on this path only if compress throws;
                    // otherwise it is emitted and closed in doAfterSuccess.
                    val fos = FileOutputStream(dst)
                    val isSuccess = try {
                        tempBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    } catch (e: Throwable) {
                        fos.close()
                        throw e
                    }
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.d("保存图片宽 $width ,高 $height -> ${dst.path}是否成功$isSuccess")
                    recycle(tempBitmap)
                    fos
                }
                .subscribeOn(Schedulers.io())
                .doAfterSuccess {
                    // Closes the stream after a successful write, once the encoded bytes have all
                    // been written.
                    it.close()
                }
                .subscribe(
                    object : ResourceSingleObserver<OutputStream>() {
                        // The observer disposes itself after either outcome; errors such as
                        // failing to open the file are dropped without being logged.
                        override fun onSuccess(t: OutputStream) {
                            dispose()
                        }

                        override fun onError(e: Throwable) {
                            dispose()
                        }
                    }
                )
        }

        /**
         * 同步保存图片
         */
        @Throws(FileNotFoundException::class)
        fun saveToFileSync(bitmap: Bitmap?, dst: File?) {
            // Works like saveToFile but on the calling thread; the same null and mkdirs failures
            // are only logged.
            if (bitmap == null || dst == null) {
                JalvetecLogger.t(TAG)
                JalvetecLogger.e("图片或者路径为空")
                return
            }
            if (!dst.parentFile.exists()) {
                if (!dst.parentFile.mkdirs()) {
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.e("创建父文件夹失败 ${dst.parent}")
                    return
                }
            }
            var width = bitmap.width
            var height = bitmap.height
            if (width % 2 != 0) {
                width += 1
            }
            if (height % 2 != 0) {
                height += 1
            }
            val tempBitmap = copyBitmap(bitmap, width, height)
            // use closes the stream even when compress throws, and a FileNotFoundException from
            // opening the file reaches the caller.
            val isSuccess = FileOutputStream(dst).use { tempBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("保存图片宽 $width ,高 $height -> ${dst.path}是否成功$isSuccess")
            recycle(tempBitmap)
        }

        /**
         * 检查当前Bitmap是否可用
         *
         * @param bitmap 图片
         * @return
         */
        fun isValidateBitmap(bitmap: Bitmap?): Boolean {
            // A non-null bitmap that has not been recycled is treated as usable; its size is not
            // checked.
            return bitmap != null && !bitmap.isRecycled
        }

        /**
         * 根据宽度和高度创建一个透明的Bitmap
         *
         * @param width
         * @param height
         * @return
         */
        fun createTransparentBitmap(
            width: Int,
            height: Int,
            config: Bitmap.Config = Bitmap.Config.ARGB_8888
        ): Bitmap {
            var width = width
            var height = height
            // If either side is zero or negative, both sides are replaced, so 0x500 becomes
            // 256x256, not 256x500.
            if (width <= 0 || height <= 0) {
                width = DEFAULT_WIDTH
                height = DEFAULT_HEIGHT
            }
            return createBitmap(width, height, config)
        }


        /**
         * 根据宽度和高度创建一个不透明的Bitmap
         *
         * @param width
         * @param height
         * @return
         */
        fun createOpaqueBitmap(width: Int, height: Int): Bitmap {
            var width = width
            var height = height
            if (width <= 0 || height <= 0) {
                width = DEFAULT_WIDTH
                height = DEFAULT_HEIGHT
            }
            // RGB_565 has no alpha channel and uses two bytes per pixel, which is why this bitmap
            // is opaque.
            return createBitmap(width, height, Bitmap.Config.RGB_565)
        }

        /**
         * 根据宽度和高度，和图片配置构建Bitmap
         */
        private fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
            return Bitmap.createBitmap(width, height, config)
        }


        /**
         * Compress bitmap by quality.
         *
         * @param src          The source of bitmap.
         * @param maxByteSize  The maximum size of bitmap after compressed.
         * @param recycle      True to recycle the source of bitmap, false otherwise.
         * @return the compressed bitmap
         */
        private fun compressByQuality(
            src: Bitmap,
            maxByteSize: Long,
            recycle: Boolean
        ): Bitmap {
            // maxByteSize is in kilobytes because it is compared with the byte count divided by
            // 1024. A non-positive limit returns src unchanged and leaves it unrecycled.
            if (maxByteSize <= 0) {
                return src
            }
            val baos = ByteArrayOutputStream()
            src.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            var quality = 100
            // Quality drops by 5 each pass, from 100 down to 0 at most, so an image that never
            // fits is encoded 21 times and ends at quality 0.
            while (baos.toByteArray().size > maxByteSize * 1024 && quality > 0) {//循环判断压缩后图片是否大于maxByteSize kb,大于则降低质量继续压缩
                baos.reset()//重置baos即清空baos
                quality -= 5
                src.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            }
            val bytes = baos.toByteArray()
            if (recycle && !src.isRecycled) {
                src.recycle()
            }
            // The result is decoded from JPEG bytes, so it has the same dimensions as src and its
            // in-memory size does not shrink. Only the compression artifacts carry over, and alpha
            // is lost.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        /**
         * Return the compressed bitmap using scale.
         *
         * @param src         The source of bitmap.
         * @param scaleWidth  The ratio of scaling width.
         * @param scaleHeight The ratio of scaling height.
         * @return the compressed bitmap
         */
        fun compressByScale(
            src: Bitmap,
            scaleWidth: Float, scaleHeight: Float
        ): Bitmap {
            // Never recycles src.
            return compressByScale(src, scaleWidth, scaleHeight, false)
        }

        /**
         * Return the compressed bitmap using scale.
         *
         * @param src         The source of bitmap.
         * @param scaleWidth  The ratio of scaling width.
         * @param scaleHeight The ratio of scaling height.
         * @param recycle     True to recycle the source of bitmap, false otherwise.
         * @return the compressed bitmap
         */
        fun compressByScale(
            src: Bitmap,
            scaleWidth: Float, scaleHeight: Float, recycle: Boolean
        ): Bitmap {
            return scale(src, scaleWidth, scaleHeight, recycle)
        }

        /**
         * Return the scaled bitmap.
         *
         * @param src         The source of bitmap.
         * @param scaleWidth  The ratio of scaling width.
         * @param scaleHeight The ratio of scaling height.
         * @param recycle     True to recycle the source of bitmap, false otherwise.
         * @return the scaled bitmap
         */
        fun scale(
            src: Bitmap,
            scaleWidth: Float, scaleHeight: Float, recycle: Boolean
        ): Bitmap {
            // The output size is the source size times each factor; for example, 1000x800 with 0.5
            // and 0.5 gives 500x400.
            val matrix = Matrix()
            matrix.setScale(scaleWidth, scaleHeight)
            val ret = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            if (recycle && !src.isRecycled) {
                src.recycle()
            }
            return ret
        }

        /**
         * Return the scaled bitmap.
         *
         * @param src       The source of bitmap.
         * @param newWidth  The new width.
         * @param newHeight The new height.
         * @param recycle   True to recycle the source of bitmap, false otherwise.
         * @return the scaled bitmap
         */
        fun scale(
            src: Bitmap,
            newWidth: Int, newHeight: Int,
            recycle: Boolean
        ): Bitmap {
            // Targets exact pixel sizes instead of factors, and filtering smooths the resample.
            val ret = Bitmap.createScaledBitmap(src, newWidth, newHeight, true)
            if (recycle && !src.isRecycled) {
                src.recycle()
            }
            return ret
        }

        /**
         * Return the compressed bitmap using scale.
         *
         * @param src       The source of bitmap.
         * @param newWidth  The new width.
         * @param newHeight The new height.
         * @param recycle   True to recycle the source of bitmap, false otherwise.
         * @return the compressed bitmap
         */
        fun compressByScale(
            src: Bitmap,
            newWidth: Int, newHeight: Int, recycle: Boolean
        ): Bitmap {
            return scale(src, newWidth, newHeight, recycle)
        }

        private fun isEmptyBitmap(src: Bitmap?): Boolean {
            // A bitmap counts as empty when it is null or either side is zero.
            return src == null || src.width == 0 || src.height == 0
        }


        @JvmOverloads
        fun compress(bitmap: Bitmap, maxSize: Int, width: Int, height: Int, url: String, isCompressQuality: Boolean = true): Bitmap {
            var temp = bitmap
            val surfix = LhStringUtils.getUrlSuffix(url)
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            // 缩放图片的尺寸
            if (bitmapWidth > width || bitmapHeight > height) {
                val xScale = width / bitmapWidth.toFloat()
                val yScale = height / bitmapHeight.toFloat()
                val scale = Math.min(xScale, yScale)
                temp = ImageUtils.scale(bitmap, scale, scale, true)
            }

            // 如果不是PNG格式，尝试压缩图片的画质
            if (!TextUtils.isEmpty(surfix)) {
                val surLower = surfix?.toLowerCase()
                if (surLower != "png") {
                    if (isCompressQuality) {
                        temp = ImageUtils.compressByQuality(temp, maxSize.toLong(), true)
                    }
                }
            }

            return temp
        }

        fun compress(bitmap: Bitmap, width: Int, height: Int): Bitmap {
            var temp = bitmap
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            // Same fit-inside downscale as the longer compress, but with no quality step; a bitmap
            // that already fits is returned as the same instance.
            if (bitmapWidth > width || bitmapHeight > height) {
                val xScale = width / bitmapWidth.toFloat()
                val yScale = height / bitmapHeight.toFloat()
                val scale = Math.min(xScale, yScale)
                temp = ImageUtils.scale(bitmap, scale, scale, true)
            }
            return temp
        }

        fun rotatingImage(angle: Int, bitmap: Bitmap): Bitmap {
            //矩阵
            val matrix = Matrix()
            // The angle is in degrees, clockwise. For angles that are not multiples of 90, the
            // result grows to the rotated bounding box, and the source is not recycled.
            matrix.postRotate(angle.toFloat())
            //旋转图片 动作
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        //获取图片的宽高
        fun getBitmapSize(filepath: String): IntArray {
            // The {1, 1} default is returned for an empty path. Otherwise the values are whatever
            // the bounds-only decode reports, with no check that it succeeded.
            val sizes = intArrayOf(1, 1)
            if (TextUtils.isEmpty(filepath)) return sizes
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filepath, options) //此时返回bm为空
            sizes[0] = options.outWidth //原图的宽
            sizes[1] = options.outHeight
            return sizes
        }

        fun getBitmapScale(imageCacheFile: String, destWidth: Int, desHeight: Int): Float {
            val imageInfo = ImageUtils.getBitmapSize(imageCacheFile)
            val optimizeWidth = imageInfo[0]
            val optimizeHeight = imageInfo[1]
            // The smaller ratio is the uniform scale that fits the image inside the target; for
            // example, 2000x1000 into 500x500 gives 0.25.
            val scaleWidth = destWidth * 1.0f / optimizeWidth
            val scaleHeight = desHeight * 1.0f / optimizeHeight
            return Math.min(scaleWidth, scaleHeight)
        }

        fun convertBitmapToYuv(bitmap: Bitmap?): ByteArray? {
            if (bitmap == null) return null
            val bWidth = bitmap.width
            val bHeight = bitmap.height
            // getPixels fills row-major ARGB ints with a stride of the bitmap width, which is the
            // index layout rgb2YCbCr420 expects.
            val pixels = IntArray(bWidth * bHeight)
            bitmap.getPixels(pixels, 0, bWidth, 0, 0, bWidth, bHeight)
            return rgb2YCbCr420(pixels, bWidth, bHeight)
        }

        fun rgb2YCbCr420(pixels: IntArray, width: Int, height: Int): ByteArray {
            // For a 4x4 image the buffer holds 16 Y bytes plus 2 rows x 4 chroma bytes = 24, which
            // is 1.5 bytes per pixel; odd heights round the chroma rows up and odd widths add one
            // byte.
            val len = width * height
            //yuv格式数组大小，y亮度数组的大小为length,  u,v数组的大小为length的1/4,1/4
            val yuv = ByteArray(len + ((height + 1) shr 1) * width + (width and 1))

            for (i in 0 until height) {
                for (j in 0 until width) {
                    val index = i * width + j
                    // The int is unpacked with r in bits 16-23, g in bits 8-15 and b in bits 0-7;
                    // the alpha byte is masked off first and never used.
                    val rgb = pixels[index] and 0x00FFFFFF

                    val r = rgb shr 16 and 0xFF
                    val g = rgb shr 8 and 0xFF
                    val b = rgb and 0xFF

                    // Kotlin infix shr binds looser than + and *, so each sum plus 128 is shifted
                    // as a whole. These are the integer BT.601 studio-range formulas: white gives
                    // Y 235, U 128, V 128, and black gives Y 16, U 128, V 128.
                    val y = (66 * r + 129 * g + 25 * b + 128 shr 8) + 16
                    val u = (-38 * r + -74 * g + 112 * b + 128 shr 8) + 128
                    val v = (112 * r + -94 * g + -18 * b + 128 shr 8) + 128

                    yuv[index] = (if (y < 16) 16 else if (y > 255) 255 else y).toByte()
                    // u、v交错存放，每2x2像素共用一组
                    val uvIndex = (i shr 1) * width + len + (j and 1.inv())
                    // Every pixel of a 2x2 block writes the same U/V pair, so the last pixel
                    // visited wins instead of an average. U goes at even offsets and V right after
                    // it, which is the NV12 order.
                    yuv[uvIndex] = (if (u < 0) 0 else if (u > 255) 255 else u).toByte()
                    yuv[uvIndex + 1] = (if (v < 0) 0 else if (v > 255) 255 else v).toByte()
                }//end for j
            }//end for i
            return yuv
        }//end rgb2YCbCr420
    }
}
