package de.lorvenix.gba.event;

/**
 * Signals that access to the camera has been granted
 */
public class CameraAccessGrantedEvent {
}
