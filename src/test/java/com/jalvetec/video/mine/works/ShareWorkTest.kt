/*
 * Publishes a work and opens its share sheet from the Mine tab with native graphics, so the
 * poster's pixels are real. The intent started by the poster button carries a PosterShareData,
 * whose cover file is decoded and whose QR square is read back with ZXing. The wechat_tv and
 * tiktok_tv buttons are then tapped, and the results are checked through toasts and the device
 * media store.
 */
package com.jalvetec.video.mine.works

import android.graphics.BitmapFactory
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.video.R
import com.jalvetec.video.account.AccountScreens
import com.jalvetec.video.share.PosterShareBoard
import com.jalvetec.video.share.PosterShareData
import com.jalvetec.video.share.ShareBean
import com.jalvetec.video.start.StartScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * From a cloud work's share sheet, the poster carries a QR code of the work's share URL,
 * and the share stand-ins' failures (UMeng to WeChat, TikTok) are shown to the user.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareWorkTest {

    @Test
    fun posterHoldsTheWorksQrAndShareFailuresAreShown() {
        com.jalvetec.video.start.StartScreens.warmUpNativeGraphics()
        loginAsUser()
        publishWork()
        DeviceMediaStore.install()
        val sheet = shareSheetFromMineTab()

        sheet.findViewById<View>(R.id.share_poster_view).performClick()
        var poster: android.content.Intent? = null
        // Polls for the next started intent and keeps it once one appears.
        waitUntil(30000, { "poster board opened" }) { StartScreens.nextStarted()?.also { poster = it } != null }
        assertEquals(PosterShareBoard::class.java.name, poster!!.component!!.className)
        val image = BitmapFactory.decodeFile((poster!!.getSerializableExtra(PosterShareBoard.DATA_KEY) as PosterShareData).cover)
        val x = POSTER_ITEM_POSITION.QR_X.toInt()
        val y = POSTER_ITEM_POSITION.QR_Y.toInt()
        val size = POSTER_ITEM_POSITION.QR_SIZE
        val pixels = IntArray(size * size)
        // Copies the size-by-size square at QR_X, QR_Y into pixels row by row, with a stride of
        // size.
        image.getPixels(pixels, 0, size, x, y, size, size)
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels)))).text
        // The QR must encode the share base URL with the sheet's ShareBean id and type=1.
        assertEquals("${UrlHelper.shareBaseUrl}/mobile/ishare?id=${(sheet.intent.getSerializableExtra("share_bean") as ShareBean).id}&type=1", qr)

        sheet.findViewById<View>(R.id.wechat_tv).performClick()
        // Only the failure prefix of the toast is checked.
        assertTrue(AccountScreens.awaitToast().orEmpty().startsWith("分享失败"))

        // TikTok: the dialog downloads the work, saves it, then hands it to the SDK, which cannot deliver it.
        sheet.findViewById<View>(R.id.tiktok_tv).performClick()
        // Cleared so that the timeout message shows only toasts from the TikTok flow.
        ShadowToast.reset()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        waitUntil(30000, { "tiktok share: ${ShadowToast.getTextOfLatestToast()}" }) { sheet.isFinishing }
        // Before it fails, the flow leaves one gallery entry holding the work's exact bytes.
        assertTrue(DeviceMediaStore.file(DeviceMediaStore.rows.single()).readBytes().contentEquals(WORK_VIDEO))
    }
}
