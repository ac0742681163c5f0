package de.lorvenix.gba.event;

/**
 * Signals that access to the wifi state has been granted
 */
public class WifiStateAccessGrantedEvent {
}
