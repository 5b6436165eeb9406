package com.weldelin.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun idle(millis: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun events() = ShadowLog.getLogsForTag("FA").map { it.msg.substringAfter("Logging event: ") }

    private fun logged(event: String) = events().any { it.startsWith("$event,") }

    private fun subscriptions() = ShadowLog.getLogsForTag("FirebaseMessaging").count { it.msg.endsWith(": all_users") }

    private fun root(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RelativeLayout

    private fun refreshLayout(activity: MainActivity) = root(activity).getChildAt(0) as SwipeRefreshLayout

    private fun webView(activity: MainActivity) = refreshLayout(activity).let { it.getChildAt(it.childCount - 1) as WebView }

    private fun notification(url: String) =
        Intent(Intent.ACTION_MAIN).putExtra("target_url", url).putExtra("notification_clicked", true)

    @Test
    fun launchShowsThePortal() {
        val activity = launch().get()
        val webView = webView(activity)
        val progressBar = root(activity).getChildAt(1) as ProgressBar

        assertEquals("https://portal.example/app", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" Weldelin App/1.0"))
        assertEquals(Color.parseColor("#070808"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#070808"), activity.window.navigationBarColor)
        assertEquals(View.GONE, progressBar.visibility)
        assertTrue(events().contains("app_opened, params: Bundle[{app_version=1.0}]"))
    }

    @Test
    fun launchRegistersForPush() {
        val activity = launch().get()
        idle()

        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "Subscribed to all_users topic" })
        assertTrue(logged("fcm_token_received"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, subscriptions())
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, subscriptions())
    }

    @Test
    fun resumeOpensAPendingNotificationUrlOnce() {
        val controller = launch(notification("https://portal.example/deals"))
        idle()
        val webView = webView(controller.get())

        assertEquals("https://portal.example/deals", shadowOf(webView).lastLoadedUrl)
        assertTrue(ShadowToast.showedToast("Membuka: portal.example"))
        assertTrue(logged("notification_redirect_resume"))

        webView.loadUrl("https://portal.example/profile")
        controller.pause().resume()
        idle()
        assertEquals("https://portal.example/profile", shadowOf(webView).lastLoadedUrl)
    }
}
