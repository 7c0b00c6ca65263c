/*
 * Holds one DrawableResource per drawable name. Each property calls its matching init_ function on
 * first read and caches the result, so the Res.drawable accessors and the allDrawableResources map
 * return the same instance.
 */
package velvito.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * Kotlin's default lazy mode is synchronized, so each init_ function runs at most once even if
 * several threads read a property at the same time.
 */
internal object CommonMainDrawable0 {
  public val admin: DrawableResource by lazy { init_admin() }

  public val calendar: DrawableResource by lazy { init_calendar() }

  public val compose_multiplatform: DrawableResource by lazy {
      init_compose_multiplatform()
    }

  public val home: DrawableResource by lazy { init_home() }

  public val logo: DrawableResource by lazy { init_logo() }

  public val logo_text: DrawableResource by lazy { init_logo_text() }

  public val profile: DrawableResource by lazy { init_profile() }

  public val swords: DrawableResource by lazy { init_swords() }

  public val swords_filled: DrawableResource by lazy { init_swords_filled() }

  public val widgets: DrawableResource by lazy { init_widgets() }

  public val work: DrawableResource by lazy { init_work() }
}
