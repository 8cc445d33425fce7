/*
 * Builds and holds the drawables a Material card view draws: a shaped background, a shaped
 * foreground, and, when the card is clickable, a stack of ripple, foreground and checked icon. The
 * model given to setShapeAppearanceModel is shared by the background, the foreground and the
 * ripple mask once that exists. Corner padding and foreground insets come from that model and the
 * card's elevation. updateForeground picks the plain or clickable foreground and puts it, inset,
 * on the card, while setChecked drives the checked icon's fade through checkedProgress.
 */
package app.cardview;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.motion.MotionUtils;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.sabur.k69119.R;

public final class CardViewHelper {
    public static final double COS_45 = Math.cos(Math.toRadians(45.0));
    public static final ColorDrawable EMPTY_DRAWABLE = Build.VERSION.SDK_INT <= 28 ? new ColorDrawable() : null;
    public int iconMargin;
    public int iconSize;
    public int iconGravity;
    public int strokeWidth;
    public Drawable currentForeground;
    public Drawable checkedIcon;
    public ColorStateList rippleColor;
    public ColorStateList checkedIconTint;
    public ShapeAppearanceModel shapeModel;
    public ColorStateList strokeColor;
    public RippleDrawable ripple;
    public LayerDrawable clickableForeground;
    public MaterialShapeDrawable rippleMask;
    public boolean backgroundOverwritten;
    public ValueAnimator checkedAnimator;
    public final Rect contentPadding = new Rect();
    public boolean checkable = false;
    /**
     * Runs from 0 (unchecked) to 1 (checked); setChecked starts each fade from this value and
     * scales its duration by the distance left.
     */
    public float checkedProgress = 0.0F;
    public final MaterialCardView card;
    public final MaterialShapeDrawable backgroundShape;
    public final MaterialShapeDrawable foregroundShape;
    public final TimeInterpolator checkedInterpolator;
    public final int checkDuration;
    public final int uncheckDuration;

    public CardViewHelper(MaterialCardView card, AttributeSet set, int defStyleAttr) {
        this.card = card;
        backgroundShape = new MaterialShapeDrawable(card.getContext(), set, defStyleAttr, R.style.Widget_MaterialComponents_CardView);
        backgroundShape.initializeElevationOverlay(card.getContext());
        backgroundShape.setShadowColor(Color.DKGRAY);
        ShapeAppearanceModel.Builder builder = backgroundShape.getShapeAppearanceModel().toBuilder();
        TypedArray array = card.getContext().obtainStyledAttributes(set, R.styleable.CardView, defStyleAttr, R.style.CardView);
        // When the styled array has a value at index 3, its dimension replaces all four corner
        // sizes; otherwise the sizes read into the background shape stay.
        if (array.hasValue(3)) {
            builder.setAllCornerSizes(array.getDimension(3, 0.0F));
        }
        // The foreground must exist before setShapeAppearanceModel runs so it gets the same model;
        // the ripple mask is still null here and is shaped when it is created.
        foregroundShape = new MaterialShapeDrawable();
        setShapeAppearanceModel(builder.build());
        // The interpolator falls back to linear and both durations fall back to 300 ms when the
        // theme does not define them.
        checkedInterpolator = MotionUtils.resolveThemeInterpolator(card.getContext(), R.attr.motionEasingLinearInterpolator, AnimationUtils.LINEAR_INTERPOLATOR);
        checkDuration = MotionUtils.resolveThemeDuration(card.getContext(), R.attr.motionDurationShort2, 300);
        uncheckDuration = MotionUtils.resolveThemeDuration(card.getContext(), R.attr.motionDurationShort1, 300);
        array.recycle();
    }

    // Space a corner of the given treatment and size takes inside the card bounds.
    public static float cornerInset(CornerTreatment corner, float f) {
        // A round corner insets by (1 - cos 45°) of its size; for example, size 16 gives about 4.69.
        // A cut corner insets by half its size, so 16 gives 8. Other treatments give 0.
        if (corner instanceof RoundedCornerTreatment) {
            return (float) ((1.0 - COS_45) * f);
        }
        if (corner instanceof CutCornerTreatment) {
            return f / 2.0F;
        }
        return 0.0F;
    }

    /**
     * Takes the largest inset of the four corners, each from its treatment in shapeModel and its
     * resolved size in the background; four rounded 16 corners give about 4.69, while one cut 16
     * corner among them gives 8.
     */
    public final float calculateCornerPadding() {
        return Math.max(Math.max(cornerInset(shapeModel.getTopLeftCorner(), backgroundShape.getTopLeftCornerResolvedSize()), cornerInset(shapeModel.getTopRightCorner(), backgroundShape.getTopRightCornerResolvedSize())),
                Math.max(cornerInset(shapeModel.getBottomRightCorner(), backgroundShape.getBottomRightCornerResolvedSize()), cornerInset(shapeModel.getBottomLeftCorner(), backgroundShape.getBottomLeftCornerResolvedSize())));
    }

