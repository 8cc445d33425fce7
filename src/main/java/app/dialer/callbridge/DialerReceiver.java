/*
 * Routes broadcasts to the dialer service, with the integer mode fixed at construction choosing
 * the handler: outgoing-call interception (0), the service's alarm callback (1), arming a one-shot
 * skip of the next intercepted call (2), network-change handling (3), screen on/off handling (4),
 * and, for any other value, a command bus keyed by intent extras. Handlers read and change shared
 * state on the service and static fields of SIPProvider, DialerService and StunProvider. Longer
 * work goes to the service's handler, its executor or new threads, so onReceive itself stays
 * short. The interception, connectivity, screen and command handlers catch and log any exception
 * instead of letting it leave onReceive. refreshSip is a separate entry that either refreshes or
 * reconnects the SIP provider depending on mode.
 */
package app.dialer.callbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.inputmethod.CallbackDispatcher;
import audio.DtmfSender;
import audio.MediaDataPlayer;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPacketState;
import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;
import com.elvalio.itelmobiledialer.signalling.SipRequestThread;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.AppCleanup;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.sabur.k69119.R;
import logging.Logger2;

/**
  The DialerReceiver class extends BroadcastReceiver and operates in different mode
  based on the mode passed in its constructor.
  **/

public final class DialerReceiver extends BroadcastReceiver{

    /**
      The DialerService class's reference.
    **/
    public final DialerService service;

    /**
      The mode of this BroadcastReceiver.
    **/
    public final int mode;

    /**
     * Matches case 0 in onReceive, the outgoing-call interception mode.
     */
    public static final int MODE_DEFAULT=0;

    /**
      Constructs a DialerReceiver with the passed DialerService instance and mode value.
      @param service the object of DialerService class.
      @param mode the mode of the BroadcastReceiver.
      **/
    public DialerReceiver(DialerService service, int mode){
        this.mode=mode;
        this.service=service;
    }

