/*
 * Value object for one stored attachment: its file location, whether it is an image or another
 * file, the time it was added, its size, and the kind and id of the record that owns it, with name
 * and row id kept in NamedEntry fields. The seven-argument constructor leaves id unset for rows
 * not yet stored, and the eight-argument one also sets it.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.net.Uri;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class Attachment extends NamedEntry {
    private AttachmentType type;
    /**
     * Milliseconds since the epoch, taken from Calendar when the attachment is saved.
     */
    private long time;
    /**
     * File length in bytes at save time.
     */
    private long size;
    private Uri uri;
    /**
     * Kind and attachmentId together select the owning record that the attachment list is queried
     * by.
     */
    private int kind;
    private long attachmentId;

    public enum AttachmentType {
        Image,
        File,
    }

    public enum AttachmentOwner {
        Project
    }

    public Attachment(
            int kind,
            long attachmentId,
            AttachmentType type,
            String name,
            long time,
            long size,
            Uri uri) {

        this.kind = kind;
        this.attachmentId = attachmentId;
        this.name = name;
        this.time = time;
        this.size = size;
        this.uri = uri;
        this.type = type;
    }

    public Attachment(
            int kind,
            long attachmentId,
            AttachmentType type,
            String name,
            long time,
            long size,
            Uri uri,
            long id) {

        this.kind = kind;
        this.attachmentId = attachmentId;
        this.name = name;
        this.time = time;
        this.size = size;
        this.uri = uri;
        this.type = type;
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() { return uri; }

    public int getKind() {
        return kind;
    }

    public AttachmentType getType() {
        return type;
    }

    public long getAttachmentId() {
        return attachmentId;
    }
}
