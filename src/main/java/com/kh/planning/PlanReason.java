/*
 * Holds one reason record as mutable fields: an int id, a long creation value, the text and a
 * digest string, each read and written through a plain getter and setter with no checks.
 */
package com.kh.planning;

public class PlanReason {
    private int Id;
    private long Creation;
    private String Text;
    private String Digest;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public long getCreation() {
        return Creation;
    }

    public void setCreation(long creation) {
        Creation = creation;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public String getDigest() {
        return Digest;
    }

    public void setDigest(String digest) {
        Digest = digest;
    }
}
