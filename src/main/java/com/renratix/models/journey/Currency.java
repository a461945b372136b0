/*
 * Describes a currency attached to a journey: a display symbol, a name, a code in qName and a rate
 * kept as text. Besides the boxed toString dump, its helpers build display labels:
 * getSymbolOrQName and getUnit choose between symbol and code, and isEuro tests the code.
 */
package com.renratix.models.journey;

public class Currency {
    public int journeyId;
    public int id;
    public String symbol;
    public String name;
    public String qName;
    /**
     * Kept as a String; no method here converts it to a number.
     */
    public String rate;

    private static final String COLUMN_MARKER = "| ";
    private static final String BACKCHAR = "\n";

    public Currency(int journeyId, int id, String symbol, String name, String qName, String rate) {
        this.journeyId = journeyId;
        this.id = id;
        this.symbol = symbol;
        this.name = name;
        this.qName = qName;
        this.rate = rate;
    }

    @Override
    public String toString() {
        String displayedText = "+- Currency -";
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "journeyId :" + this.journeyId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "id        :" + this.id;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "symbol    :" + this.symbol;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "name      :" + this.name;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "qName     :" + this.qName;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "rate      :" + this.rate;
        displayedText += BACKCHAR;
        displayedText += "+---";

        return displayedText;
    }

    /**
     * Falls back to qName when symbol is null or empty. qName itself may be null and is returned
     * as is.
     */
    public String getSymbolOrQName() {
        if (symbol == null || symbol.isEmpty()) {
            return qName;
        }

        return symbol;
    }

    /**
     * Exact, case-sensitive match on qName; a null qName gives false.
     */
    public boolean isEuro() {
        return "EUR".equals(qName);
    }

    /**
     * Wraps qName in parentheses and puts the symbol and a space in front when symbol is non-null.
     * Symbol "$" with qName "USD" gives "$ (USD)", a null symbol gives "(USD)", and a null qName
     * prints as "(null)".
     */
    public String getUnit() {
        String unit = "(" + qName + ")";

        if (symbol != null) {
            unit = symbol + " " + unit;
        }

        return unit;
    }
}
