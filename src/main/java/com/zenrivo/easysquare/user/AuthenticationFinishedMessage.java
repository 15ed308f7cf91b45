package com.zenrivo.easysquare.user;

/**
 * EventBus event posted when an authentication call has finished.
 */
public class AuthenticationFinishedMessage {
}
