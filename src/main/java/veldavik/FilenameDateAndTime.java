/*
 * Mutable pair of a filename and its DateAndTime. The constructor sets both, the setters replace
 * either, and neither is checked for null.
 */
package veldavik;

public class FilenameDateAndTime {

    private String filename;
    private DateAndTime dateAndTime;


    public FilenameDateAndTime(String filename, DateAndTime dateAndTime) {

        this.filename = filename;
        this.dateAndTime = dateAndTime;
    }


    public String getFilename() {
        return filename;
    }

    
    public void setFilename(String filename) {
        this.filename = filename;
    }


    public DateAndTime getDateAndTime() {
        return dateAndTime;
    }

    
    public void setDateAndTime(DateAndTime dateAndTime) {
        this.dateAndTime = dateAndTime;
    }
}
