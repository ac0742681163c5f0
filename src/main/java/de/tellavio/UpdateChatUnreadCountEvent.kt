package de.tellavio

/**
 * Holds no fields. Requests the count of unread chat messages from the chat server.
 */
class UpdateChatUnreadCountEvent()
