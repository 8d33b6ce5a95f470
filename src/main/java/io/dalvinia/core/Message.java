/*
 * Immutable holder for one notification's sender name, text, avatar URL and date, set once by the
 * constructor and read through getters; nothing here checks any of them for null.
 */
package io.dalvinia.core;

import java.util.Date;

public class Message {

    private final String name;
    private final String text;
    private final String avatarUrl;
    private final Date date;

    public Message(String name, String text, String avatarUrl, Date date) {
        this.name = name;
        this.text = text;
        this.avatarUrl = avatarUrl;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Null when the message came without a date.
     */
    public Date getDate() {
        return date;
    }
}
