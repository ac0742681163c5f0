package de.lorvenix.gba.event;

/**
 * Signals that the app may ask the user for a review
 */
public class ProposeReviewEvent {
}