    public final LayerDrawable getClickableForeground() {
        // The ripple and its mask are built once, on first need, with the current model; later
        // shape changes reach the mask through setShapeAppearanceModel.
        if (ripple == null) {
            rippleMask = new MaterialShapeDrawable(shapeModel);
            ripple = new RippleDrawable(rippleColor, null, rippleMask);
        }
        // Layers are ripple, foreground shape and checked icon in that order, and the id marks
        // index 2, the checked-icon layer. Once built, the stack is returned as it is, so a
        // checkedIcon set afterwards is not added here.
        if (clickableForeground == null) {
            (clickableForeground = new LayerDrawable(new Drawable[]{ripple, foregroundShape, checkedIcon})).setId(2, R.id.mtrl_card_checked_layer_id);
        }
        return clickableForeground;
    }

    public final InsetDrawableWrapper insetForeground(Drawable drawable) {
        CardView card = this.card;
        int horizontal;
        int vertical;
        // Insets apply only when compat padding is used. Vertical inset uses 1.5x the maximum elevation:
        // elevation 4 with no corner padding gives vertical 6 and horizontal 4, each rounded up.
        if (card.getUseCompatPadding()) {
            // With corner padding the same amount goes on both axes: elevation 4 with four rounded
            // 16 corners gives vertical ceil(6 + 4.69) = 11 and horizontal ceil(4 + 4.69) = 9.
            vertical = (int) Math.ceil(card.getMaxCardElevation() * 1.5F + (shouldAddCornerPadding() ? calculateCornerPadding() : 0.0F));
            horizontal = (int) Math.ceil(card.getMaxCardElevation() + (shouldAddCornerPadding() ? calculateCornerPadding() : 0.0F));
        } else {
            horizontal = 0;
            vertical = 0;
        }
        return new InsetDrawableWrapper(drawable, horizontal, vertical, horizontal, vertical);
    }

    public final void setChecked(boolean checked, boolean animate) {
        Drawable icon = checkedIcon;
        // With no checked icon nothing happens, and checkedProgress keeps its value.
        if (icon != null) {
            int hiddenAlpha = 0;
            float target = 0.0F;
            if (animate) {
                if (checked) {
                    target = 1.0F;
                }
                // This is the fraction of the full fade still to run. Checking from progress 0.25
                // leaves 0.75, so a 300 ms check lasts 225 ms; unchecking from 0.25 lasts 75 ms.
                float remaining = checked ? 1.0F - checkedProgress : checkedProgress;
                ValueAnimator animator = this.checkedAnimator;
                // A running fade is cancelled first so two animators never compete; the new one
                // starts from the progress reached so far.
                if (animator != null) {
                    animator.cancel();
                    this.checkedAnimator = null;
                }
                (this.checkedAnimator = ValueAnimator.ofFloat(checkedProgress, target)).addUpdateListener(new AnimatorUpdateListener(0, this));
                this.checkedAnimator.setInterpolator(checkedInterpolator);
                this.checkedAnimator.setDuration((long) ((checked ? checkDuration : uncheckDuration) * remaining));
                this.checkedAnimator.start();
            } else {
                // Without animation the icon goes straight to fully opaque or fully transparent,
                // and progress goes to 1 or 0.
                icon.setAlpha(checked ? 255 : hiddenAlpha);
                checkedProgress = checked ? 1.0F : target;
            }
        }
    }

    public final void setShapeAppearanceModel(ShapeAppearanceModel model) {
        this.shapeModel = model;
        MaterialShapeDrawable background = backgroundShape;
        background.setShapeAppearanceModel(model);
        background.setShadowBitmapDrawingEnable(!background.isRoundRect());
        MaterialShapeDrawable foreground = foregroundShape;
        if (foreground != null) {
            foreground.setShapeAppearanceModel(model);
        }
        MaterialShapeDrawable mask = rippleMask;
        if (mask != null) {
            mask.setShapeAppearanceModel(model);
        }
    }

    public final boolean shouldAddCornerPadding() {
        CardView card = this.card;
        return card.getPreventCornerOverlap() && backgroundShape.isRoundRect() && card.getUseCompatPadding();
    }

    // Clickable itself, or through a parent whose pressed state it duplicates.
    public final boolean isClickable() {
        View view = this.card;
        if (view.isClickable()) {
            return true;
        }
        // The loop climbs while the current view duplicates its parent's state and that parent is
        // a View, and the view where it stops decides. A non-clickable card that duplicates a
        // clickable parent, which does not itself duplicate, stops at the parent and yields true.
        for (; view.isDuplicateParentStateEnabled() && view.getParent() instanceof View; view = (View) view.getParent()) {}
        return view.isClickable();
    }

    public final void updateForeground() {
        Drawable previous = currentForeground;
        Drawable drawable;
        if (isClickable()) {
            drawable = getClickableForeground();
        } else {
            drawable = foregroundShape;
        }
        currentForeground = drawable;
        // The card is touched only when the choice changed; on the first call previous is null, so
        // a foreground is installed.
        if (previous != drawable) {
            int sdk = Build.VERSION.SDK_INT;
            FrameLayout card = this.card;
            // From API 23 an inset foreground already on the card keeps its insets and only swaps
            // its inner drawable. Otherwise a new inset wrapper is built from the current
            // elevation and padding.
            if (sdk >= 23 && card.getForeground() instanceof InsetDrawable) {
                ((InsetDrawable) card.getForeground()).setDrawable(drawable);
            } else {
                card.setForeground(insetForeground(drawable));
            }
        }
    }
}
