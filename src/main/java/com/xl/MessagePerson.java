/*
 * A plain field holder for one conversation summary.
 */
package com.xl;

/**
 * 消息类.
 *
 */
public class MessagePerson {
    String id;
    String nick;
    String headmd5;
    String lastMsg;
    String lastMsgDate;
    String unreadMsgCount;
}
