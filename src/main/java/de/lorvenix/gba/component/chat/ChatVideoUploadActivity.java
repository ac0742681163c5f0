/*
 * Keys of the intent extras for a chat video upload: file uri, chat id, chat password and display
 * name.
 */
package de.lorvenix.gba.component.chat;

/**
 * Extras of a chat video upload.
 */
public class ChatVideoUploadActivity {
    public static final String PARA_FILE_URI = "fileUri";
    public static final String PARA_CHAT_ID = "chatId";
    public static final String PARA_CHAT_PASSWD = "chatPasswd";
    public static final String PARA_DISPLAYNAME = "displayName";
}
