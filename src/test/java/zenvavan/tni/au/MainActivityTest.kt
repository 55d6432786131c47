/*
 * Robolectric tests run the real activity and find its WebView and Compose semantics nodes by
 * walking the decor view. They call the web view's clients directly to check the loaded URL,
 * settings, progress, back handling and the error screen. The main looper is idled after each
 * callback so Compose recomposes before asserting.
 */
package zenvavan.tni.au

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets a fresh, fully set-up activity; idling lets the first composition attach the
     * WebView before tests look it up.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private val home = MainActivity.HOME_URL

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null if none, as when the error screen replaces the WebView.
     */
    private fun <T> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    private fun webView() = find(activity.window.decorView, WebView::class.java)

    /**
     * The Compose host view implements ViewRootForTest; passing true reads the merged semantics
     * tree.
     */
    private fun nodes() = find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner.getAllSemanticsNodes(true)

    private fun texts() = nodes().flatMap { it.config.getOrNull(Text).orEmpty() }.map { it.text }

    /**
     * Current value of the first progress bar found, or null when no progress bar is shown.
     */
    private fun progress() = nodes().firstNotNullOfOrNull { it.config.getOrNull(ProgressBarRangeInfo) }?.current

    @Test
    fun launchLoadsHomePageWithSettings() {
        val web = webView()!!
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportZoom() && builtInZoomControls &&
                useWideViewPort && loadWithOverviewMode && !displayZoomControls)
        }
    }

    @Test
    fun progressBarShowsLoadingUntilFinished() {
        val web = webView()!!
        web.webViewClient.onPageStarted(web, home, null)
        web.webChromeClient!!.onProgressChanged(web, 40)
        idle()
        // A progress of 40 out of 100 shows as 0.4.
        assertEquals(0.4f, progress()!!, 0.001f)
        web.webViewClient.onPageFinished(web, home)
        idle()
        assertNull(progress())
    }

    @Test
    fun backGoesBackThroughHistoryThenFinishes() {
        val web = shadowOf(webView()!!)
        web.pushEntryToHistory("$home/a")
        web.pushEntryToHistory("$home/b")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // The shadow's history is now at its first entry, so this back press skips goBack and
        // calls finish instead.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorShowsErrorScreenAndResetReloads() {
        val web = webView()!!
        var main = false
        // Proxy request: isForMainFrame returns the current main flag, and every other method
        // returns the home Uri.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "isForMainFrame") main else Uri.parse(home)
        } as WebResourceRequest
        // The first pass reports a subframe error, which must keep the WebView; the second reports
        // a main-frame error, which must remove it.
        repeat(2) {
            web.webViewClient.onReceivedError(web, request, object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "host lookup"
            })
            idle()
            assertEquals(main, webView() == null)
            main = true
        }
        assertEquals(listOf("Terjadi kesalahan saat memuat halaman", "Reset"), texts())
        // Clicks the first clickable node, the Reset button, and expects a new WebView loading
        // home with the error texts gone.
        nodes().first { OnClick in it.config }.config[OnClick].action!!()
        idle()
        assertEquals(home, shadowOf(webView()!!).lastLoadedUrl)
        assertTrue(texts().isEmpty())
    }
}
