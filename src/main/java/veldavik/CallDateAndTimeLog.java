package veldavik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to log the date and time that calls take place
 *
 */
public class CallDateAndTimeLog {
	/**
	 * Kept in insertion order; the same filename may be put more than once.
	 */
	private List<FilenameDateAndTime> logList = new ArrayList<FilenameDateAndTime>();
	
	public CallDateAndTimeLog() {
		
	}
	
	/**
	 * Add the date/time of the call for the given filename
	 * @param filename
	 * @param dateAndTime
	 */
	public void put (String filename, DateAndTime dateAndTime) {
		this.logList.add(new FilenameDateAndTime(filename, dateAndTime));
	}
	
	/**
	 * Get the date/time information of the given filename
	 * @param filename
	 * @return DateAndTime
	 */
	public DateAndTime get (String filename) {
		// Returns the oldest entry for the filename and removes it, so the next get for that name
		// finds the next entry, or null. Returning right after the remove keeps the iterator from
		// being used on the changed list.
		Iterator<FilenameDateAndTime> it = this.logList.iterator();
		
		while (it.hasNext()) {
			FilenameDateAndTime log = it.next();
			
			if (log.getFilename().equals(filename)) {
				DateAndTime result =  log.getDateAndTime();	

				// Remove the entry after finding it so we won't have an endless list
				this.logList.remove(log);
			
				return result;
			}
		}
		
		return null;
	}
	
}
