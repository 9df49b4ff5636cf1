package com.jalvetec.business.http

import com.jalvetec.laihuabase.http.RetrofitMgr
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipInputStream

/** One test per endpoint group, through the app's Retrofit stack and its JalveTecApi services. */
@RunWith(RobolectricTestRunner::class)
class BackendDataTest {

    private fun <T> api(c: Class<T>): T = RetrofitMgr.commonRetrofit.create(c)

    @Before
    fun setUp() {
        TestBackend.start()
        TestBackend.newAccount()
    }

    @Test
    fun illustrateDraftsAreThoseUploadedAndDeletedOnesAreGone() {
        val api = api(JalveTecApi.IllustrateApi::class.java)
        val list = { api.loadIllustrateDraftList(hashMapOf("platform" to "13,12", "pIndex" to 1, "sOfPage" to 30)).blockingGet() }
        assertEquals(0, list().data!!.size)
        val id = api.loadUploadIllustrateDraft(hashMapOf("title" to "第一稿", "data" to "{\"bodys\":[]}", "time" to 200)).blockingGet().data!!.id!!
        assertEquals("第一稿", list().data!!.single().title)
        api.loadModifyIllustrateDraftTitle(id, "改名").blockingGet()
        assertEquals("{\"bodys\":[]}", api.loadIllustrateDraftDetail(id).blockingGet().data!!.data)
        api.loadCopyIllustrateDraft(id).blockingGet()
        assertEquals(2, list().data!!.size)
        api.loadDeleteIllustrateDraft(id).blockingGet()
        val left = list().data!!
        assertEquals(1, left.size)
        assertFalse(left.any { it.id == id })
        assertEquals(404, api.loadIllustrateDraftDetail(id).blockingGet().code)
    }

    @Test
    fun templatesComeWithAZipServedByTheServer() {
        val api = api(JalveTecApi.IllustrateApi::class.java)
        val templates = api.loadIllustrateTemplateList(hashMapOf("pIndex" to 1, "sOfPage" to 20)).blockingGet().data!!
        assertTrue(templates.isNotEmpty())
        val detail = api.loadIllustrateTemplateDetail(templates[0].id).blockingGet().data!!
        val zip = RetrofitMgr.commonRetrofit.create(JalveTecApi::class.java).requestDownloadFile(detail.data).blockingGet()
        val names = ArrayList<String>()
        ZipInputStream(zip.byteStream()).use { z -> generateSequence { z.nextEntry }.forEach { names.add(it.name) } }
        assertTrue(names.contains("${templates[0].id}/package/template.json"))
        assertTrue(api.loadVirtualBgList(1).blockingGet().data!!.isNotEmpty())
    }

    @Test
    fun worksPublishedCanBeCollectedAndDeleted() {
        val file = api(JalveTecApi.FileApi::class.java)
        val creation = api(JalveTecApi.CreationApi::class.java)
        val params = hashMapOf<String, Any>("url" to "video/a.mp4", "title" to "作品一", "times" to 12, "thumbnailUrl" to "upload/c.png", "type" to 0)
        val id = file.requestPublishVideo(params).blockingGet().data!!["id"] as String
        val list = creation.loadRecentCreationList(hashMapOf("platform" to 1, "pIndex" to 1, "sOfPage" to 10)).blockingGet()
        assertEquals(1, list.data!!.size)
        assertEquals("作品一", list.data!![0].title)
        assertEquals(200, creation.loadCollectCreation(id).blockingGet().code)
        assertEquals(200, creation.loadModifyTitle(id, "新标题").blockingGet().code)
        assertEquals(200, creation.loadDeleteCreation(id).blockingGet().code)
        assertEquals(0, creation.loadRecentCreationList(hashMapOf("pIndex" to 1)).blockingGet().data!!.size)
        assertEquals(404, creation.loadUnCollectCreation(id).blockingGet().code)
    }

    @Test
    fun uploadedMaterialsAreListedAndDeleted() {
        val part = MultipartBody.Part.createFormData("filename", "p.png", RequestBody.create(MediaType.parse("image/png"), ByteArray(16)))
        val up = api(JalveTecApi.CommonApi::class.java).uploadFileWithUser(part, hashMapOf("type" to "pic")).build().blockingFirst().data!!
        val materials = api(JalveTecApi.MediaMaterialApi::class.java)
        val pics = materials.loadCloudPicture(1).blockingGet().data!!
        assertEquals(up.id, pics.single().id)
        assertTrue(pics.single().url.startsWith("http://127.0.0.1:"))
        assertEquals(0, materials.loadCloudVideo(1).blockingGet().data!!.size)
        RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java).deletePic(up.id).build().blockingFirst()
        assertEquals(0, materials.loadCloudPicture(1).blockingGet().data!!.size)
    }

    @Test
    fun ordersStayUnpaidAndCoinPaymentNeedsBalance() {
        val pay = api(JalveTecApi.PayApi::class.java)
        assertEquals("0", pay.requestCoinBalance().blockingGet().data!!.coin)
        val plan = api(JalveTecApi.VipApi::class.java).requestVipList().blockingGet().data!!.first()
        assertEquals(412, pay.requestVipPayOrderInfo("1", plan.id, 3, anonymousId = "a").blockingGet().code)
        val order = pay.requestVipPayOrderInfo("1", plan.id, 1, anonymousId = "a").blockingGet().data as Map<*, *>
        val tradeNo = order["tradeNo"] as String
        assertEquals(412, pay.requestCheckPayResult(tradeNo).blockingGet().code)
        val coin = pay.requestCoinPriceList().blockingGet().data!!.first()
        assertEquals(200, pay.requestRechargeCoinPayOrderInfo(coin.id.toString(), 2, "test").blockingGet().code)
        val history = pay.requestPayHistory(0).blockingGet().data!!
        assertEquals(2, history.size)
        assertTrue(history.all { it.status == 0 })
        assertEquals("0", pay.requestCoinBalance().blockingGet().data!!.coin)
    }

    @Test
    fun commonConfigBannersMessagesAndCaseComments() {
        val common = api(JalveTecApi.CommonApi::class.java)
        assertTrue(common.requestBanner(2).blockingGet().data!!.isNotEmpty())
        val splash = common.requestConfigInfo(5).blockingGet().data as Map<*, *>
        assertTrue((splash["androidUrl"] as String).endsWith(".png"))
        assertTrue((common.requestConfigInfo(14).blockingGet().data as Map<*, *>).containsKey("exchangeUrl"))
        assertTrue(common.requestUpgradeVersion().blockingGet().data!!.versionCode.isNotEmpty())
        assertTrue(api(JalveTecApi.NotifyApi::class.java).requestSystemMsg(1).blockingGet().data!!.isNotEmpty())

        val cases = api(JalveTecApi.FindApi::class.java).requestFindList(hashMapOf("pIndex" to 1)).blockingGet().data!!
        val home = RetrofitMgr.commonRetrofit.create(JalveTecApi.HomeApi::class.java)
        assertTrue(home.findGreat(cases[0].id).blockingFirst().isOk)
        val comments = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommentApi::class.java)
        comments.postComment(cases[0].id, "好").blockingFirst()
        val list = comments.getFinderCommentList(cases[0].id, 1, 20, 20).blockingFirst().data!!
        assertEquals("好", list[0].message)
        assertTrue(comments.deleteComment(cases[0].id, list[0].id).blockingFirst().isSuccessful)
        assertEquals(0, comments.getFinderCommentList(cases[0].id, 1, 20, 20).blockingFirst().data!!.count { it.id == list[0].id })
    }
}
