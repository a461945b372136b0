/*
 * Plain record for a crossroad tied to a journey: a journey id, its own id, a name with a separate
 * cleanName, and a type string, all set by the constructor and left public. toString lists them in
 * the boxed text layout the other journey records use.
 */
package com.renratix.models.journey;

public class Crossroad {
    public int journeyId;
    public int id;
    public String name;
    public String cleanName;
    public String type;

    private static final String COLUMN_MARKER = "| ";
    private static final String BACKCHAR = "\n";

    public Crossroad(int journeyId, int id, String name, String cleanName, String type) {
        this.journeyId = journeyId;
        this.id = id;
        this.name = name;
        this.cleanName = cleanName;
        this.type = type;
    }

    /**
     * Builds a "+- Crossroad -" header, one "| "-prefixed line per field, then the "+---" footer;
     * null strings print as "null".
     */
    @Override
    public String toString() {
        String displayedText = "+- Crossroad -";
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "journeyId :" + this.journeyId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "id        :" + this.id;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "name      :" + this.name;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "cleanName :" + this.cleanName;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "type      :" + this.type;
        displayedText += BACKCHAR;
        displayedText += "+---";

        return displayedText;
    }
}
