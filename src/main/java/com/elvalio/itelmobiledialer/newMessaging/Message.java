package com.elvalio.itelmobiledialer.newMessaging;

/** The kinds of IM group updates and the requests that carry them to the switch. */
public final class Message {
    public enum MessageStatus { IM_GROUP_CREATE, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD, IM_GROUP_UPDATE_REMOVE }

    public enum MessageType { IM_GROUP_SUBSCRIBE_SEND, IM_GROUP_UPDATE_SEND }
}
