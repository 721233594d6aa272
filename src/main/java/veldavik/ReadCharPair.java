/*
 * Mutable holder that pairs two ReadChar values with a match score and a space flag; nothing
 * passed in is validated.
 */
package veldavik;

public class ReadCharPair {

    private ReadChar readChar1;
    private ReadChar readChar2;
    private double match = 0;
    private boolean space = false;

    /**
     * Stores both ReadChar references as given, so either may be null, and always replaces the
     * field defaults of zero and false.
     */
    public ReadCharPair(ReadChar readChar1, ReadChar readChar2, double match, boolean space) {
        this.readChar1 = readChar1;
        this.readChar2 = readChar2;
        this.match = match;
        this.space = space;
    }

    public ReadChar getReadChar1() {
        return readChar1;
    }

    public void setReadChar1(ReadChar readChar1) {
        this.readChar1 = readChar1;
    }

    public ReadChar getReadChar2() {
        return readChar2;
    }

    public void setReadChar2(ReadChar readChar2) {
        this.readChar2 = readChar2;
    }

    public double getMatch() {
        return match;
    }

    public void setMatch(double match) {
        this.match = match;
    }

    public boolean isSpace() {
        return space;
    }

    public void setSpace(boolean space) {
        this.space = space;
    }

}
