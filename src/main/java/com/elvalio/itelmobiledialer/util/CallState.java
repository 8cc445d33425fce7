package com.elvalio.itelmobiledialer.util;

public enum CallState { IDLE, INVITE, _183_PROGRESS, _200_OK, DISCONNECT }
