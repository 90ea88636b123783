package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A date field shown as DD/MM/YYYY, edited one part at a time with the digit keys
 * 
 */
public final class Choice extends Item {

	/** The length of the day, month and year parts */
	private static final int[] PART_LENGTH = {2,2,4};

	/** The field name */
	public final String name;

	/** The caption */
	public final TextLayout title;

	/** The chosen date */
	public Calendar value;

	/** The page's date, given back by a reset copy */
	private final Calendar initial;

	/** The day as typed; fitted to its month only when the date is built */
	private int day;

	/** The first and last allowed dates; null if open */
	public final Calendar earliest, latest;

	/** True if the date must lie between earliest and latest */
	public final boolean checkRange;

	/** False while digits of a part are typed but not complete */
	public boolean hasResult = true;

	/** The part being edited: 0 day, 1 month, 2 year */
	private int selectedIndex = -1;

	/** The digits typed so far for the part */
	private String typed = "";

	public Choice(String name,String title,Calendar value,Calendar earliest,Calendar latest,boolean checkRange) {
		super(true,true,(byte)9);
		this.name = name;
		this.title = TextLayout.layout(title,MainCanvas.rightEdge,0,true);
		// With no date given, today is formatted and parsed again, so the time is fixed at noon
		// like every date built here.
		this.value = value != null ? value : parse(format(Calendar.getInstance()));
		// This is the same object as value, but commit always sets value to a new Calendar, so
		// initial keeps the page's date for a reset copy.
		this.initial = this.value;
		// The day is kept apart from value so that a day clipped by a short month comes back
		// later: for example, 31 then month 02 shows 28/02, and month 03 then gives 31/03.
		this.day = this.value.get(Calendar.DAY_OF_MONTH);
		this.earliest = earliest;
		this.latest = latest;
		this.checkRange = checkRange;
		this.height = (this.title != null ? this.title.height : 0) + MainCanvas.itemPadding;
	}

	/**
	 * Returns the date as shown, with the digits typed so far
	 */
	public String getText() {
		String text = format(value);
		if(typed.length() > 0) {
			// These are the offsets of DD, MM and YYYY in "DD/MM/YYYY".
			int start = selectedIndex == 0 ? 0 : selectedIndex == 1 ? 3 : 6;
			StringBuffer sb = new StringBuffer(typed);
			while(sb.length() < PART_LENGTH[selectedIndex]) sb.append('_');
			// Missing digits show as underscores: for example, "1" typed in the year shows as
			// "dd/mm/1___".
			text = text.substring(0,start) + sb + text.substring(start + sb.length());
		}
		return text;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void gainFocus() {
		selectedIndex = 0;
		typed = "";
		hasResult = true;
	}

	public void loseFocus() {
		endEdit();
	}

	/**
	 * Types a digit into the part being edited; a complete part moves on to the next one
	 */
	public void selectKey(int keyCode) {
		// Keys other than digits leave the edit as it is.
		if(keyCode < '0' || keyCode > '9') return;
		if(selectedIndex < 0) selectedIndex = 0;
		typed += (char)keyCode;
		hasResult = false;
		if(typed.length() == PART_LENGTH[selectedIndex]) {
			commit();
			// After the year is complete the selection stays on the year.
			if(selectedIndex < 2) selectedIndex++;
		}
	}

	/**
	 * Forgets the digits typed for the part
	 */
	public void resetSelection() {
		typed = "";
		hasResult = true;
	}

	public void moveSelection(int dir) {
		commit();
		selectedIndex += dir;
		if(selectedIndex < 0) selectedIndex = 0;
		if(selectedIndex > 2) selectedIndex = 2;
	}

	/** Ends editing: the next edit starts again at the day */
	public void endEdit() {
		commit();
		selectedIndex = 0;
	}

	/** Sets the part being edited from the digits typed */
	private void commit() {
		if(typed.length() > 0) {
			// typed holds only digits, and at most four, so the parse cannot fail.
			int n = Integer.parseInt(typed);
			int month = value.get(Calendar.MONTH) + 1;
			int year = value.get(Calendar.YEAR);
			switch(selectedIndex) {
				case 0: day = n; break;
				// The month is clamped: "00" becomes 1 and "13" becomes 12.
				case 1: month = Math.max(1,Math.min(12,n)); break;
				default: year = n; break;
			}
			value = date(day,month,year);
		}
		typed = "";
		hasResult = true;
	}

	private static Calendar date(int day,int month,int year) {
		// This uses the Gregorian leap rule: 2000 has 29 days in February and 1900 has 28.
		int days = month == 2 ? (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28)
				: (month == 4 || month == 6 || month == 9 || month == 11) ? 30 : 31;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR,year);
		c.set(Calendar.MONTH,month - 1);
		// The day is clamped to the month: day 00 becomes 1, and day 31 in April becomes 30.
		c.set(Calendar.DAY_OF_MONTH,Math.max(1,Math.min(days,day)));
		// The time is fixed so that two Calendars for the same day carry the same time.
		c.set(Calendar.HOUR_OF_DAY,12);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		return c;
	}

	/**
	 * Returns the date as DD/MM/YYYY
	 */
	public static String format(Calendar c) {
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		StringBuffer sb = new StringBuffer(10);
		sb.append(day < 10 ? "0" : "").append(day).append('/');
		sb.append(month < 10 ? "0" : "").append(month).append('/');
		// The year is padded to four digits: 5 gives "0005" and 987 gives "0987".
		for(int y = 1000; y > 1 && year < y; y /= 10) sb.append('0');
		return sb.append(year).toString();
	}

	/**
	 * Reads a DD/MM/YYYY date; null if empty or not a date
	 */
	private static Calendar parse(String s) {
		try {
			// This relies on the fixed positions of "DD/MM/YYYY". An empty or short string throws,
			// and null is returned.
			return date(Integer.parseInt(s.substring(0,2)),Integer.parseInt(s.substring(3,5)),Integer.parseInt(s.substring(6)));
		}
		catch(Exception e) {
			return null;
		}
	}

	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		return new Choice(name,TextLayout.textOf(title),reset ? initial : value,earliest,latest,checkRange);
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeByte(9);
		out.writeUTF(name == null ? "" : name);
		out.writeUTF(TextLayout.textOf(title));
		out.writeUTF(format(value));
		// Open bounds are written as "", which parse reads back as null.
		out.writeUTF(earliest == null ? "" : format(earliest));
		out.writeUTF(latest == null ? "" : format(latest));
		out.writeBoolean(checkRange);
	}

	public static Item read(DataInputStream in) throws IOException {
		String name = in.readUTF();
		String title = in.readUTF();
		// An unreadable value becomes null, and the constructor then uses today.
		Calendar value = parse(in.readUTF());
		Calendar earliest = parse(in.readUTF());
		Calendar latest = parse(in.readUTF());
		return new Choice(name,title,value,earliest,latest,in.readBoolean());
	}
}
