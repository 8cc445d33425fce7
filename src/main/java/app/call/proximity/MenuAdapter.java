/*
 * Feeds the More page RecyclerView, one row per MenuItem2 in items. onCreateViewHolder inflates a
 * row and caches its title and icon views. onBindViewHolder fills them and attaches
 * ButtonClickListener in modes 0, 1 and 2 to the title, the icon and the whole row, all of which
 * open the item's action.
 */
package app.call.proximity;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;

public final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final MorePageActivity activity;
    public final ArrayList items;

    public MenuAdapter(MorePageActivity activity, ArrayList items) {
        super();
        this.activity = activity;
        // The list is kept by reference, and every entry must be a MenuItem2 for the casts in
        // binding and clicking.
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder vh = (MenuViewHolder) holder;
        vh.titleView.setText(((MenuItem2) this.items.get(position)).title);
        Drawable d = this.activity.getResources().getDrawable(((MenuItem2) this.items.get(position)).iconRes);
        vh.iconView.setImageDrawable(d);
        // The listeners capture this position, so after items change the adapter must be notified
        // and the rows rebound.
        vh.titleView.setOnClickListener(new ButtonClickListener(position, 0, this));
        vh.iconView.setOnClickListener(new ButtonClickListener(position, 1, this));
        vh.itemView.setOnClickListener(new ButtonClickListener(position, 2, this));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // RecyclerView to add the view itself.
        View findViewById = LayoutInflater.from(parent.getContext()).inflate(R.layout.morepage_item_layout, parent, false);
        MenuViewHolder viewHolder = new MenuViewHolder(findViewById);
        viewHolder.titleView = (TextView) findViewById.findViewById(R.id.menu_icon_text);
        viewHolder.iconView = (ImageView) findViewById.findViewById(R.id.menu_icon);
        return viewHolder;
    }
}
