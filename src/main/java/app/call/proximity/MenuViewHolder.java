/*
 * RecyclerView holder for a More page row. Both view fields stay null until MenuAdapter assigns
 * them right after creating the holder.
 */
package app.call.proximity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MenuViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public ImageView iconView;

    public MenuViewHolder(View itemView) {
        super(itemView);
    }
}
