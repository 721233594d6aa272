package veldavik;

/**
 * A pixel of an image and its brightness.
 */
public class Pixel {
	private int x;
	private int y;
	/**
	 * The mean of red, green and blue, from 0 to 255, when ScriptRunner makes it.
	 */
	private int brightness;

	public Pixel(int x, int y, int brightness) {
		this.x = x;
		this.y = y;
		this.brightness = brightness;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getBrightness() {
		return brightness;
	}
}
