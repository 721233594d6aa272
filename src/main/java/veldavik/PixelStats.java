/*
 * Mutable holder for an average pixel brightness together with the lowest and highest brightness
 * values; no range checks are made.
 */
package veldavik;

public class PixelStats {

    private double average;
    private int highBrightness;
    private int lowBrightness;

    /**
     * Arguments come as average, low, high, which differs from the order the fields are declared
     * in, so check argument positions when calling.
     */
    public PixelStats(double average, int lowBrightness, int highBrightness) {
        this.average = average;
        this.lowBrightness = lowBrightness;
        this.highBrightness = highBrightness;
    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public int getHighBrightness() {
        return highBrightness;
    }

    public void setHighBrightness(int highBrightness) {
        this.highBrightness = highBrightness;
    }

    public int getLowBrightness() {
        return lowBrightness;
    }

    public void setLowBrightness(int lowBrightness) {
        this.lowBrightness = lowBrightness;
    }

}
