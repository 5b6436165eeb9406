/*
 * Shows one full-screen WebView of a fixed portal URL inside a pull-to-refresh layout with a thin
 * progress bar, and reports lifecycle, navigation, error and notification events to Firebase
 * Analytics. A launch or notification intent can carry a target URL as the "target_url" extra or
 * as the "url" query parameter of its data. getInitialUrl, checkNotificationClick, onNewIntent and
 * onResume each read that URL from the activity's current intent, load it only if isValidUrl
 * accepts it, and some of them then strip the extras. setupLayout must run before setupWebView and
 * the first loadUrl, because it assigns the lateinit view fields they use. File choosing passes
 * through filePathCallback between onShowFileChooser and onActivityResult.
 */
package com.weldelin.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Page loaded when the intent has no acceptable URL. Its host is also the only host isValidUrl
     * accepts.
     */
    private val websiteUrl = "https://portal.example/app"
    
    /**
     * Pending WebView file-chooser callback, held from onShowFileChooser until onActivityResult
     * delivers a result and resets it to null. At most one request is held at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that lets onActivityResult pick out file-chooser results.
     */
    private val fileChooserResultCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set status bar and navigation bar color
        window.statusBarColor = Color.parseColor("#070808")
        window.navigationBarColor = Color.parseColor("#070808")
        
        // Initialize Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        
        // Log app open event
        val bundle = Bundle().apply {
            putString("app_version", "1.0")
        }
        // Logged each time onCreate runs. The version string is a fixed literal, not read from the
        // installed package.
        firebaseAnalytics.logEvent("app_opened", bundle)
        
        // Debug log
        Log.d("Firebase", "Firebase Analytics initialized successfully")
        
        // Initialize FCM and request permission
        initializeFCM()
        // initializeFCM completes asynchronously. On API 33+ the permission dialog answers later
        // in onRequestPermissionsResult, so neither step holds up the UI setup below.
        requestNotificationPermission()
        
        // Setup UI components
        setupLayout()
        // Order matters: setupWebView reads webView, which only setupLayout assigns. Swapping the
        // two calls throws UninitializedPropertyAccessException.
        setupWebView()
        
        // Check if opened from notification - GET URL FROM INTENT
        val initialUrl = getInitialUrl()
        // On a launch with a valid target_url the page may be loaded again afterwards. onResume
        // runs right after onCreate and posts its own load at 300 ms, then strips target_url,
        // notification_clicked, force_redirect and the data Uri. When this delayed check runs at
        // about 1 s, it then finds no trigger left.
        webView.loadUrl(initialUrl)
        
        // Handle notification click after WebView is ready
        webView.post {
            // Small delay to ensure WebView is fully initialized
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // webView.post waits for the view's queued work after attachment. The extra 1000
                // ms gives the first page load time to start before checkNotificationClick may
                // navigate elsewhere.
                checkNotificationClick()
            }, 1000)
        }
    }

    private fun setupLayout() {
        // Root of the view tree: a RelativeLayout holding the SwipeRefreshLayout, which holds the
        // WebView, plus the progress bar. The bar is added last so it draws over the page.
        val relativeLayout = RelativeLayout(this).apply {
            setBackgroundColor(Color.parseColor("#1a4a72"))
        }

        // Create SwipeRefreshLayout
        swipeRefreshLayout = SwipeRefreshLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // Customize refresh indicator colors to match your app theme
            setColorSchemeColors(
                Color.parseColor("#FFD700"), // Gold color
                Color.parseColor("#1a4a72"),
                Color.parseColor("#144160")
            )
        }

        webView = WebView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }

        // Add WebView to SwipeRefreshLayout
        swipeRefreshLayout.addView(webView)
        relativeLayout.addView(swipeRefreshLayout)

        // The horizontal style is what lets progress values 0–100 from onProgressChanged show as a
        // filling bar.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The height 4 is in pixels, since LayoutParams sizes are raw pixels, so the bar's
            // physical thickness varies with screen density.
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                4
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            // Hidden until onPageStarted or onProgressChanged makes it visible.
            visibility = View.GONE
        }

        relativeLayout.addView(progressBar)
        
        // Set up pull-to-refresh listener
        swipeRefreshLayout.setOnRefreshListener {
            // Passing true also drops the disk cache, so the reload fetches resources from the
            // network, not just from memory.
            webView.clearCache(true)
            webView.reload()
            firebaseAnalytics.logEvent("pull_to_refresh", Bundle())
            
            // Auto-stop refreshing after page loads
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // This timer hides the spinner after 1 s even if the page is still loading.
                // onPageFinished and onReceivedError also hide it, and whichever fires first wins.
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }
        
        // Attached only after the whole tree is built and the fields are assigned.
        setContentView(relativeLayout)
    }

    // Get initial URL with notification extras
    private fun getInitialUrl(): String {
        val targetUrl = intent.getStringExtra("target_url")
        val urlFromData = intent.data?.getQueryParameter("url")
        // The extra wins over the data query whenever it is non-null. The fallback applies only to
        // null, not to empty or rejected values.
        val finalUrl = targetUrl ?: urlFromData
        
        // Example: target_url "" with a valid data url gives finalUrl "", which isNullOrEmpty
        // rejects, so websiteUrl loads and the data url is never tried.
        return if (!finalUrl.isNullOrEmpty() && isValidUrl(finalUrl)) {
            Log.d("FCM", "Loading initial URL from notification: $finalUrl")
            finalUrl
        } else {
            websiteUrl
        }
    }

    private fun isValidUrl(url: String?): Boolean {
        return try {
            val uri = Uri.parse(url)
            uri.scheme?.lowercase() in listOf("http", "https") && uri.host.equals(Uri.parse(websiteUrl).host, true)
        } catch (e: Exception) {
            false
        }
    }

    // Check notification click from intent extras or intent data
    private fun checkNotificationClick() {
        // Reads from the activity's current intent, which onNewIntent replaces via setIntent.
        val notificationClicked = intent.getBooleanExtra("notification_clicked", false)
        val targetUrl = intent.getStringExtra("target_url")
        val notificationTitle = intent.getStringExtra("notification_title")
        val notificationBody = intent.getStringExtra("notification_body")
        val clickTimestamp = intent.getLongExtra("click_timestamp", 0)
        val notificationId = intent.getStringExtra("notification_id")
        val forceRedirect = intent.getBooleanExtra("force_redirect", false)
        val actionClick = intent.getBooleanExtra("action_click", false)
        
        val intentData = intent.data
        val urlFromData = intentData?.getQueryParameter("url")
        val titleFromData = intentData?.getQueryParameter("title")
        
        // Gunakan data dari intent atau extras
        val finalUrl = targetUrl ?: urlFromData
        // As in getInitialUrl, the extra takes precedence and the data query is used only when the
        // extra is null.
        val finalTitle = notificationTitle ?: titleFromData
        
        Log.d("FCM", "=== CHECKING NOTIFICATION CLICK ===")
        Log.d("FCM", "notification_clicked: $notificationClicked")
        Log.d("FCM", "target_url: $finalUrl")
        Log.d("FCM", "title: $finalTitle")
        Log.d("FCM", "force_redirect: $forceRedirect")
        Log.d("FCM", "action_click: $actionClick")
        Log.d("FCM", "intent_data: $intentData")
        
        // Any data Uri counts as a trigger, even one without a url parameter, as do
        // notification_clicked and force_redirect. Once the block below removes these three, later
        // calls do nothing.
        if (notificationClicked || intentData != null || forceRedirect) {
            Log.d("FCM", "=== NOTIFICATION CLICK DETECTED ===")
            
            // Calculate notification age
            val notificationAge = if (clickTimestamp > 0) {
                (System.currentTimeMillis() - clickTimestamp) / 1000 / 60 // in minutes
            } else {
                // The age uses integer division down to whole minutes. A click 90 minutes ago
                // gives 5,400,000 ms / 1000 / 60 = 90. A missing timestamp gives 0, and a
                // timestamp in the future gives a negative age that never triggers the toast.
                0L
            }
            
            Log.d("FCM", "Notification age: $notificationAge minutes")
            
            // Log notification click event to Firebase
            val bundle = Bundle().apply {
                // Tells a notification action button apart from a tap on the notification body.
                putString("source", if (actionClick) "notification_action_button" else "notification_click")
                putString("notification_title", finalTitle ?: "unknown")
                putString("notification_body", notificationBody ?: "unknown")
                putString("target_url", finalUrl ?: "none")
                putLong("click_timestamp", clickTimestamp)
                putLong("app_open_timestamp", System.currentTimeMillis())
                putLong("notification_age_minutes", notificationAge)
                putString("notification_id", notificationId ?: "unknown")
                // Records which intent field triggered the handling: data Uri or extras.
                putString("click_source", if (intentData != null) "intent_data" else "intent_extras")
            }
            firebaseAnalytics.logEvent("notification_opened", bundle)
            // Both events are logged with the same bundle.
            firebaseAnalytics.logEvent("notification_click_confirmed", bundle)
            
            // Show user feedback based on notification age
            if (notificationAge > 60) { // If notification is more than 1 hour old
                // The threshold is strictly greater than 60, so an age of exactly 60 shows
                // nothing.
                Toast.makeText(this, "Notifikasi lama (${notificationAge} menit yang lalu)", Toast.LENGTH_LONG).show()
            }
            
            // The same acceptance rule as the initial load. An invalid or foreign URL falls
            // through to the title toast instead of navigating.
            if (!finalUrl.isNullOrEmpty() && isValidUrl(finalUrl)) {
                // webView is lateinit, so this check guards against a call that arrives before
                // setupLayout has run.
                if (::webView.isInitialized) {
                    // Delay untuk memastikan WebView benar-benar ready
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        // The URL and title are captured now, so clearing the intent below does
                        // not affect this delayed redirect.
                        redirectToUrl(finalUrl, finalTitle, notificationAge)
                    }, 200)
                } else {
                    Log.e("FCM", "WebView not initialized")
                    Toast.makeText(this, "Error: WebView not ready", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Notifikasi: ${finalTitle ?: "Weldelin App"}", Toast.LENGTH_SHORT).show()
            }
            
            // Clear all notification-related extras
            intent.removeExtra("notification_clicked")
            // target_url, title, body, timestamp and id stay on the intent. onResume keys only on
            // target_url, so it can still act on that extra later.
            intent.removeExtra("force_redirect")
            intent.removeExtra("action_click")
            intent.data = null
            
            Log.d("FCM", "=== NOTIFICATION CLICK PROCESSED ===")
        }
    }

    // Function terpisah untuk redirect
    private fun redirectToUrl(targetUrl: String, notificationTitle: String?, notificationAge: Long) {
        // Any exception from loading or from building the toast is caught and reported with an
        // error toast instead of crashing the activity.
        try {
            Log.d("FCM", "Redirecting to URL: $targetUrl")
            webView.loadUrl(targetUrl)
            
            // Log analytics
            val bundle = Bundle().apply {
                // The label threshold is 30 minutes, unlike the toast's 60. An age of 45 is logged
                // as "old_notification" but shows no age toast.
                putString("redirect_source", if (notificationAge > 30) "old_notification" else "fresh_notification")
                putString("target_url", targetUrl)
                putString("redirect_trigger", notificationTitle ?: "unknown")
                putLong("notification_age_minutes", notificationAge)
            }
            firebaseAnalytics.logEvent("url_redirect", bundle)
            
            // Show redirect message
            val displayUrl = getDisplayUrl(targetUrl)
            Toast.makeText(this, "Membuka: $displayUrl", Toast.LENGTH_SHORT).show()
            
            Log.d("FCM", "Successfully redirected to: $targetUrl")
        } catch (e: Exception) {
            Log.e("FCM", "Error redirecting to URL: $targetUrl", e)
            Toast.makeText(this, "Error membuka link", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getDisplayUrl(url: String): String {
        return try {
            val uri = Uri.parse(url)
            uri.host ?: url
        } catch (e: Exception) {
            url
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without this, checkNotificationClick and onResume would keep reading the original launch
        // intent instead of the one that just arrived.
        setIntent(intent) // WAJIB: Update current intent
        
        Log.d("FCM", "onNewIntent called - handling notification click")
        
        // Handle notification click when app is already running
        intent?.let { newIntent ->
            val notificationClicked = newIntent.getBooleanExtra("notification_clicked", false)
            val targetUrl = newIntent.getStringExtra("target_url")
            val forceRedirect = newIntent.getBooleanExtra("force_redirect", false)
            val actionClick = newIntent.getBooleanExtra("action_click", false)
            
            val intentData = newIntent.data
            val urlFromData = intentData?.getQueryParameter("url")
            val finalUrl = targetUrl ?: urlFromData
            
            Log.d("FCM", "onNewIntent - notification_clicked: $notificationClicked")
            Log.d("FCM", "onNewIntent - target_url: $finalUrl")
            Log.d("FCM", "onNewIntent - force_redirect: $forceRedirect")
            Log.d("FCM", "onNewIntent - action_click: $actionClick")
            Log.d("FCM", "onNewIntent - intent_data: $intentData")
            
            // The same trigger rule as checkNotificationClick, checked against the new intent
            // before any delay.
            if (notificationClicked || intentData != null || forceRedirect) {
                Log.d("FCM", "=== NOTIFICATION CLICK IN RUNNING APP ===")
                
                // Langsung redirect tanpa delay
                if (!finalUrl.isNullOrEmpty() && isValidUrl(finalUrl)) {
                    // Nothing happens if the WebView is not initialized yet. This branch also
                    // leaves all extras on the intent. onResume, which follows when the activity
                    // returns to the front, therefore sees target_url and loads the same URL again
                    // after 300 ms before clearing it.
                    if (::webView.isInitialized) {
                        Log.d("FCM", "Redirecting immediately to: $finalUrl")
                        webView.loadUrl(finalUrl)
                        
                        // Show feedback
                        val displayUrl = getDisplayUrl(finalUrl)
                        val clickType = if (actionClick) "tombol aksi" else "notifikasi"
                        Toast.makeText(this@MainActivity, "Membuka $clickType: $displayUrl", Toast.LENGTH_SHORT).show()
                        
                        // Log analytics
                        val bundle = Bundle().apply {
                            putString("source", if (actionClick) "notification_action_running_app" else "notification_running_app")
                            putString("target_url", finalUrl)
                        }
                        firebaseAnalytics.logEvent("notification_redirect_running", bundle)
                    }
                } else {
                    // If no URL, process with proper handling
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        // Missing or rejected URLs go to checkNotificationClick. It shows the
                        // title toast and clears the trigger extras from the intent that setIntent
                        // just stored.
                        checkNotificationClick()
                    }, 100)
                }
            }
        }
    }
    
    // Handle notification when app is resumed
    override fun onResume() {
        super.onResume()
        // webView.onResume pairs with the webView.onPause call in onPause.
        if (::webView.isInitialized) {
            webView.onResume()
        }

        // Log app resume
        firebaseAnalytics.logEvent("app_resumed", Bundle())

        // Double-check for missed notification extras on resume
        intent?.let { resumeIntent ->
            val notificationClicked = resumeIntent.getBooleanExtra("notification_clicked", false)
            // Unlike the two other readers, this one does not require notification_clicked or
            // force_redirect. A non-empty target URL alone is enough.
            val targetUrl = resumeIntent.getStringExtra("target_url")
            val forceRedirect = resumeIntent.getBooleanExtra("force_redirect", false)
            
            val intentData = resumeIntent.data
            val urlFromData = intentData?.getQueryParameter("url")
            val finalUrl = targetUrl ?: urlFromData
            
            Log.d("FCM", "onResume - checking notification")
            Log.d("FCM", "onResume - notification_clicked: $notificationClicked")
            Log.d("FCM", "onResume - target_url: $finalUrl") 
            Log.d("FCM", "onResume - force_redirect: $forceRedirect")
            
            if (!finalUrl.isNullOrEmpty()) {
                Log.d("FCM", "=== NOTIFICATION DETECTED ON RESUME ===")
                
                // A rejected URL is left on the intent untouched, so it is checked again on every
                // later resume.
                if (::webView.isInitialized && isValidUrl(finalUrl)) {
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        Log.d("FCM", "Redirecting on resume to: $finalUrl")
                        webView.loadUrl(finalUrl)
                        
                        val displayUrl = getDisplayUrl(finalUrl)
                        Toast.makeText(this@MainActivity, "Membuka: $displayUrl", Toast.LENGTH_SHORT).show()
                        
                        // Clear extras
                        intent.removeExtra("target_url")
                        // These run inside the delayed block on the activity's current intent, so
                        // a resume that follows never reloads the same URL. This path also removes
                        // target_url.
                        intent.removeExtra("notification_clicked")
                        intent.removeExtra("force_redirect")
                        intent.data = null
                        
                        // Log analytics
                        val bundle = Bundle().apply {
                            putString("source", "notification_on_resume")
                            putString("target_url", finalUrl)
                        }
                        firebaseAnalytics.logEvent("notification_redirect_resume", bundle)
                    }, 300)
                }
            }
        }
    }

    private fun requestNotificationPermission() {
        // Below API 33 notification posting needs no runtime request, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // The request code 1001 must match the value checked in
                // onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.d("FCM", "Notification permission granted")
                // This topic subscription is also made in initializeFCM whether or not permission
                // is granted. Here it is repeated only after a grant.
                FirebaseMessaging.getInstance().subscribeToTopic("all_users")
            } else {
                Log.w("FCM", "Notification permission denied")
            }
        }
    }

    private fun initializeFCM() {
        Log.d("FCM", "Starting FCM initialization...")
        
        // The token is fetched asynchronously and is neither stored nor logged; only the fact that
        // it arrived is recorded. On failure both listeners run: the completion listener logs a
        // warning and returns early, and the failure listener logs an error and the analytics
        // event.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("FCM", "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }

                Log.d("FCM", "FCM token received successfully")
                
                // Subscribe to general topic for all users
                FirebaseMessaging.getInstance().subscribeToTopic("all_users")
                    .addOnCompleteListener { subscribeTask ->
                        if (subscribeTask.isSuccessful) {
                            Log.d("FCM", "Subscribed to all_users topic")
                        } else {
                            Log.w("FCM", "Failed to subscribe to topic", subscribeTask.exception)
                        }
                    }

                // Log FCM token acquisition
                val bundle = Bundle().apply {
                    putString("fcm_token_status", "success")
                }
                firebaseAnalytics.logEvent("fcm_token_received", bundle)
            })
            .addOnFailureListener { exception ->
                Log.e("FCM", "Error getting FCM token", exception)
                val bundle = Bundle().apply {
                    putString("fcm_error", exception.message ?: "unknown")
                }
                firebaseAnalytics.logEvent("fcm_token_failed", bundle)
            }
    }

    private fun setupWebView() {
        webView.settings.apply {
            // JavaScript must stay enabled for the evaluateJavascript injection in onPageFinished
            // to run.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Together with onCreateWindow returning false and the injected script, this keeps
            // every navigation in this single WebView.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            setSaveFormData(true)
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // An https page therefore cannot load http subresources.
            setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
            // Appends a marker to the default agent so the server can tell requests from this app
            // apart.
            userAgentString = userAgentString + " Weldelin App/1.0"
            allowFileAccess = true
            allowContentAccess = true
            // Enabling geolocation here only allows the prompt. Each grant is decided in
            // onGeolocationPermissionsShowPrompt.
            setGeolocationEnabled(true)
        }

        CookieManager.getInstance().apply {
            // Third-party cookies have to be enabled per WebView instance, which is why webView is
            // passed in.
            setAcceptThirdPartyCookies(webView, true)
            setAcceptCookie(true)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shown at the start of each navigation and hidden again by onPageFinished or by
                // onProgressChanged at 100.
                progressBar.visibility = View.VISIBLE
                // Log page load start
                val bundle = Bundle().apply {
                    putString("page_url", url)
                }
                firebaseAnalytics.logEvent("page_started", bundle)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                
                // Runs after each finished load, because a new page starts a fresh JavaScript
                // context. The script makes window.open navigate the current page, retargets
                // _blank and "new" links and forms now and again at 1, 3 and 5 s to catch content
                // added later, and adds a capture-phase click listener. That listener walks up
                // from the clicked element to the nearest anchor and retargets it before the
                // default navigation happens.
                view?.evaluateJavascript("""
                    (function() {
                        console.log('Injecting same-window enforcement script...');
                        
                        // Override window.open to use same window
                        window.open = function(url, name, specs, replace) {
                            console.log('window.open intercepted:', url);
                            window.location.href = url;
                            return window;
                        };
                        
                        // Function to force all links to same window
                        function forceLinksToSameWindow() {
                            var links = document.querySelectorAll('a[target="_blank"], a[target="new"]');
                            for (var i = 0; i < links.length; i++) {
                                links[i].target = '_self';
                                console.log('Fixed link target:', links[i].href);
                            }
                            
                            var forms = document.querySelectorAll('form[target="_blank"], form[target="new"]');
                            for (var i = 0; i < forms.length; i++) {
                                forms[i].target = '_self';
                            }
                        }
                        
                        // Run immediately and periodically
                        forceLinksToSameWindow();
                        setTimeout(forceLinksToSameWindow, 1000);
                        setTimeout(forceLinksToSameWindow, 3000);
                        setTimeout(forceLinksToSameWindow, 5000);
                        
                        // Listen for clicks and force same window
                        document.addEventListener('click', function(e) {
                            var target = e.target;
                            while (target && target.tagName !== 'A') {
                                target = target.parentElement;
                            }
                            if (target && target.tagName === 'A') {
                                if (target.target === '_blank' || target.target === 'new') {
                                    console.log('Intercepting blank target click:', target.href);
                                    target.target = '_self';
                                }
                            }
                        }, true);
                        
                        console.log('Same-window enforcement script loaded successfully');
                    })();
                """, null)
                
                // Stop the refresh indicator after page loads
                if (::swipeRefreshLayout.isInitialized) {
                    swipeRefreshLayout.isRefreshing = false
                }
                
                val bundle = Bundle().apply {
                    putString("page_url", url)
                }
                firebaseAnalytics.logEvent("page_finished", bundle)
            }

            // Called for page navigations, not for subresource requests such as scripts or images.
            // The rules apply in order: external schemes, then the listed substrings, then the
            // ads, tracking and social substrings, and only then loading in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let { 
                    Log.d("WebView", "Intercepting URL: $it")
                    
                    // These schemes are handed to another app. The method returns true even on
                    // failure, so the WebView never tries to load them itself.
                    if (it.startsWith("tel:") || it.startsWith("mailto:") || 
                        it.startsWith("sms:") || it.startsWith("whatsapp:")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                            startActivity(intent)
                            
                            val bundle = Bundle().apply {
                                // Example: "tel:123" logs link_type "tel".
                                putString("link_type", it.substringBefore(":"))
                            }
                            firebaseAnalytics.logEvent("external_link_clicked", bundle)
                            return true
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, "Cannot open link", Toast.LENGTH_SHORT).show()
                            return true
                        }
                    }
                    else if (it.contains("google.") || 
                             it.contains("gstatic.") || 
                             it.contains("googleapis.") ||
                             it.contains("googletagmanager.") ||
                             it.contains("googlesyndication.") ||
                             it.contains("doubleclick.") ||
                             it.contains("googleadservices.") ||
                             it.contains("googlevideo.")) {
                        Log.d("WebView", "Blocking Google domain: $it")
                        return true
                    }
                    else if (Regex("\\bads\\b").containsMatchIn(it) || it.contains("analytics") || it.contains("tracking") ||
                             it.contains("facebook.com") || it.contains("twitter.com") || it.contains("instagram.com")) {
                        // \b word boundaries block ".../ads/list" but not ".../downloads", where
                        // "ads" follows a letter. "analytics" and "tracking" are plain substrings
                        // and match anywhere.
                        Log.d("WebView", "Blocking ads/social/tracking: $it")
                        return true
                    }
                    else {
                        Log.d("WebView", "Allowing URL in WebView: $it")
                        
                        // Detect game navigation
                        if (it.contains("slot", true) || it.contains("game", true) || it.contains("play", true)) {
                            // The match ignores case and checks substrings, so ".../display" also
                            // clears the cache because it contains "play".
                            Log.d("WebView", "Game navigation detected, clearing cache")
                            view?.clearCache(true)
                        }
                        // false lets the WebView load the URL itself.
                        return false
                    }
                }
                return false
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                
                // Stop the refresh indicator on error
                if (::swipeRefreshLayout.isInitialized) {
                    // Stops the spinner even if the refresh timer has not fired yet.
                    swipeRefreshLayout.isRefreshing = false
                }
                
                // Log WebView error
                val bundle = Bundle().apply {
                    putInt("error_code", errorCode)
                    putString("error_description", description)
                    putString("failed_url", failingUrl)
                }
                firebaseAnalytics.logEvent("webview_error", bundle)
                
                // A new dialog is built on every call, and it can only be dismissed through its
                // buttons.
                showErrorDialog()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // Reaching 100 hides the bar even if onPageFinished has not run yet.
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
            
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                Log.d("WebView", "Blocking new window creation attempt")
                // Returning false means no new window is created for the request.
                return false
            }
            
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier request still pending is completed with null before being replaced,
                // so only one callback is held at a time.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                
                val intent = fileChooserParams?.createIntent()
                try {
                    startActivityForResult(intent, fileChooserResultCode)
                    
                    // Log file chooser usage
                    firebaseAnalytics.logEvent("file_chooser_opened", Bundle())
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    Toast.makeText(this@MainActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                    // If the chooser cannot start, the stored callback is dropped, and returning
                    // false tells the WebView no chooser is showing.
                    return false
                }
                return true
            }
            
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Only origins that pass isValidUrl get location access. retain=false means the
                // choice is not remembered, so the prompt is asked again on later requests.
                callback?.invoke(origin, isValidUrl(origin), false)
            }
        }

        // Downloads are not saved by the app. The URL is handed to whichever app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener { url, _, _, mimetype, contentLength ->
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                
                // Log download
                val bundle = Bundle().apply {
                    putString("download_url", url)
                    putString("mimetype", mimetype)
                    putLong("content_length", contentLength)
                }
                firebaseAnalytics.logEvent("file_download_started", bundle)
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Cannot download file", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Back steps through WebView history first. Only at the first history entry
                    // does it ask whether to quit.
                    if (::webView.isInitialized && webView.canGoBack()) {
                        webView.goBack()
                        firebaseAnalytics.logEvent("back_button_pressed", Bundle())
                        return true
                    }
                    showExitDialog()
                    // Returning true consumes the key either way, so the activity is never
                    // finished without the dialog.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == fileChooserResultCode) {
            // A result with no pending callback, such as one that arrives after a failed launch,
            // is ignored.
            if (filePathCallback == null) return
            
            val results = if (resultCode == RESULT_OK && data != null) {
                // Only the single Uri in data.dataString is read. A cancelled result or one with
                // no data string is delivered as null, which tells the page no file was chosen.
                data.dataString?.let { arrayOf(Uri.parse(it)) }
            } else {
                null
            }
            
            filePathCallback?.onReceiveValue(results)
            // Reset after every delivery so the next onShowFileChooser starts clean.
            filePathCallback = null
            
            // Log file selection result
            val bundle = Bundle().apply {
                putBoolean("file_selected", results != null)
            }
            firebaseAnalytics.logEvent("file_selection_result", bundle)
        }
    }

    private fun showErrorDialog() {
        AlertDialog.Builder(this).apply {
            setTitle("Connection Error")
            setMessage("Cannot connect to the website. Please check your internet connection.")
            // Retry reloads whatever page the WebView currently holds, not websiteUrl.
            setPositiveButton("Retry") { _, _ -> 
                webView.reload()
                firebaseAnalytics.logEvent("error_dialog_retry", Bundle())
            }
            setNegativeButton("Exit") { _, _ -> 
                firebaseAnalytics.logEvent("error_dialog_exit", Bundle())
                finish()
            }
            // Forces a choice between Retry and Exit.
            setCancelable(false)
            show()
        }
    }

    private fun showExitDialog() {
        AlertDialog.Builder(this).apply {
            setTitle("Exit App")
            setMessage("Apakah anda yakin mau keluar dari aplikasi Weldelin App?")
            // Yes finishes the activity. No only dismisses the dialog and leaves the WebView
            // history as it is.
            setPositiveButton("Yes") { _, _ -> 
                firebaseAnalytics.logEvent("app_exit_confirmed", Bundle())
                finish()
            }
            setNegativeButton("No") { dialog, _ -> 
                firebaseAnalytics.logEvent("app_exit_cancelled", Bundle())
                dialog.dismiss()
            }
            show()
        }
    }

    override fun onPause() {
        super.onPause()

        if (::webView.isInitialized) {
            // Guarded because webView is lateinit. This call is paired with webView.onResume in
            // onResume.
            webView.onPause() // Hanya paksa pause kalau sudah diinisialisasi
        }

        // Log app pause
        firebaseAnalytics.logEvent("app_paused", Bundle())
    }

    override fun onDestroy() {
        super.onDestroy()

        if (::webView.isInitialized) {
            // After destroy the WebView must not be used again, and this activity instance makes
            // no further calls to it.
            webView.destroy()
        }

        // Log app destroy
        firebaseAnalytics.logEvent("app_destroyed", Bundle())
    }

}
