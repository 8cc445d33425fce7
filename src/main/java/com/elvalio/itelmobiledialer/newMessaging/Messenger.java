package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Declarations only, for DialerReceiver to compile: issue 8 (worktree wt8) writes the IM sender. */
public final class Messenger {
    public final SIPProvider provider;

    public Messenger(SIPProvider provider) { this.provider = provider; }

    public void sendMessage(String to, String text, boolean group) { }

    public void sendGroupUpdate(String groupId, String subject, String to, String members, Message.MessageStatus status, Message.MessageType type) { }
}