    /**
     * Dispatch depends only on the mode chosen at construction, not on the intent's action; modes
     * 3 and 4 check the action themselves, while modes 0, 1 and 2 act on whatever intent is
     * delivered to this instance.
     */
    @Override
    public final void onReceive(Context context, Intent intent){
        switch(mode){
            case 0:{
                handleOutgoingCall(context, intent);
            }break;
            case 1:{
                service.onAlarm();
            }break;
            case 2:{
                //Flag for skipping the next intercepted outgoing call
                DialerService.skipNextOutgoingCall=true;
            }break;
            case 3:{
                handleConnectivityChange(intent);
            }break;
            case 4:{
                try{
                    // An action other than screen on or screen off falls through both branches and
                    // does nothing; a null action throws and lands in the catch below.
                    if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                        Logger2.debug("Screen is ON:  %s", Intent.ACTION_SCREEN_ON);
                        // Cancels the service's pending alarm intent when the screen turns on;
                        // skipped while the service has no alarm manager.
                        if(service.alarmManager!=null) service.alarmManager.cancel(service.alarmIntent);
                        // Resuming is only possible for a live registration thread that is paused;
                        // a missing provider, a missing or dead thread, or a live unpaused thread
                        // enters this block and returns without reaching the resume code.
                        if(service.sipProvider==null || service.sipProvider.registrationThread==null || !service.sipProvider.registrationThread.isAlive() || service.sipProvider.registrationThread==null || !service.sipProvider.registrationThread.paused){
                            // Within the block above, a restart happens when the provider or
                            // thread is missing or dead, or the live thread's running flag is
                            // cleared; a live, running, unpaused thread is left untouched.
                            if(service.sipProvider==null || service.sipProvider.registrationThread==null || !service.sipProvider.registrationThread.isAlive() || !service.sipProvider.registrationThread.running || service.sipProvider.registrationThread.paused){
                                Logger2.info("screenOnOffReceiver restarting SIPProvider");
                                service.restartSipProvider();
                            }
                            // Returning here keeps the resume step below for the live-and-paused
                            // case only.
                            return;
                        }
                        Logger2.info("screenOnOffReceiver resuming registration");
                        SipRegistrationThread registrationThread=service.sipProvider.registrationThread;
                        if(registrationThread!=null){
                            Logger2.verbose("Resuming registration");
                            // paused is cleared before notify so a waiter woken on the thread's
                            // monitor already sees it false; notify requires holding that monitor,
                            // hence the synchronized block, or it throws
                            // IllegalMonitorStateException.
                            registrationThread.paused=false;
                            synchronized(registrationThread) {
                                registrationThread.notify();
                            }
                        }
                    }
                    else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                        Logger2.debug("Screen is OFF:  %s", Intent.ACTION_SCREEN_OFF);
                        // Everything needed on screen off is left to the service's onScreenOff.
                        service.onScreenOff();
                    }
                }catch(Exception e){
                    Logger2.error(e);
                }
            }break;
            // Command mode: the extra keys are tested in this fixed order and only the first one
            // present runs, so an intent carrying several command keys acts on the earliest only.
            default:{
                try{
                    Bundle bundle=intent.getExtras();
                    if(bundle!=null){
                        // requesttype is compared case-insensitively and posts one of three
                        // prebuilt service tasks to the service handler; a null or unknown value
                        // is ignored.
                        if(bundle.containsKey("requesttype")){
                            String requestType=bundle.getString("requesttype");
                            if(requestType!=null){
                               if(requestType.equalsIgnoreCase("signup")){
                                   service.handler.post(service.signupTask);
                               }
                               else if(requestType.equalsIgnoreCase("voicecall")){
                                   service.handler.post(service.voiceCallTask);
                               }
                               else if(requestType.equalsIgnoreCase("pinverification")){
                                   service.handler.post(service.pinVerificationTask);
                               }
                            }
                        }else if(bundle.containsKey("shownumber")){
                            String numberToShow=bundle.getString("shownumber");
                            service.broadcast("com.elvalio.itelmobiledialer.message.update_number", numberToShow);
                        }else if(bundle.containsKey("startcall")){
                            String number=bundle.getString("startcall");
                            // The last startCall argument picks the call kind: 0 here and for the
                            // extension shortcuts below, 1 for the video variant.
                            DialerService.startCall(service, number, 0);
                        }else if(bundle.containsKey("startvideocall")){
                            String number=bundle.getString("startvideocall");
                            DialerService.startCall(service, number, 1);
                        }
                        else if(bundle.containsKey("callivr")){
                            // An extension of length 0 means none is configured, so no call is
                            // placed; voicemail and support below use the same guard.
                            if(StunProvider.getStunInfo2().IVR_EXTENSION.length==0){
                                return;
                            }
                            String number=StunProvider.getStunInfo2().IVR_EXTENSION.toString();
                            DialerService.startCall(service, number, 0);
                        }else if(bundle.containsKey("callvoicemail")){
                            if(StunProvider.getStunInfo2().VOICE_MAIL_EXTENSION.length==0){
                                return;
                            }
                            String number=StunProvider.getStunInfo2().VOICE_MAIL_EXTENSION.toString();
                            DialerService.startCall(service, number, 0);
                        }else if(bundle.containsKey("callsupport")){
                            if(StunProvider.getStunInfo2().SUPPORT_EXTENSION.length==0){
                                return;
                            }
                            String number=StunProvider.getStunInfo2().SUPPORT_EXTENSION.toString();
                            DialerService.startCall(service, number, 0);
                        }
                        else if(bundle.containsKey("acceptcall")){
                            // Accepting reuses startCall with an empty number and the provider's
                            // current callType instead of a number from the intent.
                            DialerService.startCall(service, "", service.sipProvider.callType);
                        }
                        else if(bundle.containsKey("rejectcall")){
                            // Rejection runs as ServiceWorkerThread mode 1 on a new thread, off
                            // the receiver thread.
                            new ServiceWorkerThread(service, 1).start();
                        }
                        else if(bundle.containsKey("sendsms")){
                            String[] numberList=bundle.getStringArray("to1");
                            String message=bundle.getString("compose");
                            // Messages go out only while a provider exists, it is registered and a
                            // recipient list was given; each recipient is normalised against the
                            // user's own number and empty results are skipped.
                            if(service.sipProvider!=null && SIPProvider.registered && numberList!=null){
                                for(int i=0; i<numberList.length; i++){
                                    String number=DialerUtil.formatNumber(numberList[i], service.getUserNumber());
                                    SipPacketState messageSender=service.sipProvider.packetState;
                                    if(number!=null && number.length()!=0){
                                        // Every recipient uses the provider's single
                                        // SipPacketState; its buffer is reset before each request
                                        // thread is started on it.
                                        messageSender.buffer.reset();
                                        new SipRequestThread(messageSender, number, message).start();
                                    }
                                }
                            }
                        }else if(bundle.containsKey("startsms")){
                            String number=bundle.getString("startsms");
                            DialerService.startSms(service, number);
                        }else if(bundle.containsKey("creategroup")){
                            String[] numberSubject=bundle.getStringArray("creategroup");
                            // Index 0 holds a semicolon-separated member list and index 1 the
                            // subject; the first member is passed as the group id and the whole
                            // list as members, so "a;b;c" gives id "a" and members "a;b;c".
                            String members=numberSubject[0];
                            String[] memberParts=members.split(";");
                            service.sipProvider.messenger.sendGroupUpdate(memberParts[0], numberSubject[1], "", members,
                                    Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
                        }else if(bundle.containsKey("startims")){
                            bundle.getString("startims");
                            DialerService.startIms(service);
                        }else if(bundle.containsKey("outgoingmessage")){
                            String[] destinationMessage=bundle.getStringArray("outgoingmessage");
                            // Index 0 is the destination and index 1 the text; a null array or an
                            // empty destination drops the message, and the final flag marks the
                            // group variant below.
                            if(destinationMessage!=null && destinationMessage[0]!=null && destinationMessage[0].length()!=0){
                                service.sipProvider.messenger.sendMessage(destinationMessage[0], destinationMessage[1], false);
                            }
                        }else if(bundle.containsKey("outgoinggroupmessage")){
                            String[] destinationMessage=bundle.getStringArray("outgoinggroupmessage");
                            if(destinationMessage!=null && destinationMessage[0]!=null && destinationMessage[0].length()!=0){
                                service.sipProvider.messenger.sendMessage(destinationMessage[0], destinationMessage[1], true);
                            }
                        }else if(bundle.containsKey("changegroupname")){
                            String[] groupSubject=bundle.getStringArray("changegroupname");
                            if(groupSubject!=null && groupSubject[0]!=null && groupSubject[0].length()!=0){
                                // The group id fills both the first and third positions, with the
                                // new subject second and an empty member list.
                                service.sipProvider.messenger.sendGroupUpdate(groupSubject[0], groupSubject[1], groupSubject[0], "",
                                        Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
                            }
                        }else if(bundle.containsKey("addgroupmember")){
                            String[] groupMember=bundle.getStringArray("addgroupmember");
                            if(groupMember!=null && groupMember[0]!=null && groupMember[0].length()!=0){
                                // Adds the member at index 1 to the group at index 0; removal
                                // below uses the same layout with the remove status.
                                service.sipProvider.messenger.sendGroupUpdate(groupMember[0], "", groupMember[0], groupMember[1],
                                        Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
                            }
                        }else if(bundle.containsKey("removegroupmember")){
                            String[] groupMember=bundle.getStringArray("removegroupmember");
                            if(groupMember!=null && groupMember[0]!=null && groupMember[0].length()!=0){
                                service.sipProvider.messenger.sendGroupUpdate(groupMember[0], "", groupMember[0], groupMember[1],
                                        Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
                            }
                        }
                        else if(bundle.containsKey("leavegroup")){
                            String groupID=bundle.getString("leavegroup");
                            // Leaving a group is sent as a remove-member update whose member is
                            // the user's own number.
                            service.sipProvider.messenger.sendGroupUpdate(groupID, "", groupID, service.getUserNumber(),
                                    Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
                        }
                        else if(bundle.containsKey("changestatus")){
                            // Status changes are posted only while a provider exists and it is
                            // registered; otherwise the request is dropped.
                            if(service.sipProvider!=null && SIPProvider.registered){
                                service.handler.post(service.statusTask);
                            }
                        }
                        else if(bundle.containsKey("get_rate_duration")){
                            String dialedNumber=bundle.getString("get_rate_duration");
                            if(dialedNumber!=null){
                                // With rate queries disabled nothing is posted; otherwise a
                                // DialerTask in mode 1 builds and sends the rate INFO request on
                                // the handler's thread.
                                if(!SIPProvider.rateQueryEnabled){
                                    return;
                                }
                                service.handler.post(new DialerTask(service, dialedNumber, 1));
                            }
                        }
                        else if(bundle.containsKey("from_call")){
                            String token=bundle.getString("from_call");
                            if(token!=null){
                                if("start_bluetooth".equals(token)){
                                    AudioManager audioManager=MediaDataPlayer.getInstance(service.sipProvider).audioManager;
                                    // Bluetooth SCO is started before SCO routing is switched on,
                                    // and on stop routing is switched off before SCO is stopped.
                                    audioManager.startBluetoothSco();
                                    audioManager.setBluetoothScoOn(true);
                                }
                                else if("stop_bluetooth".equals(token)){
                                    AudioManager audioManager=MediaDataPlayer.getInstance(service.sipProvider).audioManager;
                                    audioManager.setBluetoothScoOn(false);
                                    audioManager.stopBluetoothSco();
                                }
                                else if("start_speaker".equals(token)){
                                    MediaDataPlayer mediaDataPlayer=MediaDataPlayer.getInstance(service.sipProvider);
                                    // After each speaker switch, in either direction, the player's
                                    // echo canceller is reset when one exists.
                                    mediaDataPlayer.audioManager.setSpeakerphoneOn(true);
                                    WebRTCEchoCanceller webrtcEchoCanceller=mediaDataPlayer.echoCanceller;
                                    if(webrtcEchoCanceller!=null){
                                        webrtcEchoCanceller.resetEchoCancellerPJ();
                                    }
                                }
                                else if("stop_speaker".equals(token)){
                                    MediaDataPlayer mediaDataPlayer=MediaDataPlayer.getInstance(service.sipProvider);
                                    mediaDataPlayer.audioManager.setSpeakerphoneOn(false);
                                    WebRTCEchoCanceller webrtcEchoCanceller=mediaDataPlayer.echoCanceller;
                                    if(webrtcEchoCanceller!=null){
                                        webrtcEchoCanceller.resetEchoCancellerPJ();
                                    }
                                }
                                else if("start_mute".equals(token)){
                                    // Muting only sets a flag on the provider's DTMF sender rather
                                    // than calling the audio manager.
                                    service.sipProvider.dtmfSender.muted=true;
                                }
                                else if("stop_mute".equals(token)){
                                    service.sipProvider.dtmfSender.muted=false;
                                }
                                else if("start_sound".equals(token)){
                                    // starting the sound needs no action here
                                }
                                else if("stop_sound".equals(token)){
                                    // stopping the sound needs no action here
                                }
                                else if("accept".equals(token)){
                                    // Same paths as the acceptcall and rejectcall keys above,
                                    // reached through the from_call token instead.
                                    DialerService.startCall(service, "", service.sipProvider.callType);
                                }
                                else if("reject".equals(token)){
                                    new ServiceWorkerThread(service, 1).start();
                                }
                            }
                        }
                        else if(bundle.containsKey("send_dtmf")){
                            String tone=bundle.getString("send_dtmf");
                            DtmfSender dtmfSender=service.sipProvider.dtmfSender;
                            // Only the first character is used: '*' gives 10, '#' gives 11, and
                            // any other character its offset from '0', so '7' (0x37) gives 7; an
                            // empty string throws and is logged by the outer catch.
                            switch(tone.charAt(0)){
                                case '*': dtmfSender.sendDigit(10);break;
                                case '#': dtmfSender.sendDigit(11);break;
                                default: dtmfSender.sendDigit(tone.charAt(0)-0x30);break;
                            }
                            Logger2.debug("digit Service:  %s", tone.charAt(0));
                        }
                        else if(bundle.containsKey("restart_sip_provider")){
                            service.restartSipProvider();
                        }else if(bundle.containsKey("start_registration")){
                            // The displayed balance is cleared even when there is no provider to
                            // start registration on.
                            service.setBalanceText("");
                            if(service.sipProvider!=null) service.sipProvider.startRegistration();
                        }
                        else if(bundle.containsKey("pauseRegistrationAndSendStunRequest")){
                            // ServiceTask mode 0 runs on its own new thread rather than the
                            // service executor.
                            new Thread(new ServiceTask(service, 0)).start();
                        }
                        else if(bundle.containsKey("send_register")){
                            // SipTimeoutTask mode 0 sends a register and mode 1 below an
                            // unregister, both queued on the service executor.
                            service.executor.execute(new SipTimeoutTask(this, 0));
                        }
                        else if(bundle.containsKey("send_unregister")){
                            service.executor.execute(new SipTimeoutTask(this, 1));
                        }
                        else if(bundle.containsKey("send_subscription") || SIPProvider.registered && bundle.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")){
                            service.executor.execute(new androidx.appcompat.app.ServiceRunnable(this, 9, bundle));
                        }
                        else if(bundle.containsKey("GET_REGISTRATION_STATUS")){
                            // Pushes the static registration state into the service: the balance
                            // label with balance and currency when registered, else an empty
                            // string, then the registered flag and a registered or registering
                            // status text.
                            service.setBalanceText(SIPProvider.registered? service.getString(R.string.balance_colon)+SIPProvider.balance+" "+SIPProvider.currency:"");
                            service.setRegistered(SIPProvider.registered);
                            service.setStatusText(SIPProvider.registered?service.getString(R.string.registered):service.getString(R.string.registering));
                            // The notification is refreshed only when it is already showing, so
                            // this never makes it appear.
                            if(service.notificationVisible) service.showNotification();
                        }
                        else if(bundle.containsKey("CHECK_PIN_VALIDITY")){
                            final String pin=bundle.getString("PIN");
                            final String pass=bundle.getString("pass");
                            if(service.sipProvider!=null){
                                // The pin check is reset and pinValidated cleared before the
                                // verification thread starts, so an earlier result is not read for
                                // this pin.
                                service.sipProvider.resetPinCheck();
                                service.sipProvider.pinValidated=false;
                                (new SipRequestThread(service.sipProvider, pin, pass)).start();
                            }
                        }
                        else if(bundle.containsKey("exit")){
                            // Static app state is cleared before the service stops itself.
                            AppCleanup.clear();
                            service.stopSelf();
                            Logger2.info("service stopped");
                        }else if(bundle.containsKey("SET_TOPUP_CREDENTIALS")){
                            service.setTopupCredentials();
                        }
                    }
                }catch(Exception e){
                    Logger2.error(e);
                }
            }
        }
    }

    /**
     * Runs when dialer integration is set to yes, which is also the default when unset. A pending
     * skip flag or interception switched off lets the native call through and clears the flag, so
     * one skip covers exactly one call; otherwise the number is handed to OutgoingCallDialogue and
     * shown via the update broadcast.
     */
    private void handleOutgoingCall(Context context, Intent intent){
        try{
            if (service.preferences.getInt("integratewithdialer", R.id.integrate_native_yes) == R.id.integrate_native_yes) {
                if (DialerService.skipNextOutgoingCall || !DialerService.interceptOutgoingCalls) {
                    DialerService.skipNextOutgoingCall = false;
                    return;
                }
                String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                // For an ordered outgoing-call broadcast a null result data stops the native call
                // from being placed.
                setResultData(null);
                Intent intent1 = new Intent(context, OutgoingCallDialogue.class);
                intent1.putExtra("phonenumber", phoneNumber);
                service.broadcast("com.elvalio.itelmobiledialer.message.update_number", phoneNumber);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // service, not from an activity.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent1);
            }
        }catch(Exception e){
            Logger2.error(e);
        }
    }

    /**
     * Acts on connectivity broadcasts only; when the local IP has really changed it starts two
     * background threads, one running NetworkDetector with a callback dispatcher that holds this
     * receiver.
     */
    private void handleConnectivityChange(Intent intent){
        try{
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                ByteArray newIP=new ByteArray(DialerUtil.getLocalIp());
                Logger2.log("networkChangeReceiver: oldIP: "+ SIPProvider.localIp+" newIP: "+newIP+"");
                if(newIP.equals(SIPProvider.localIp) || newIP.toString().equals("127.0.0.1")){
                    return;
                }
                // A network code of -1 also suppresses handling.
                if(DialerService.networkCode==-1){
                    return;
                }
                new Thread(new NetworkDetector(service, new CallbackDispatcher(7, this))).start();
                new Thread(new androidx.activity.d_2(17, this)).start();
            }
        }catch(Exception e){
            Logger2.error(e);
        }
    }

    /**
     * In mode 3 with network refresh enabled, a missing provider is restarted first and then, if
     * one exists, told to handle the network change; in any other mode an existing provider
     * reconnects with argument 0 and a missing one is ignored.
     */
    public final void refreshSip(){
        switch (mode){
            case 3:
                try {
                    if (SIPProvider.networkRefreshEnabled) {
                        if (service.sipProvider == null) service.restartSipProvider();
                        // Checked again so the network-change step runs only when the restart left
                        // a provider in place.
                        if (service.sipProvider != null) service.sipProvider.handleNetworkChange();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                if (service.sipProvider != null){
                    service.sipProvider.reconnect(0);
                }
                break;
        }
    }

}
