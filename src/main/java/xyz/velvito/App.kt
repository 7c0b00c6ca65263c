/*
 * Builds the root UI. It registers the shared image loader, then starts dependency injection with
 * appModule. Inside that, it lays out a scaffold that shows the navigation graph and hosts
 * snackbars.
 */
package xyz.velvito

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil3.compose.setSingletonImageLoaderFactory
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.KoinApplication

/**
 * The lambda supplies the value that is read wherever no CompositionLocalProvider sets one.
 */
val LocalSnackbarHostState = compositionLocalOf { SnackbarHostState() }

@Composable
@Preview
fun App() {
    // Registers the app-wide Coil image loader built by getAsyncImageLoader, which image
    // composables then use.
    setSingletonImageLoaderFactory { context ->
        getAsyncImageLoader(context)
    }

    // Starts Koin with appModule, so the composables inside can resolve its dependencies.
    KoinApplication(application = {
        modules(appModule)
    }) {
        Scaffold(
            snackbarHost = {
                val snackbarHostState = remember { SnackbarHostState() }
                CompositionLocalProvider(
                    LocalSnackbarHostState provides snackbarHostState
                ) {
                    // The remembered state keeps queued snackbars across recompositions. The
                    // modifiers keep the host inside safe-content insets and center it
                    // horizontally.
                    SnackbarHost(
                        hostState = snackbarHostState,
                        Modifier
                            .safeContentPadding()
                            .fillMaxWidth()
                            .wrapContentWidth(Alignment.CenterHorizontally)
                    )
                }
            },
        ) {
            // The navigation graph is the scaffold's content.
            AppNavGraph()
        }
    }
}
