/*
 * Subclasses FileProvider and adds nothing, so it behaves like its base.
 */
package bd.com.aamra.welinks;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
