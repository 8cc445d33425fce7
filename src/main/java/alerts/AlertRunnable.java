/*
 * Shows a service message twice: it becomes the service's info text, then appears as a toast with
 * the same text. Kind 0 gives a long toast and any other kind a short one.
 */
package alerts;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;

/** Shows an alert text from the service (posted on its handler). */
public final class AlertRunnable implements Runnable {
    private final DialerService service;
    private final String message;
    private final int kind;

    public AlertRunnable(DialerService service, String message, int kind) {
        this.service = service;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        service.setInfoText(message);
        Toast.makeText(service, message, kind == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
