/*
 * One spinner selection callback serves three spinners, and the mode picks which one. Modes 0 and
 * 1 drive the country and transaction-type spinners of a MoneyTransferFragment, and any other mode
 * handles the language spinner of a SettingsActivity. On the transfer form, the fragment's
 * restoring flag suppresses reactions to selections made while saved positions are being
 * reapplied. Mode 1 is the place where that flag is cleared.
 */
package app.dialer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import app.call.proximity.CancelDialogListener;
import app.call.proximity.LanguageRestartListener;
import app.permission.DialogActionListener;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.sabur.k69119.R;
import logging.Logger2;

public final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {
    /**
     * The target is cast according to mode, so passing the wrong kind of object throws
     * ClassCastException on the first selection.
     */
    public final Object target;
    public final int mode;

    public ItemSelectionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)  {
        switch (mode) {
            case 0: {
                MoneyTransferFragment fragment = (MoneyTransferFragment)target;
                // Choosing a new country stores its position and starts a service-type request for
                // it through selectCountry.
                if (!fragment.restoring) {
                    fragment.countryPosition = position;
                    MoneyTransferFragment.selectCountry(fragment, fragment.countryPosition);
                }
                break;
            }
            case 1: {
                MoneyTransferFragment fragment = (MoneyTransferFragment)target;
                if (!fragment.restoring) {
                    String selectedServiceType = (String)fragment.serviceTypes.get(position);
                    fragment.loadAccountTypes(selectedServiceType);
                }
                // The flag is cleared even when the load was skipped, so only the first
                // transaction-type selection after a restore is ignored.
                fragment.restoring = false;
                break;
            }
            default: {
                Logger2.debug("onItemSelected i =  %s", position);
                SettingsActivity activity = (SettingsActivity)target;
                int language_iso_position = activity.preferences.getInt("language_iso_position", 0);
                // Reselecting the language that is already stored does nothing, and the stored
                // preference is not written here. The default of 0 applies when the key is absent.
                if (position != language_iso_position) {
                    Logger2.debug("different language selected  %s", position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog);
                    builder.setMessage(activity.getString(R.string.restart_required_to_change_language));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button, new LanguageRestartListener(activity, position));
                    builder.setNegativeButton(R.string.cancel, new DialogActionListener(2, activity));
                    builder.setOnCancelListener(new CancelDialogListener(0, activity));
                    builder.create().show();
                }
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
