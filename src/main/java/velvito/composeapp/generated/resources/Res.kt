package velvito.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * The nested objects only serve as receivers for the generated extension accessors.
 */
public object Res {
  public object drawable

  public object font

  public object string

  public object array

  public object plurals

  /**
   * The path is appended directly after the module prefix, so it must not begin with a slash; an
   * empty path names the directory itself.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/velvito.composeapp.generated.resources/" + path)

  /**
   * Returns the URI of the resource file at [path], relative to this module's resource directory.
   */
  public fun getUri(path: String): String =
      getResourceUri("composeResources/velvito.composeapp.generated.resources/" + path)
}
