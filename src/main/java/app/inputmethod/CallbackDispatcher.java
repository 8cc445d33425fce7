/*
 * Serves as one callback object for three roles, chosen by the kind value and the type of target
 * given to the constructor. It turns rich content committed by an input method into a
 * ContentInfoCompat for the target View, it reacts to network events for the dialer service, and
 * it clicks a bottom-sheet drag handle as an accessibility action. Only handleEvent looks at kind.
 * The other two methods cast target directly, so each use needs a target of the matching type or a
 * ClassCastException follows.
 */
package app.inputmethod;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.dialer.callbridge.DialerReceiver;
import app.dialer.callbridge.NetworkDetector;
import app.dialer.callbridge.StunCallback;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.DialerUtil;

import config.SignalingConfig;
import logging.Logger2;
import tasks.DelayedStartTask;

public final class CallbackDispatcher implements AccessibilityViewCommand, InputConnectionCompat.OnCommitContentListener, StunCallback {
    /**
     * Selects the branch of handleEvent: 6 treats target as a DialerService, and any other value
     * treats it as a DialerReceiver.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    public final boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int flags, Bundle opts) {
        View view = (View) this.target;
        // Bit 1 is the grant-read-URI-permission flag. On API 25 and up, the permission is
        // requested before the URI is passed on, and a failed request rejects the commit by
        // returning false.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                inputContentInfoCompat.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) inputContentInfoCompat.unwrap();
            // Copies the extras so the caller's Bundle is left unchanged when the framework info
            // object is added.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ClipData clip = new ClipData(inputContentInfoCompat.getDescription(), new ClipData.Item(inputContentInfoCompat.getContentUri()));
        // Source 2 marks the content as coming from an input method.
        ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clip, 2);
        builder.setLinkUri(inputContentInfoCompat.getLinkUri());
        builder.setExtras(opts);
        // performReceiveContent returns the part the view did not consume, so null means it took
        // everything and the commit counts as handled.
        return ViewCompat.performReceiveContent(view, builder.build()) == null;
    }

    public final void handleEvent(int event) {
        switch (kind) {
            case 6:
                DialerService dialerService = (DialerService) target;
                dialerService.updateNetworkState();
                // In modes 104 and 107, a failed connection check starts a DelayedStartTask only
                // when the counter's last digit is odd. For example, 47 gives 7 and starts it,
                // while 48 gives 8 and does not. A negative counter gives a negative remainder,
                // which never matches.
                if (DialerService.signalingMode == 104 || DialerService.signalingMode == 107) {
                    if (!ConnectionNotifier.checkConnection()) {
                        int lastDigit = DialerUtil.getCounter() % 10;
                        if (lastDigit == 1 || lastDigit == 3 || lastDigit == 5 || lastDigit == 7 || lastDigit == 9) {
                            new Thread(new DelayedStartTask(3)).start();
                        }
                    }
                }
                // In debug mode the check runs only for its side effects in these four modes, and
                // its result is ignored.
                if (SIPProvider.debug) {
                    if (DialerService.signalingMode == 102 || DialerService.signalingMode == 103 || DialerService.signalingMode == 105 || DialerService.signalingMode == 106) {
                        ConnectionNotifier.checkConnection();
                    }
                }
                return;
            default:
                DialerService service = ((DialerReceiver) target).service;
                try {
                    if (service.sipProvider != null) {
                        service.sipProvider.retryCount = 0;
                        int code = NetworkDetector.toNetworkCode(event);
                        // The network code is appended only when it is non-zero: opcode 5 with
                        // code 2 gives STUN_INFO_5_2, and code 0 gives STUN_INFO_5. Stored STUN
                        // info is loaded only if that file exists in the app's files directory.
                        String stunFileName = "STUN_INFO_" + service.getOpcode();
                        if (code != 0) {
                            stunFileName = stunFileName + "_" + code;
                        }
                        if (service.getFileStreamPath(stunFileName).exists()) {
                            SIPProvider provider = service.sipProvider;
                            int networkCode = NetworkDetector.toNetworkCode(event);
                            StunProvider stunProvider = provider.stunProvider;
                            if (stunProvider != null) {
                                stunProvider.loadStunInfoForNetwork(networkCode);
                            }
                        }
                        if (DialerService.signalingMode == 103) {
                            // For a non-negative stored value, the remainder keeps the solution in
                            // 0 to 3. A missing preference gives 0.
                            SignalingConfig.signalingSolution = service.preferences.getInt("sig_sol", 0) % 4;
                        }
                    }
                    if (service.sipProvider != null) {
                        Logger2.info("resuming registration");
                        SipRegistrationThread sipRegistrationThread = service.sipProvider.registrationThread;
                        if (sipRegistrationThread != null) {
                            Logger2.debug("Resuming registration");
                            // The pause flag is cleared before the notify. notify must run while
                            // holding the thread object's monitor, or it throws
                            // IllegalMonitorStateException.
                            sipRegistrationThread.paused = false;
                            synchronized (sipRegistrationThread) {
                                sipRegistrationThread.notify();
                            }
                        }
                        service.sipProvider.startRegistration(60);
                    }
                } catch (Exception e) {
                    // Any failure on the network-event path is logged here and not passed to the
                    // caller.
                    Logger2.error(e);
                }
                return;
        }
    }

    @Override
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        BottomSheetDragHandleView bottomSheetDragHandleView = (BottomSheetDragHandleView) target;
        // The drag handle's click result becomes the command's result, and the arguments are
        // ignored.
        return bottomSheetDragHandleView.performClick();
    }
}
