/*
 * Data holder for one feedback entry, linked to an answer by answerId. A single constructor sets
 * all seven public mutable fields, and toString renders them as a framed multi-line block.
 */
package com.renratix.models;

public class Feedback {

    /**
     * These are the line break and left-margin marker that begin or end every line toString
     * writes.
     */
    private static final String BACKCHAR = "\n";
    private static final String COLUMN_MARKER = "| ";

    public int id;
    public int answerId;
    public int position;
    public String text;
    public String createdAt;
    public String name;
    public int authorId;

    public Feedback(int id, int answerId, int position, String text, String createdAt, String name, int authorId) {

        this.id = id;
        this.answerId = answerId;
        this.position = position;
        this.text = text;
        this.createdAt = createdAt;
        this.name = name;
        this.authorId = authorId;
    }

    @Override
    public String toString() {
        String toStr = "+- Feedback -" + BACKCHAR;
        toStr += COLUMN_MARKER + "id        :" + id + BACKCHAR;
        toStr += COLUMN_MARKER + "answerId  :" + answerId + BACKCHAR;
        toStr += COLUMN_MARKER + "position  :" + position + BACKCHAR;
        toStr += COLUMN_MARKER + "text      :" + text + BACKCHAR;
        toStr += COLUMN_MARKER + "createdAt :" + createdAt + BACKCHAR;
        toStr += COLUMN_MARKER + "name      :" + name + BACKCHAR;
        toStr += COLUMN_MARKER + "authorId  :" + authorId + BACKCHAR;
        toStr += "+---";
        return toStr;
    }
}
