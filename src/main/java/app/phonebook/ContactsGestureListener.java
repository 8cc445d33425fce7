/*
 * Turns scroll gestures over the contacts side index into updates on the fragment. In mode 0, each
 * scroll moves the static indexScrollX and indexScrollY offsets shared through ContactsFragment.
 * It calls onSideIndexScroll while both offsets are non-negative and hides the index overlay on an
 * up event.
 */
package app.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

public final class ContactsGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final int mode;
    public final ContactsFragment fragment;

    /**
     * @param mode 0 tracks scrolling over the side index, other values only use the default handling
     */
    public ContactsGestureListener(ContactsFragment fragment, int mode) {
        super();
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims every down event, so a handler that returns this result keeps receiving the rest
        // of the gesture.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        switch (mode) {
            case 0:
                // A distance is the previous position minus the current one, so subtracting it
                // moves the offset with the finger. For example, indexScrollY 100 and distanceY 10
                // gives 90.
                ContactsFragment.indexScrollX = ContactsFragment.indexScrollX - distanceX;
                ContactsFragment.indexScrollY = ContactsFragment.indexScrollY - distanceY;
                // A negative offset on either axis skips the fragment update for this event.
                if (ContactsFragment.indexScrollX >= 0 && ContactsFragment.indexScrollY >= 0) {
                    fragment.onSideIndexScroll();
                }
                if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                    fragment.indexOverlay.setVisibility(View.INVISIBLE);
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            default:
                return super.onScroll(e1, e2, distanceX, distanceY);

        }
    }
}
