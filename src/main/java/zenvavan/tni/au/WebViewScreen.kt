/*
 * Shows a web page in a Compose screen, with a progress bar while it loads and an error panel in
 * place of the page when a main-frame request fails. The accompanist WebView state drives both the
 * loading bar and the error check. The native WebView handed over on creation is kept so the back
 * key can step through page history before falling back to onBackPressed. Pressing Reset clears
 * the error flag, which puts the WebView back on screen.
 */
package zenvavan.tni.au

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.accompanist.web.LoadingState
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState

@Composable
fun WebViewScreen(
    url: String,
    onBackPressed: () -> Unit
) {
    val state = rememberWebViewState(url)
    val hasError = remember { mutableStateOf(false) }
    // Null until the WebView's onCreated runs; until then every back press goes straight to
    // onBackPressed.
    val webView = remember { mutableStateOf<android.webkit.WebView?>(null) }

    // Keyed on the errors: the ones that stay in the list after Reset don't bring the error back.
    LaunchedEffect(state.errorsForCurrentRequest.toList()) {
        // Only main-frame failures set the flag, so a failed image or script inside a loaded page
        // leaves the page shown; nothing but Reset clears it.
        if (state.errorsForCurrentRequest.any { it.request?.isForMainFrame == true }) hasError.value = true
    }

    // Handle back button press
    BackHandler(onBack = {
        if (webView.value?.canGoBack() == true) {
            webView.value?.goBack()
        } else {
            onBackPressed()
        }
    })

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Bound to a local so the smart cast to Loading exposes progress, which the indicator
        // reads through a lambda.
        when (val loadingState = state.loadingState) {
            is LoadingState.Loading -> {
                LinearProgressIndicator(
                    progress = { loadingState.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> { /* No loading indicator */ }
        }

        // While the flag is set, the WebView is left out of the composition entirely.
        if (hasError.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Terjadi kesalahan saat memuat halaman")
                    Button(
                        onClick = { hasError.value = false },
                        modifier = Modifier.padding(top = 16.dp)
                    ) {
                        Text("Reset")
                    }
                }
            }
        } else {
            // onCreated stores the native view for the back handler, then enables JavaScript, DOM
            // storage, pinch zoom without on-screen buttons and wide-viewport overview fitting.
            WebView(
                state = state,
                modifier = Modifier.fillMaxSize(),
                onCreated = { nativeWebView ->
                    webView.value = nativeWebView
                    nativeWebView.settings.javaScriptEnabled = true
                    nativeWebView.settings.domStorageEnabled = true
                    nativeWebView.settings.setSupportZoom(true)
                    nativeWebView.settings.builtInZoomControls = true
                    nativeWebView.settings.displayZoomControls = false
                    nativeWebView.settings.useWideViewPort = true
                    nativeWebView.settings.loadWithOverviewMode = true
                }
            )
        }
    }
}
