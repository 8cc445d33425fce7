/*
 * Applies call-screen broadcasts to the CallFrameGUIActivity passed in at construction. An intent
 * is checked in a fixed order: a duration extra updates the timer text and returns; otherwise a
 * status extra updates the status label and may switch the screen to its connected layout or end
 * the call; otherwise finish or stop extras end the call. Any exception while updating the screen
 * is logged and swallowed, so a bad intent never reaches the broadcast dispatcher.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import audio.RtpPacketHandler;

import kotlin.jvm.internal.Intrinsics;

import com.sabur.k69119.R;

import kotlin.text.StringsKt;

import logging.Logger2;

public final class CallBroadcastReceiver extends BroadcastReceiver {
  public final CallFrameGUIActivity activity;

  public CallBroadcastReceiver(CallFrameGUIActivity callFrameGUIActivity) {
    this.activity = callFrameGUIActivity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    Logger2.instance.debug("onReceive from " + this.activity.getLocalClassName());
    CallFrameGUIActivity callFrameGUIActivity = this.activity;
    if (intent != null) {
      try {
        String stringExtra = intent.getStringExtra("display_duration");
        if (stringExtra != null) {
          // Identical strings are skipped, so the tick counter advances only when the displayed
          // time really changes.
          if (!Intrinsics.areEqual(stringExtra, callFrameGUIActivity.durationText.getText().toString())) {
            callFrameGUIActivity.durationText.setText(stringExtra);
            // When the counter reaches the limit, call info is refreshed and the counter goes to 0
            // and then 1, so with a limit of 10 the next refresh comes 10 changes later.
            if (callFrameGUIActivity.durationTickCount == callFrameGUIActivity.durationTickLimit) {
              callFrameGUIActivity.refreshCallInfo();
              callFrameGUIActivity.durationTickCount = 0;
            }
            callFrameGUIActivity.durationTickCount++;
          }
          // A duration intent is not checked for status or finish extras.
          return;
        }
        String stringExtra2 = intent.getStringExtra("display_status");
        if (stringExtra2 == null) {
          if (intent.getStringExtra("call_finish") != null) {
            callFrameGUIActivity.endCall();
          }
          if (intent.getStringExtra("stop_dialogue") != null) {
            callFrameGUIActivity.endCall();
          }
        } else {
          callFrameGUIActivity.statusText.setText(stringExtra2);
          // This is a case-sensitive substring match against the localized resource text, not an
          // equality test.
          if (StringsKt.contains(stringExtra2, callFrameGUIActivity.getString(R.string.connected), false)) {
            callFrameGUIActivity.callConnected = true;
            // 0 is AudioManager.STREAM_VOICE_CALL, so the volume keys adjust call volume; the
            // visibility values below are View.INVISIBLE (4) and View.VISIBLE (0).
            callFrameGUIActivity.setVolumeControlStream(0);
            callFrameGUIActivity.findViewById(R.id.accept_decline_button_space).setVisibility(4);
            callFrameGUIActivity.findViewById(R.id.endcall_button_space).setVisibility(0);
            callFrameGUIActivity.onCallConnected();
          } else if (StringsKt.contains(stringExtra2, callFrameGUIActivity.getString(R.string.call_end), false)) {
            callFrameGUIActivity.endCall();
          }
          // This check is separate from the if/else above, so a connected status also resets the
          // RTP decode count and shows the in-call controls.
          if (StringsKt.contains(stringExtra2, callFrameGUIActivity.getString(R.string.connected), false)) {
            RtpPacketHandler.resetDecodedCount();
            callFrameGUIActivity.callControlsView.setVisibility(0);
            callFrameGUIActivity.showCallState(CallFrameGUIActivity.callState);
          }
          if (StringsKt.contains(stringExtra2, callFrameGUIActivity.getString(R.string.call_progressing), false)) {
            callFrameGUIActivity.showCallState(CallFrameGUIActivity.callState);
          }
        }
      } catch (Exception e) {
        Logger2.instance.error(e, "onReceive");
      }
    }
  }
}
