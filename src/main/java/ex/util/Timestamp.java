/*
 * Holds a time as whole seconds plus nanoseconds and formats it either as raw seconds or as a
 * local calendar date and time.
 */
package ex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A timestamp that a call occurred at, kept as whole seconds plus
 * nanoseconds.
 */
public class Timestamp {
	public int seconds;
	public int nanoseconds;
	public Calendar calendar = null;

	public Timestamp(int sec, int nsec) {
		seconds = sec;
		nanoseconds = nsec;
		calendar = new GregorianCalendar();
		// Only whole seconds reach the calendar, and localTime prints the nanoseconds separately.
		// The long cast keeps the multiplication by 1000 from overflowing an int.
		calendar.setTimeInMillis((long) seconds * 1000);
	}

	public Timestamp(double sec, double fsec) {
		// The fraction is truncated to whole nanoseconds; for example, fsec 0.25 gives 250000000.
		this((int) sec, (int) (fsec * 1e9));
	}

	@Override
	public String toString() {
		return String.format("%d.%09d", seconds, nanoseconds);
	}

	public String localTime() {
		// Calendar months count from zero, hence the +1.
		return String.format("%04d/%02d/%02d %02d:%02d:%02d.%09d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), nanoseconds);
	}
}
