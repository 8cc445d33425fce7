/*
 * Accessibility command that sets one fixed state on a SideSheetBehavior when performed; it
 * ignores the view and arguments and always reports the action as handled.
 */
package app.sidesheet;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class StateChangeAction implements AccessibilityViewCommand {

  public final SideSheetBehavior behavior;
  public final int state;

  public StateChangeAction(SideSheetBehavior behavior, int state) {
    this.behavior = behavior;
    this.state = state;
  }

  @Override
  public boolean perform(View view, CommandArguments arguments) {
    behavior.setState(state);
    return true;
  }
}
