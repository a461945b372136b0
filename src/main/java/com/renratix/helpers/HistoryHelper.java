package com.renratix.helpers;

import java.util.Deque;
import java.util.LinkedList;

/**
 * This class uses a Deque to keep a short history of
 * opened Activities and requests.
 */
public class HistoryHelper
{
    // how many history will be recorded
    private static int HISTORY_LENGTH = 10;
    // record what Activities have been opened
    private static LinkedList<String> activities = new LinkedList<>();
    // record what requests have been made
    private static LinkedList<String> requests = new LinkedList<>();

    /**
     * record the opening of an Activity in history
     * @param content short description of the Activity
     */
    public static void recordActivity(String content)
    {
        record(content, activities);
    }

    /**
     * get the LinkedList under a string
     * @return a string containing Activities' history
     */
    static String getActivityHistoryAsString()
    {
        return getHistoryAsString(activities);
    }

    /**
     * record a request in history
     * @param content short description of the request
     */
    public static void recordRequest(String content)
    {
        record(content, requests);
    }

    /**
     * get the LinkedList under a string
     * @return a string containing requests' history
     */
    static String getRequestHistoryAsString()
    {
        return getHistoryAsString(requests);
    }

    /**
     * the real action to record the history
     * @param content the string to record
     * @param sequence the LinkedList where the string needs to be saved
     */
    private static void record(String content, Deque<String> sequence)
    {
        String timestamp = DateHelper.logDate(System.currentTimeMillis());
        // Each entry is stored as "[<logDate>]_<content>", newest at the tail.
        sequence.addLast("[" + timestamp + "]_" + content);
        // Evicts from the head so at most HISTORY_LENGTH (10) entries remain; the eleventh record
        // drops the oldest one.
        while (sequence.size() > HISTORY_LENGTH)
            sequence.removeFirst();
    }

    /**
     * the real action to get the history
     * @param sequence the LinkedList where the string needs to be got from
     * @return a string containing the content in the LinkedList
     */
    private static String getHistoryAsString(Deque<String> sequence)
    {
        // Returns an empty string when nothing has been recorded yet.
        StringBuilder result = new StringBuilder();
        int i = 0;
        for (String str : sequence)
        {
            // Indexes count from 0 at the oldest entry. Two entries give "_[0]_[t1]_a _[1]_[t2]_b
            // " with a trailing space.
            result.append("_[").append(i++).append("]_").append(str).append(" ");
        }
        return result.toString();
    }
}
