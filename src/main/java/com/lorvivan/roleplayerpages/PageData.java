/*
 * Serializable value holder for one page: id, title, text, url and a read flag, all set in the
 * constructor; only the id can change afterwards, through resetId.
 */
package com.lorvivan.roleplayerpages;

import java.io.Serializable;

class PageData implements Serializable {
    private String title;
    private String text;
    private String url;
    private boolean read;
    private int id;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Imposta l'id a -1.
     */
    public void resetId() {
        id = -1;
    }

    /**
     * No argument is checked; null strings are stored as given.
     */
    public PageData(int id, String title, String text, String url, boolean read) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.url = url;
        this.read = read;
    }
}
