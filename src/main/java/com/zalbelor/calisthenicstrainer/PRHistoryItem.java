/*
 * A serializable value object for one dated record entry. It holds a numeric record, a timestamp
 * in milliseconds, notes with a visibility flag, a completion flag, difference and progress
 * integers, and a last-attempt text. Dates are formatted from the timestamp in the device's
 * default locale and time zone. The static date comparator orders entries newest first.
 */
package com.zalbelor.calisthenicstrainer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Comparator;

public class PRHistoryItem implements Comparable<PRHistoryItem>, Serializable {

    private static final long serialVersionUID = 1L;

    // custom comparators
    // date (newest to oldest)
    public static Comparator<PRHistoryItem> PRHistoryItemDateComparator
            = new Comparator<PRHistoryItem>() {

        // Compares item2 against item1 to reverse the natural order. For item1 at 1000 and item2
        // at 2000 it returns 2000.compareTo(1000) > 0, so the 2000 entry sorts first.
        public int compare(PRHistoryItem item1, PRHistoryItem item2) {
            //descending order
            Long item1Date = item1.timeInMillis;
            Long item2Date = item2.timeInMillis;

            return item2Date.compareTo(item1Date);
        }
    };

    // PR type extras
    public static final String PR_TYPE = "pr_type";
    /**
     * String constants for a pr_type extra; nothing in this class reads them.
     */
    public static final String W = "w";
    public static final String MAX = "max";
    public static final String TRIANGLE = "triangle";
    public static final String TIME = "time";

    // the record value
    private long record;

    private boolean notesVisible;
    private String notes;
    private long timeInMillis;

    // whether the attempt was completed
    private boolean completed;

    private int difference;
    private int progress;

    private String lastAttemptString = "";

    public PRHistoryItem() {
    }

    public PRHistoryItem(long record) {
        this.record = record;
    }

    /**
     * The int argument widens to long, so both constructors store the same value.
     */
    public PRHistoryItem(int record) {
        this.record = record;
    }

    public long getRecord() {
        return record;
    }

    public void setRecord(long record) {
        this.record = record;
    }

    public boolean isNotesVisible() {
        return notesVisible;
    }

    public void setNotesVisible(boolean notesVisible) {
        this.notesVisible = notesVisible;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Formats a FULL date with a SHORT time, such as a weekday with the full month name followed
     * by hour and minute. getDate below uses a SHORT date only.
     */
    public String getDateAndTime() {
        // return date string
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(timeInMillis);
    }

    public String getDate() {
        // return date string
        return DateFormat.getDateInstance(DateFormat.SHORT).format(timeInMillis);
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public void setCurrentDate() {
        // Stamps the entry with the current wall-clock time in milliseconds, which is the value
        // the date comparator sorts on.
        timeInMillis = System.currentTimeMillis();
    }

    @Override
    public int compareTo(PRHistoryItem another) {
        return 0;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getDifference() {
        return difference;
    }

    public void setDifference(int difference) {
        this.difference = difference;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getLastAttemptString() {
        return lastAttemptString;
    }

    public void setLastAttemptString(String lastAttemptString) {
        this.lastAttemptString = lastAttemptString;
    }
}
