/*
 * Runnable whose action is chosen by kind, with target cast to a different type in each case. Kind
 * 0 shows a not-connected toast on the activity of the SubmitClickListener2 held by a
 * BackgroundTask. Kinds 1 and 2 show a toast on a MenuBuilder's context. Any other kind logs out
 * and disconnects a TopUpLogReportActivity's connection. Only that last case catches exceptions; a
 * wrong target type in the others throws ClassCastException.
 */
package app.topup.ui;

import android.widget.Toast;

import app.dialer.worker.BackgroundTask;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.sabur.k69119.R;
import com.bumptech.glide.AccountProtocol;
import androidx.appcompat.view.menu.MenuBuilder;

public final class UiActionRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public UiActionRunnable(int type, Object sender) {

        kind = type;
        target = sender;
    }


    @Override
    public void run() {
        switch (kind) {

            case 0:
                Toast.makeText(((SubmitClickListener2) (((BackgroundTask) target).target)).activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                break;

            case 1:
                Toast.makeText(((MenuBuilder) target).getContext(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                break;

            case 2:
                Toast.makeText(((MenuBuilder) target).getContext(), R.string.update_failed_alert, Toast.LENGTH_LONG).show();
                break;

            default:
                try {
                    // The logout is sent only while the socket is usable, but disconnect runs
                    // either way; any exception is printed and swallowed.
                    if (((TopUpLogReportActivity) target).connection.isConnected()) {

                        AccountProtocol.sendTopUpLogout(((TopUpLogReportActivity) target).connection.socket, TopUpConnection.userName, AccountProtocol.md5Hex(((TopUpLogReportActivity) target).connection.password + TopUpConnection.userName + TopUpConnection.secret));
                    }
                    ((TopUpLogReportActivity) target).connection.disconnect();

                    break;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
        }
    }
}
