/*
 * Hosts one Compose WebViewScreen showing HOME_URL; back walks the web history, then finish closes
 * the activity.
 */
package zenvavan.tni.au

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WebViewScreen(HOME_URL, onBackPressed = ::finish)
        }
    }

    companion object {
        const val HOME_URL = "https://tni-au.mil.id/"
    }
}
