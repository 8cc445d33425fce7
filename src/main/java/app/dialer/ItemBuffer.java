/*
 * Holds a label string and two untyped lists, all starting empty; the constructor sets this same
 * empty state whatever kind value it receives.
 */
package app.dialer;

import java.util.ArrayList;

public final class ItemBuffer {

    public String label;
    public final ArrayList items;
    public final ArrayList subItems;

    public ItemBuffer(int kind) {
        if (kind != 1) {
            this.label = "";
            this.items = new ArrayList();
            this.subItems = new ArrayList();
        } else {
            this.label = "";
            this.items = new ArrayList();
            this.subItems = new ArrayList();
        }
    }
}
