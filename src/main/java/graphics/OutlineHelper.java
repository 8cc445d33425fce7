package graphics;

import android.graphics.Outline;
import android.graphics.Path;

/**
 * Helper for applying a convex path to an {@link Outline}.
 */
public abstract class OutlineHelper {

  /**
   * The path must be convex; Outline rejects a path that is not convex.
   */
  public static void applyConvexPath(Outline outline, Path path) {
    outline.setConvexPath(path);
  }
}
