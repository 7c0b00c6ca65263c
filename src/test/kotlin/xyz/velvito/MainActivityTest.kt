package xyz.velvito

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(AndroidContextProvider::class.java) }
        override fun after() { stopKoin() }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsSignIn() {
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("signin_email").fetchSemanticsNodes().isNotEmpty() }
    }
}
