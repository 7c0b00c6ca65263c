/*
 * Builds name-to-resource lookup maps for each resource kind as extension properties on Res, each
 * created once on first read through lazy. Only the drawable map gets entries, from
 * _collectCommonMainDrawable0Resources, so it iterates admin first and work last. The string,
 * string-array, plural and font maps always stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package velvito.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = LinkedHashMap<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

public val Res.allStringResources: Map<String, StringResource> by lazy {
    LinkedHashMap()
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    LinkedHashMap()
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    LinkedHashMap()
}

public val Res.allFontResources: Map<String, FontResource> by lazy {
    LinkedHashMap()
}
