package de.lorvenix.gba.event;

/**
 * event requesting a new push token, it
 * needs no information
 */
public class GetPushTokenEvent {
}
