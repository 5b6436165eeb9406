package com.weldelin.app

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun events() = ShadowLog.getLogsForTag("FA").map { it.msg }

    @Test
    fun launchShowsThePortal() {
        val activity = launch().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RelativeLayout
        val refresh = root.getChildAt(0) as SwipeRefreshLayout
        val webView = refresh.getChildAt(refresh.childCount - 1) as WebView
        val progressBar = root.getChildAt(1) as ProgressBar

        assertEquals("https://portal.example/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" Weldelin App/1.0"))
        assertEquals(Color.parseColor("#070808"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#070808"), activity.window.navigationBarColor)
        assertEquals(View.GONE, progressBar.visibility)
        assertTrue(events().any { it.startsWith("Logging event: app_opened") && it.contains("app_version=1.0") })
    }
}
