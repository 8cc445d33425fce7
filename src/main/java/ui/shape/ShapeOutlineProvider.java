package ui.shape;

import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.imageview.ShapeableImageView;

import g3.j_2;

/**
 * A {@link ViewOutlineProvider} for a {@link ShapeableImageView}.
 */
public final class ShapeOutlineProvider extends ViewOutlineProvider {

  // Retain a member variable to avoid creating a new object for each clip bounds rectangle.
  public final Rect outlineBounds = new Rect();
  public final ShapeableImageView shapeView;

  /**
   * The view's q and p fields are used directly, so this provider must be built for the same view
   * it is set on.
   */
  public ShapeOutlineProvider(ShapeableImageView shapeView) {
    this.shapeView = shapeView;
  }

  /**
   * Writes nothing to the outline while q is null. Otherwise p is built from q on first use and
   * stored on the view, so later calls reuse it.
   */
  @Override
  public final void getOutline(View view, Outline outline) {
    if (shapeView.q == null)
      return;

    if (shapeView.p == null) {
      shapeView.p = new j_2(shapeView.q);
    }

    RectF bounds = shapeView.j;
    // Rounds each edge to the nearest pixel into the shared rectangle, e.g. (0.4, 0.6, 99.5, 50.2)
    // becomes (0, 1, 100, 50).
    bounds.round(outlineBounds);
    shapeView.p.setBounds(outlineBounds);
    shapeView.p.getOutline(outline);
  }
}
