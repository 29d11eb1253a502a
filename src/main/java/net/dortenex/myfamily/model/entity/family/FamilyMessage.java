package net.dortenex.myfamily.model.entity.family;

import net.dortenex.myfamily.model.network.Response.RFamilyMessage;

/**
 * One chat line of a family. familyMessageId is the local SQLite row id, server_id the server's id
 * (0 while the server has not stored it). Only visible lines (visible 1) are shown and loaded.
 */
public class FamilyMessage {

    private long familyMessageId;
    private long server_id;
    private long authorId;
    private long date;
    private String text;
    private int to;
    private int visible;

    public FamilyMessage() {
    }

    public FamilyMessage(String text, long authorId) {
        setText(text);
        setAuthorId(authorId);
        setDate(System.currentTimeMillis());
        setVisible(1);
    }

    public FamilyMessage(RFamilyMessage message) {
        setText(message.Text);
        setAuthorId(message.AuthorId);
        setDate(message.Date);
        setTo(message.To);
        setVisible(1);
    }

    public long getFamilyMessageId() {
        return familyMessageId;
    }

    public void setFamilyMessageId(long familyMessageId) {
        this.familyMessageId = familyMessageId;
    }

    public long getServer_id() {
        return server_id;
    }

    public void setServer_id(long server_id) {
        this.server_id = server_id;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
