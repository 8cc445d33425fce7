/*
 * A More page menu entry. The title string is resolved from its resource once, at construction.
 * iconRes is a drawable resource id, and action is handed to MorePageActivity.openMenuAction.
 */
package app.call.proximity;

import com.elvalio.itelmobiledialer.dialer.MorePageActivity;

public final class MenuItem2 {
    public final String title;
    public final int iconRes;
    public final int action;

    public MenuItem2(MorePageActivity activity, int titleRes, int iconRes, int action) {
        this.title = activity.getString(titleRes);
        this.iconRes = iconRes;
        this.action = action;
    }
}
