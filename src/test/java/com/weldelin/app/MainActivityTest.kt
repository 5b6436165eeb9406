/*
 * Drives MainActivity under Robolectric and checks what it shows, loads and logs. Each test
 * launches the activity through an ActivityController, reaches the WebView through the view tree,
 * and then calls the WebView's WebViewClient, WebChromeClient and DownloadListener directly
 * through its shadow. Outcomes are read from shadows (last loaded URL, started intents, toasts,
 * alert dialogs) and from the log, where analytics events appear under tag "FA" and topic
 * subscriptions under "FirebaseMessaging". The main looper is advanced with idle so that posted
 * work and Task listeners run before the assertions.
 */
package com.weldelin.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page a plain launch must load, and the page a launch falls back to when a notification's
     * URL is rejected.
     */
    private val websiteUrl = "https://portal.example/app"

    /**
     * The default intent mirrors a launcher tap; setup() drives create, start, postCreate, resume
     * and visible, so the controller holds a resumed activity.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Runs everything posted to the main looper that falls due within the given time, 2000 ms by
     * default; without it, listener work posted during the test would not have run yet.
     */
    private fun idle(millis: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Events are logged as "Logging event: name, params: bundle", so stripping the prefix leaves
     * "name, params: ..." for exact or prefix matching.
     */
    private fun events() = ShadowLog.getLogsForTag("FA").map { it.msg.substringAfter("Logging event: ") }

    /**
     * Matching on "event," rather than the bare name keeps "app_opened" from also matching a
     * longer name that starts with it.
     */
    private fun logged(event: String) = events().any { it.startsWith("$event,") }

    /**
     * Counts log lines that record a subscription to the all_users topic. The line ends with ":
     * all_users" only for that topic.
     */
    private fun subscriptions() = ShadowLog.getLogsForTag("FirebaseMessaging").count { it.msg.endsWith(": all_users") }

    /**
     * Expects the content frame's first child to be the activity's RelativeLayout; the cast fails
     * the test at once if the layout changes.
     */
    private fun root(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RelativeLayout

    private fun refreshLayout(activity: MainActivity) = root(activity).getChildAt(0) as SwipeRefreshLayout

    /**
     * The refresh layout holds its own spinner view as well as the WebView, so all of its children
     * are listed and callers filter them by type.
     */
    private fun refreshChildren(activity: MainActivity) =
        refreshLayout(activity).let { layout -> (0 until layout.childCount).map(layout::getChildAt) }

    /**
     * single() fails the test if the refresh layout holds zero WebViews or more than one.
     */
    private fun webView(activity: MainActivity) = refreshChildren(activity).filterIsInstance<WebView>().single()

    /**
     * Builds the extras a tapped push hands to the activity: the page to open and a flag that
     * marks the launch as a notification click.
     */
    private fun notification(url: String) =
        Intent(Intent.ACTION_MAIN).putExtra("target_url", url).putExtra("notification_clicked", true)

    /**
     * Returns the most recently shown AlertDialog and fails at once if its title differs, so a
     * test cannot press a button on the wrong dialog.
     */
    private fun dialog(titled: String) = ShadowAlertDialog.getLatestAlertDialog().also {
        assertEquals(titled, shadowOf(it).title)
    }

    /**
     * The idle after the click lets any work the button's listener posts, such as a reload or
     * finish, run before the caller asserts.
     */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * Calls the client directly with a name-resolution failure for websiteUrl, as a WebView would
     * report it; the four-argument overload is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun failLoad(webView: WebView) =
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", websiteUrl)

    /**
     * nextStartedActivity pops the oldest unconsumed started intent, so earlier starts must
     * already be consumed or cleared for this check to see the right one.
     */
    private fun assertViewed(activity: MainActivity, url: String) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(url), started.data)
    }

    /**
     * Minimal params for picking one file of any type, whose createIntent yields a GET_CONTENT
     * intent that can be started for a result.
     */
    private class PickAnyFile : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun launchShowsThePortal() {
        // The launch intent is taken from the package manager so that the manifest's launcher
        // entry is checked too; the !! fails the test if none is declared.
        val launcher = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.weldelin.app")
        val activity = launch(launcher!!).get()
        val webView = webView(activity)
        val progressBar = root(activity).getChildAt(1) as ProgressBar

        assertEquals(websiteUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(webView.settings.userAgentString.endsWith(" Weldelin App/1.0"))
        assertEquals(Color.parseColor("#070808"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#070808"), activity.window.navigationBarColor)
        // The bar must already be hidden once setup returns, before any page progress is reported.
        assertEquals(View.GONE, progressBar.visibility)
        // Matched as the whole text, so the event must carry exactly one param, app_version=1.0.
        assertTrue(events().contains("app_opened, params: Bundle[{app_version=1.0}]"))
    }

    @Test
    fun launchRegistersForPush() {
        val activity = launch().get()
        // Lets the token and subscription Task listeners run, since their results are delivered
        // through the main looper.
        idle()

        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "Subscribed to all_users topic" })
        assertTrue(logged("fcm_token_received"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // Launch has already logged one all_users subscription, so the count stays 1 after a
        // denial and reaches 2 after a grant: only the granted answer subscribes again.
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, subscriptions())
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, subscriptions())
    }

    @Test
    fun resumeOpensAPendingNotificationUrlOnce() {
        // setup() resumes the activity, which is where a pending notification URL is expected to
        // load.
        val controller = launch(notification("https://portal.example/deals"))
        idle()
        val webView = webView(controller.get())

        assertEquals("https://portal.example/deals", shadowOf(webView).lastLoadedUrl)
        assertTrue(ShadowToast.showedToast("Membuka: portal.example"))
        assertTrue(logged("notification_redirect_resume"))

        // The user moves on to another page; the later pause and resume must not reload the
        // notification page, which shows the pending URL is consumed after one use.
        webView.loadUrl("https://portal.example/profile")
        controller.pause().resume()
        idle()
        assertEquals("https://portal.example/profile", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun notificationLaunchOpensItsPage() {
        val link = Uri.parse("https://portal.example/open?url=https%3A%2F%2Fportal.example%2Fnews&title=News")
        val activity = launch(Intent(Intent.ACTION_VIEW, link)).get()
        idle()

        assertEquals("https://portal.example/news", shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(ShadowToast.showedToast("Membuka: portal.example"))
    }

    @Test
    fun notificationLaunchChecksItsUrlAndAge() {
        // This intent is rejected twice over: its scheme is ftp, and its click time is 90 × 60 ×
        // 1000 = 5,400,000 ms in the past. The portal stays on websiteUrl, yet the age toast, the
        // title toast and the event still appear.
        val old = notification("ftp://portal.example/file").putExtra("notification_title", "Promo")
            .putExtra("click_timestamp", System.currentTimeMillis() - 90 * 60 * 1000)
        val activity = launch(old).get()
        idle()
        assertEquals(websiteUrl, shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(ShadowToast.showedToast("Notifikasi lama (90 menit yang lalu)"))
        assertTrue(ShadowToast.showedToast("Notifikasi: Promo"))
        assertTrue(logged("notification_opened"))

        val noHost = launch(notification("https:///deals")).get()
        assertEquals(websiteUrl, shadowOf(webView(noHost)).lastLoadedUrl)
        // The url parameter names a different host, so the launch must stay on websiteUrl.
        val otherSite = Uri.parse("https://portal.example/open?url=https%3A%2F%2Fother.example%2F")
        assertEquals(websiteUrl, shadowOf(webView(launch(Intent(Intent.ACTION_VIEW, otherSite)).get())).lastLoadedUrl)
    }

    @Test
    fun notificationTappedWhileRunningOpensAtOnce() {
        val controller = launch()
        // The controller is already resumed, so the new intent alone must trigger the load, with
        // no idle needed.
        controller.newIntent(notification("https://portal.example/news"))

        assertEquals("https://portal.example/news", shadowOf(webView(controller.get())).lastLoadedUrl)
        assertEquals("Membuka notifikasi: portal.example", ShadowToast.getTextOfLatestToast())
        assertTrue(logged("notification_redirect_running"))
    }

    @Test
    fun pullToRefreshReloads() {
        val activity = launch().get()
        val refresh = refreshLayout(activity)
        // A downward drag of 490 px from near the top, then a release, pulls the spinner far
        // enough to start a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f,
                MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        // The renderer ends the spinner's animation, which hands the refresh on to the listener
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke(refreshChildren(activity).single { it !is WebView })

        // The refresh clears the cache and reloads exactly once; after idling, the spinner must
        // have stopped.
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled())
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
        assertTrue(logged("pull_to_refresh"))
        idle()
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun phoneLinkOpensAnotherApp() {
        val activity = launch().get()
        val webView = webView(activity)

        // Returning true means the WebView does not load the tel: link itself; the activity hands
        // it to another app through ACTION_VIEW instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "tel:+62211234"))
        assertViewed(activity, "tel:+62211234")
        assertTrue(logged("external_link_clicked"))
    }

    @Test
    fun linksAreRoutedByKind() {
        val activity = launch().get()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient
        // Clears starts made during launch so that the assertNull below sees only starts caused by
        // these calls.
        shadowOf(activity).clearNextStartedActivities()

        // All three outside URLs are consumed by returning true, and none of them starts an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.googletagmanager.com/gtm.js"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/weldelin"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ads.example.com/click"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Same-site pages return false, so the WebView loads them itself, and neither clears the
        // cache.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/profile"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/downloads"))
        assertFalse(shadowOf(webView).wasClearCacheCalled())
        // A /slot/ page also stays in the WebView but does clear the cache first.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/slot/42"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        // Returning false means no popup window is created.
        assertFalse(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null))

        // Makes startActivity throw when no activity can handle the intent. The whatsapp link is
        // still consumed, and the failure shows as a toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?phone=62211234"))
        assertEquals("Cannot open link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageProgressShowsAndHidesTheBar() {
        val activity = launch().get()
        val webView = webView(activity)
        val progressBar = root(activity).getChildAt(1) as ProgressBar
        val client = shadowOf(webView).webViewClient
        val chrome = shadowOf(webView).webChromeClient

        // Page start shows the bar. Progress 100 hides it, and any lower value such as 40 shows it
        // again.
        client.onPageStarted(webView, websiteUrl, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)

        // Marks a refresh as running, so the test can check that the finished page stops it as
        // well as hiding the bar and injecting the window.open override.
        refreshLayout(activity).isRefreshing = true
        client.onPageFinished(webView, websiteUrl)
        assertEquals(View.GONE, progressBar.visibility)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.open = function"))
        assertFalse(refreshLayout(activity).isRefreshing)
        assertTrue(logged("page_started") && logged("page_finished"))
    }

    @Test
    fun loadErrorOffersRetry() {
        val activity = launch().get()
        val webView = webView(activity)

        failLoad(webView)
        assertTrue(logged("webview_error"))
        // The positive button of the error dialog retries by reloading the WebView once.
        click(dialog("Connection Error"), AlertDialog.BUTTON_POSITIVE)

        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun dialogsOtherButtons() {
        val activity = launch().get()
        val webView = webView(activity)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val exitDialog = dialog("Exit App")
        // The negative button on the exit dialog only dismisses it; the negative button on the
        // error dialog finishes the activity.
        click(exitDialog, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(exitDialog.isShowing)
        assertFalse(activity.isFinishing)

        failLoad(webView)
        click(dialog("Connection Error"), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileUploadHandsThePickedFileToThePage() {
        val activity = launch().get()
        val webView = webView(activity)
        // Starts as null so the assertArrayEquals proves the callback received the picked Uri.
        var handed: Array<Uri>? = null

        // Returning true claims the request; the chooser is then started for a result with request
        // code 1, and the returned data Uri reaches the page as a one-element array.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { handed = it }, PickAnyFile()))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, chooser.requestCode)
        val picked = Uri.parse("content://media/external/images/7")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))

        assertArrayEquals(arrayOf(picked), handed)
        assertTrue(logged("file_selection_result"))
    }

    @Test
    fun cancelledPickAndMissingAppsAreHandled() {
        val activity = launch().get()
        val webView = webView(activity)
        val chrome = shadowOf(webView).webChromeClient
        // Starts as an empty array rather than null, so assertNull proves that a cancelled pick
        // calls the callback with null.
        var handed: Array<Uri>? = arrayOf()

        chrome.onShowFileChooser(webView, { handed = it }, PickAnyFile())
        val chooser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertNull(handed)

        // With no handler for the chooser or the download intent, the chooser call returns false
        // and each failure shows its own toast.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, { }, PickAnyFile()))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
        shadowOf(webView).downloadListener.onDownloadStart("https://portal.example/files/a.pdf", "", "", "application/pdf", 1)
        assertEquals("Cannot download file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadOpensTheFileUrl() {
        val activity = launch().get()
        val url = "https://portal.example/files/report.pdf"

        // A download is opened as an ACTION_VIEW of its URL.
        shadowOf(webView(activity)).downloadListener.onDownloadStart(url, "", "attachment", "application/pdf", 2048)
        assertViewed(activity, url)
        assertTrue(logged("file_download_started"))
    }

    @Test
    fun locationIsGrantedToThePage() {
        val webView = webView(launch().get())
        val granted = mutableListOf<Any?>()
        // Records origin, allow and retain for each prompt, so the second prompt's values start at
        // index 3.
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> granted.addAll(listOf(origin, allow, retain)) }

        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://portal.example", callback)
        // The portal's origin is allowed without being retained; any other origin is denied.
        assertEquals(listOf("https://portal.example", true, false), granted)
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        assertEquals(listOf("https://other.example", false, false), granted.drop(3))
    }

    @Test
    fun backKeyGoesBackOrAsksToExit() {
        val activity = launch().get()
        val webView = webView(activity)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        // When the WebView can go back, the back key is consumed and goBack runs once; when it
        // cannot, the exit dialog appears, and its positive button finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(logged("back_button_pressed"))

        shadowOf(webView).setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        click(dialog("Exit App"), AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleReachesTheWebView() {
        val controller = launch()
        val webView = webView(controller.get())

        controller.pause()
        // Pausing must reach the WebView's onPause and log an event.
        assertTrue(shadowOf(webView).wasOnPauseCalled() && logged("app_paused"))
        controller.resume()
        // setup() already resumed the activity once, so one more resume gives two app_resumed
        // events.
        assertEquals(2, events().count { it.startsWith("app_resumed,") })
        controller.stop().destroy()
        // Destroying the activity must destroy the WebView and log an event.
        assertTrue(shadowOf(webView).wasDestroyCalled() && logged("app_destroyed"))
    }
}
