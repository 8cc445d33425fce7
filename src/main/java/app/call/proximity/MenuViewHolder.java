package app.call.proximity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.e1_2;

/**
 * Fields are filled by MenuAdapter after inflation, not by this constructor.
 */
public final class MenuViewHolder extends e1_2 {
    public TextView titleView;
    public ImageView iconView;

    public MenuViewHolder(View itemView) {
        super(itemView);
    }
}
