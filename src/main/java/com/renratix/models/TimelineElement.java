package com.renratix.models;

import com.renratix.models.journey.Journey;

/**
 * Orders timeline elements for display: those with no starting date come first, then dated ones
 * from newest to oldest. Ties fall back to id, highest first.
 */
public abstract class TimelineElement implements Comparable<TimelineElement> {

    @Override
    public int compareTo(TimelineElement timelineElement) {
        String myDate = getStartingDate();
        String otherDate = timelineElement.getStartingDate();
        int myId = getId();
        int otherId = timelineElement.getId();
        boolean iAmJourney = this instanceof Journey;
        boolean otherIsJourney = timelineElement instanceof Journey;
        // A null date and an empty date are treated alike, as missing.
        if(myDate == null || myDate.isEmpty()) {
            if(otherDate == null || otherDate.isEmpty()) {
                // Among undated elements, journeys always precede trips. Within each kind, the
                // higher id comes first.
                if(iAmJourney) {
                    if(otherIsJourney) {
                        // journey | journey : comp by id desc
                        return compByIdDesc(myId, otherId);
                    } else {
                        // journey | trip : journey is first of trips etc...
                        return -1;
                    }
                } else {
                    if (otherIsJourney) {
                        // trip | journey : journey is first of trips etc..
                        return 1;
                    } else {
                        // trip | trip : comp by id desc
                        return compByIdDesc(myId, otherId);
                    }
                }
            } else {
                // trip(Date == null) | trip (date != null) : missing dates before
                return -1;
            }
        } else {
            // Here only the other element is undated, so it sorts ahead of this one.
            if(otherDate == null || otherDate.isEmpty()) {
                // trip(Date != null) | trip (date == null) : missing dates before
                return 1;
            } else {
                // trip | trip : comp by date desc
                return compByDate(myDate, otherDate, myId, otherId);
            }
        }
    }

    /**
     * @param myDate String with format yyyy-mm-dd ...
     */
    private int compByDate(String myDate, String otherDate, int myId, int otherId) {
        // Dashes are stripped so the date reads as a number, e.g. "2020-05-17" becomes 20200517.
        // Digit order then matches date order. Any other non-digit character makes parseInt throw
        // NumberFormatException.
        String myDateFormatted = myDate.replaceAll("-", "");
        String otherDateFormatted = otherDate.replaceAll("-", "");
        int myDateInt = Integer.parseInt(myDateFormatted);
        int otherDateInt = Integer.parseInt(otherDateFormatted);
        // A later date gives -1, so newer elements sort first.
        if(myDateInt > otherDateInt) {
            return -1;
        } else if (myDateInt == otherDateInt) {
            return compByIdDesc(myId, otherId);
        } else {
            return 1;
        }
    }

    /**
     * @return year of this, if starting date is null return zero
     */
    public int getYear() {
        // "2020-05-17" gives 2020. Null, or anything shorter than four characters (including
        // empty), gives 0.
        String startingDate = getStartingDate();
        if(startingDate != null && startingDate.length() >= 4) {
            return Integer.parseInt(startingDate.substring(0, 4));
        } else {
            return 0;
        }
    }

    /**
     * The larger id gives -1, so ids 7 and 3 sort as 7 then 3.
     */
    private int compByIdDesc(int myId, int otherId) {
        // reverse comparison to get a non ascendant list
        if(myId > otherId) {
            return -1;
        } else if (myId == otherId) {
            return 0;
        } else {
            return 1;
        }
    }

    protected abstract String getStartingDate();
    protected abstract int getId();

}
