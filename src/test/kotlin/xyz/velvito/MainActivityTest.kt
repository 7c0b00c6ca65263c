/*
 * Checks that, with no stored session, MainActivity opens on the sign-in form, found by its test
 * tags.
 */
package xyz.velvito

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    /**
     * Unlike the other UI tests, this rule launches MainActivity itself, once BackendRule (order
     * 0) is up.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutStoredSessionStartsOnSignInScreen() {
        rule.waitForText("Signed out")
        rule.waitForTag("signin_email")
        rule.onNodeWithTag("signin_email").assertIsDisplayed()
        rule.onNodeWithTag("signin_password").assertIsDisplayed()
        rule.onNodeWithTag("signin_submit").assertIsDisplayed()
    }
}
