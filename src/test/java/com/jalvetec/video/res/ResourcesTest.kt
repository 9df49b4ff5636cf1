package com.jalvetec.video.res

import android.app.Application
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.jalvetec.video.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The resources the code names: every layout finds its views' classes and resources, and the
 * span offsets the screens put on their texts fit those texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ResourcesTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /** A layout only fails here for a missing class or resource, not for what a view does at runtime. */
    @Test
    fun everyLayoutFindsItsClassesAndResources() {
        val themed = ContextThemeWrapper(app, R.style.AppTheme)
        val inflater = LayoutInflater.from(themed)
        val missing = mutableListOf<String>()
        for (field in R.layout::class.java.fields) {
            val id = field.getInt(null)
            try {
                inflater.inflate(id, FrameLayout(themed), false)
            } catch (t: Throwable) {
                var c: Throwable? = t
                while (c != null) {
                    if (c is ClassNotFoundException || c is Resources.NotFoundException) {
                        missing += "${field.name}: $c"
                        break
                    }
                    c = c.cause
                }
            }
        }
        assertTrue(missing.joinToString("\n"), missing.isEmpty())
    }

    @Test
    fun numericIdInTheCodeIsTheDeleteIcon() {
        // ShareActivity once listed 2131296744 between ivEditCover and tvModifyTitle in its group.
        assertEquals(2131296744, R.id.ivDelete)
    }

    @Test
    fun privacyLinksCoverTheAgreementNames() {
        val privacy = app.getString(R.string.privacy_tips)
        // PrivacyDialog makes [23, 31) and [32, 39) clickable.
        assertEquals("《用户服务协议》", privacy.substring(23, 31))
        assertEquals("《隐私权政策》", privacy.substring(32, 39))
        // The login forms link [2, 10) and [11, end).
        val login = app.getString(R.string.login_privacy_2)
        assertEquals("《用户服务协议》", login.substring(2, 10))
        assertEquals("《隐私权政策》", login.substring(11))
    }

    @Test
    fun formatStringsTakeTheirArguments() {
        assertEquals("00:01 / 00:10", app.getString(R.string.video_play_time_format).format("00:01", "00:10"))
        // MineCloudMaterialActivity styles the number between the first and the last space.
        val selected = String.format(app.getString(R.string.selected_cloud_material_format), 3)
        assertEquals(" 3", selected.substring(selected.indexOf(" "), selected.lastIndexOf(" ")))
    }
}
