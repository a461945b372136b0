/*
 * Holds one day's weather reading for a location in public mutable fields, and renders them as a
 * boxed debug block in toString.
 */
package com.renratix.models.weather;

public class WeatherToday
{
  private final static String COLUMN_MARKER = "| ";
  private final static String BACKCHAR = "\n";

  public String locationId;
  public int callTimestamp;
  public String dateDay;
  public int code;
  public String description;
  public int tempMin;
  public int tempMax;

  public WeatherToday(String locationId, int callTimestamp, String dateDay, int code, String description, int tempMin, int tempMax)
  {
    this.locationId = locationId;
    this.callTimestamp = callTimestamp;
    this.dateDay = dateDay;
    this.code = code;
    this.description = description;
    this.tempMin = tempMin;
    this.tempMax = tempMax;
  }

  /**
   * Each field goes on its own line after the "| " marker, framed by a "+- WeatherToday -" header
   * and a "+---" footer with no trailing newline.
   */
  @Override public String toString()
  {
    String out = "+- WeatherToday -" + BACKCHAR;
    out += COLUMN_MARKER + "locationId    :" + this.locationId + BACKCHAR;
    out += COLUMN_MARKER + "callTimestamp :" + this.callTimestamp + BACKCHAR;
    out += COLUMN_MARKER + "dateDay       :" + this.dateDay + BACKCHAR;
    out += COLUMN_MARKER + "code          :" + this.code + BACKCHAR;
    out += COLUMN_MARKER + "description   :" + this.description + BACKCHAR;
    out += COLUMN_MARKER + "tempMin       :" + this.tempMin + BACKCHAR;
    out += COLUMN_MARKER + "tempMax       :" + this.tempMax + BACKCHAR;
    out += "+---";
    return out;
  }
}
