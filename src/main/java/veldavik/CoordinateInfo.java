package veldavik;

/**
 * Holds a coordinate together with the remaining space in x and y direction
 */
public class CoordinateInfo {
	private int x = 0;
	private int y = 0;
	private int remainingX = 0;
	private int remainingY = 0;
	
	/**
	 * All four values are stored as given, with no range check. The setters are independent, so
	 * remainingX and remainingY do not follow changes to x or y.
	 */
	public CoordinateInfo(int x, int y, int remainingX, int remainingY) {
		this.x = x;
		this.y = y;
		this.remainingX = remainingX;
		this.remainingY = remainingY;
	}

	/**
	 * @return Returns the x.
	 */
	public int getX() {
		return x;
	}
	/**
	 * @param x The x to set.
	 */
	public void setX(int x) {
		this.x = x;
	}
	/**
	 * @return Returns the y.
	 */
	public int getY() {
		return y;
	}
	/**
	 * @param y The y to set.
	 */
	public void setY(int y) {
		this.y = y;
	}
	/**
	 * @return Returns the remainingX.
	 */
	public int getRemainingX() {
		return remainingX;
	}
	/**
	 * @param remainingX The remainingX to set.
	 */
	public void setRemainingX(int remainingX) {
		this.remainingX = remainingX;
	}
	/**
	 * @return Returns the remainingY.
	 */
	public int getRemainingY() {
		return remainingY;
	}
	/**
	 * @param remainingY The remainingY to set.
	 */
	public void setRemainingY(int remainingY) {
		this.remainingY = remainingY;
	}
}
