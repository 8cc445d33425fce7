/*
 * Turns broadcast intents into updates of the call screen held in activity. A duration extra
 * updates the timer text and periodically refreshes call info. A status extra updates the status
 * label and, depending on which localized string it contains, shows the in-call controls or ends
 * the call. With neither extra, a finish or stop extra ends the call. Any exception is logged and
 * the intent is dropped.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import audio.RtpPacketHandler;

import com.sabur.k69119.R;

import logging.Logger2;

public final class CallBroadcastReceiver extends BroadcastReceiver {
  public final CallFrameGUIActivity activity;

  public CallBroadcastReceiver(CallFrameGUIActivity callFrameGUIActivity) {
    this.activity = callFrameGUIActivity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    Logger2.instance.debug("onReceive from " + this.activity.getLocalClassName());
    if (intent != null) {
      try {
        String duration = intent.getStringExtra("display_duration");
        if (duration != null) {
          // Only a changed duration counts as a tick, so repeated identical texts never advance
          // the counter.
          if (!duration.equals(activity.durationText.getText().toString())) {
            activity.durationText.setText(duration);
            // After the reset the counter is bumped to 1, so with a limit of 10 call info is
            // refreshed on every 10th changed duration.
            if (activity.durationTickCount == activity.durationTickLimit) {
              activity.refreshCallInfo();
              activity.durationTickCount = 0;
            }
            activity.durationTickCount++;
          }
          // A duration intent ends handling here, and any status or finish extras on it are
          // ignored.
          return;
        }
        String status = intent.getStringExtra("display_status");
        if (status == null) {
          if (intent.getStringExtra("call_finish") != null) {
            activity.endCall();
          }
          if (intent.getStringExtra("stop_dialogue") != null) {
            activity.endCall();
          }
        } else {
          activity.statusText.setText(status);
          if (status.contains(activity.getString(R.string.connected))) {
            activity.callConnected = true;
            activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            activity.findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
            activity.onCallConnected();
          } else if (status.contains(activity.getString(R.string.call_end))) {
            activity.endCall();
          }
          if (status.contains(activity.getString(R.string.connected))) {
            RtpPacketHandler.resetDecodedCount();
            activity.callControlsView.setVisibility(View.VISIBLE);
            activity.showCallState(CallFrameGUIActivity.callState);
          }
          if (status.contains(activity.getString(R.string.call_progressing))) {
            activity.showCallState(CallFrameGUIActivity.callState);
          }
        }
      } catch (Exception e) {
        Logger2.instance.error(e, "onReceive");
      }
    }
  }
}
