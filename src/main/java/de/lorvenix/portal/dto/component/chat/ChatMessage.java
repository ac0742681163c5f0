package de.lorvenix.portal.dto.component.chat;

import java.io.Serializable;

/**
 * A message the chat server returns for an upload
 */
public class ChatMessage implements Serializable {
}
