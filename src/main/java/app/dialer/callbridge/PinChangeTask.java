package app.dialer.callbridge;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class PinChangeTask implements Runnable {

    public final boolean changed;

    public final String username;

    public final String password;

    public final DialerService service;

    public PinChangeTask(DialerService service, boolean changed, String username, String password) {
        this.service = service;
        this.changed = changed;
        this.username = username;
        this.password = password;
    }

    @Override
    public final void run() {
        String newUsername = username;

        if (changed) {
            if (!service.getUsername().equals(newUsername)) {
                Toast.makeText(service, "Your pin is successfully changed.", Toast.LENGTH_LONG).show();
                service.preferences.edit().putString("username", newUsername).putString("password", password)
                        .commit();
            }
        }

        else
            Toast.makeText(service, "Pin information is not valid. Please check.", Toast.LENGTH_LONG).show();
    }
}
