/*
 * Records that a given day's night in a journey is assigned to a card, linking them through
 * journeyId, day and cardId. All three are public ints set by the constructor, and toString dumps
 * them in the boxed layout shared by the other journey records.
 */
package com.renratix.models.journey;

public class Night {
    public int journeyId;
    public int day;
    public int cardId;

    private static final String COLUMN_MARKER = "| ";
    private static final String BACKCHAR = "\n";

    public Night(int journeyId, int day, int cardId) {
        this.journeyId = journeyId;
        this.day = day;
        this.cardId = cardId;
    }

    @Override
    public String toString() {
        String displayedText = "+- Night -";
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "journeyId :" + this.journeyId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "day       :" + this.day;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "cardId    :" + this.cardId;
        displayedText += BACKCHAR;
        displayedText += "+---";

        return displayedText;
    }
}
