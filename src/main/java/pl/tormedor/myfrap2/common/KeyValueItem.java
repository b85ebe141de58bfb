/*
 * Holds a time zone name with an hour and minute offset, and returns the name from toString and
 * getName, so a list that shows the object directly shows the name.
 */
package pl.tormedor.myfrap2.common;

public class KeyValueItem {
    String TimeZone;
    int TzHour;
    int TzMin;

    public KeyValueItem(int TzHour, int TzMin, String TimeZone) {
        this.TzHour = TzHour;
        this.TzMin = TzMin;
        this.TimeZone = TimeZone;
    }

    /**
     * Whole-hour offsets leave the minute part at 0.
     */
    public KeyValueItem(int TzHour, String TimeZone) {
        this.TzHour = TzHour;
        this.TzMin = 0;
        this.TimeZone = TimeZone;
    }

    public String getName() {
        return TimeZone;

    }

    public void setName(String TimeZone) {
        this.TimeZone = TimeZone;
    }

    public int getTzHour() {
        return TzHour;

    }

    public int getTzMin() {
        return TzMin;

    }

    /**
     * Sets hour and minute together, so the two parts of the offset are never updated separately.
     */
    public void setTz(int hour, int min) {
        this.TzMin = min;
        this.TzHour = hour;
    }

    @Override
    public String toString() {
        return TimeZone;
    }
}
