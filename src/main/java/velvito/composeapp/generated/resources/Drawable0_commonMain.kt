/*
 * Describes each drawable as a DrawableResource whose id is "drawable:" plus its name, with one
 * ResourceItem that points at an XML file under the module's composeResources directory. Each
 * init_ function builds that object, CommonMainDrawable0 caches it, and a Res.drawable extension
 * property reads the cached object. The collector function reads the same cached objects to fill
 * the allDrawableResources map. The file-level opt-in is needed because the collector and
 * ResourceItem are marked InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package velvito.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

/**
 * Puts eleven entries into the given map, keyed by the bare name without the "drawable:" prefix,
 * for example "admin" maps to the resource whose id is "drawable:admin". Reading each
 * CommonMainDrawable0 property forces its lazy init, so one call creates all eleven resources. The
 * order of the puts becomes the iteration order of the LinkedHashMap that calls this. A key that
 * is already present is overwritten, not duplicated.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("admin", CommonMainDrawable0.admin)
  map.put("calendar", CommonMainDrawable0.calendar)
  map.put("compose_multiplatform", CommonMainDrawable0.compose_multiplatform)
  map.put("home", CommonMainDrawable0.home)
  map.put("logo", CommonMainDrawable0.logo)
  map.put("logo_text", CommonMainDrawable0.logo_text)
  map.put("profile", CommonMainDrawable0.profile)
  map.put("swords", CommonMainDrawable0.swords)
  map.put("swords_filled", CommonMainDrawable0.swords_filled)
  map.put("widgets", CommonMainDrawable0.widgets)
  map.put("work", CommonMainDrawable0.work)
}

/**
 * Has no backing field. Every read goes through the cache, so Res.drawable.admin is the same
 * object as allDrawableResources["admin"].
 */
public val Res.drawable.admin: DrawableResource
  get() = CommonMainDrawable0.admin

/**
 * The empty qualifier set means this single file is the only variant the resource has.
 */
internal fun init_admin(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:admin",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/admin.xml", -1, -1),
    )
)

public val Res.drawable.calendar: DrawableResource
  get() = CommonMainDrawable0.calendar

internal fun init_calendar(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:calendar",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/calendar.xml", -1, -1),
    )
)

public val Res.drawable.compose_multiplatform: DrawableResource
  get() = CommonMainDrawable0.compose_multiplatform

/**
 * The id and the key use an underscore, but the file path uses a hyphen
 * (compose-multiplatform.xml). The id must keep the underscore name and the path must keep the
 * real file name, so the two are not derived from each other.
 */
internal fun init_compose_multiplatform(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
    )
)

public val Res.drawable.home: DrawableResource
  get() = CommonMainDrawable0.home

internal fun init_home(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:home",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/home.xml", -1, -1),
    )
)

public val Res.drawable.logo: DrawableResource
  get() = CommonMainDrawable0.logo

internal fun init_logo(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:logo",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/logo.xml", -1, -1),
    )
)

/**
 * This is a separate resource from logo, with its own id, file and cache entry. It shares nothing
 * with logo beyond the prefix of its name.
 */
public val Res.drawable.logo_text: DrawableResource
  get() = CommonMainDrawable0.logo_text

internal fun init_logo_text(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:logo_text",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/logo_text.xml", -1, -1),
    )
)

public val Res.drawable.profile: DrawableResource
  get() = CommonMainDrawable0.profile

internal fun init_profile(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:profile",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/profile.xml", -1, -1),
    )
)

public val Res.drawable.swords: DrawableResource
  get() = CommonMainDrawable0.swords

internal fun init_swords(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:swords",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/swords.xml", -1, -1),
    )
)

public val Res.drawable.swords_filled: DrawableResource
  get() = CommonMainDrawable0.swords_filled

/**
 * Here the file name keeps the underscore of the key, unlike compose_multiplatform, so each path
 * has to be checked against its real file.
 */
internal fun init_swords_filled(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:swords_filled",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/swords_filled.xml", -1, -1),
    )
)

public val Res.drawable.widgets: DrawableResource
  get() = CommonMainDrawable0.widgets

internal fun init_widgets(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:widgets",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/widgets.xml", -1, -1),
    )
)

public val Res.drawable.work: DrawableResource
  get() = CommonMainDrawable0.work

/**
 * Adding a drawable takes four edits that must agree: an init_ function and a Res.drawable
 * property here, a lazy property in CommonMainDrawable0, and a put in the collector. Skipping the
 * put leaves the drawable out of allDrawableResources, even though its accessor still works.
 */
internal fun init_work(): DrawableResource = org.jetbrains.compose.resources.DrawableResource(
  "drawable:work",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/velvito.composeapp.generated.resources/drawable/work.xml", -1, -1),
    )
)
