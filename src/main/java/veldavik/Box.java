package veldavik;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A Box is a rectangle, with x and y coordinate and an end coordinate
 */
public class Box implements Comparable, Serializable {
	private static final long serialVersionUID = 9067565L;

	private int x = 0;
	private int y = 0;
	private int endX = 0;
	private int endY = 0;
	private int prio = 0;
	private BufferedImage image = null;
	private int noChanges = 0;
	private long checksum = 0;
	private boolean sortOnChanges = false;
	private boolean center = false;

	/**
	 * The box constructor
	 * @param x - the top left X coordinate
	 * @param y - the top left Y coordinate
	 * @param endX - the bottom right X coordinate
	 * @param endY - the bottom right Y coordinate
	 */
	public Box (int x, int y, int endX, int endY) {
		this.x = x;
		this.y = y;
		this.endX = endX;
		this.endY = endY;
	}
	/**
	 * The box constructor that takes a prio variable, used for sorting the boxes based on that prio
	 * @param x - the top left X coordinate
	 * @param y - the top left Y coordinate
	 * @param endX - the bottom right X coordinate
	 * @param endY - the bottom right Y coordinate
	 * @param prio - the prio of the box
	 */
	public Box (int x, int y, int endX, int endY, int prio) {
		this.x = x;
		this.y = y;
		this.endX = endX;
		this.endY = endY;
		this.prio = prio;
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
	 * @return Returns the endX.
	 */
	public int getEndX() {
		return endX;
	}
	/**
	 * @param endX The endX to set.
	 */
	public void setEndX(int endX) {
		this.endX = endX;
	}
	/**
	 * @return Returns the endY.
	 */
	public int getEndY() {
		return endY;
	}
	/**
	 * @param endY The endY to set.
	 */
	public void setEndY(int endY) {
		this.endY = endY;
	}

	/**
	 * Get the width of the box
	 * @return int - the width
	 */
	public int getWidth() {
		// Coordinates are inclusive, hence the + 1: x = 2, endX = 5 gives width 4. Math.abs acts
		// on the sum, so endX = x - 2 gives 1 and endX = x - 1 gives 0.
		return Math.abs(this.endX - this.x + 1);
	}
	/**
	 * Get the height of the box
	 * @return int - the height
	 */
	public int getHeight() {
		return Math.abs(this.endY - this.y + 1);
	}
	
	/**
	 * Get the center X of the box
	 * @return int - the center
	 */
	public int getCenterX() {
		
		// Integer division rounds toward the left edge: x = 0 with width 4 or width 5 both give 2.
		return this.x + (this.getWidth() / 2);
	}
	/**
	 * Get the center Y of the box
	 * @return int - the center
	 */
	public int getCenterY() {
		
		return this.y + (this.getHeight() / 2);
	}
	
	
	/**
	 * Get the area that the box represents
	 * @return int - the area (width x height)
	 */
	public int getArea() {
		return this.getWidth() * this.getHeight();
	}

	/**
	 * Cut the borders of the box to the screen size if some or all of the box is outside of the screen size
	 * @param screenX - the top-left x coordinate of the screen
	 * @param screenY - the top-left y coordinate of the screen
	 * @param screenWidth - the width of the screen
	 * @param screenHeight - the height of the screen
	 */
	public void cutFrame(int screenX, int screenY, int screenWidth, int screenHeight ) {
		this.x = Math.max(screenX, this.x);
		this.y = Math.max(screenY, this.y);
		// endX is inclusive, so the last screen column is screenX + screenWidth - 1. A box wholly
		// outside the screen can end with endX below x.
		this.endX = Math.min(this.endX, screenX + screenWidth - 1);
		this.endY = Math.min(this.endY, screenY + screenHeight - 1);
	}
	/**
	 * Move the box borders so these are inside of the screen size, given the screen info
	 * @param screenX - the top-left x coordinate of the screen
	 * @param screenY - the top-left y coordinate of the screen
	 * @param screenWidth - the width of the screen
	 * @param screenHeight - the height of the screen
	 */
	public void moveIntoFrame(int screenX, int screenY, int screenWidth, int screenHeight ) {
		// Read before any edge moves, so the box keeps its size wherever it fits.
		int width = this.getWidth();
		int height = this.getHeight();
		
		// The order matters: push the top-left inside, clip the far edge at the border, slide the
		// start back to keep the size, then clamp again. Example: screen 0..99, box x = 90, width
		// 20: endX becomes 99, x becomes 80.
		this.x = Math.max(screenX, this.x);
		this.y = Math.max(screenY, this.y);
		this.endX = Math.min(this.x + width - 1, screenX + screenWidth - 1); 
		this.endY = Math.min(this.y + height - 1, screenY + screenHeight - 1); 
		this.x = Math.min(this.x, this.endX - width + 1);
		this.y = Math.min(this.y, this.endY - height + 1);
		// For a box wider than the screen the step above puts x left of screenX; this clamps it
		// back, so such a box ends up cut to the screen. Example: width 150 on screen 0..99 gives
		// 0..99.
		this.x = Math.max(screenX, this.x);
		this.y = Math.max(screenY, this.y);
	}
	
	/**
	 * Method used for sorting: lower prio first, or more changes first when sorting on changes
	 */
	public int compareTo (Object object) {
		Box compareTo = (Box)object;
		
		// Only this box's flag decides the order, so every box in one sort needs the same
		// sortOnChanges setting. With it set, more changes come first; otherwise lower prio first.
		if (this.sortOnChanges) {
			return compareTo.getNoChanges() - this.getNoChanges();
		}
		else {
			return this.getPrio() - compareTo.getPrio();
		}
	}
	
	/**
	 * Is the given point inside of the box
	 * @param point
	 * @return boolean - true is inside, false otherwise
	 */
	public boolean isInside(Point point) {
		// Both edges are inclusive: a point exactly on endX or endY counts as inside.
		if ((point.getX() < this.x) || (point.getX() > this.endX)) {
			return false;
		}
		if ((point.getY() < this.y) || (point.getY() > this.endY)) {
			return false;
		}
			
		return true;
	}
	/**
	 * Is the given point inside of the X range of the box
	 * @param point
	 * @return boolean - true is inside, false otherwise
	 */
	public boolean isInsideX(Point point) {
		if ((point.getX() < this.x) || (point.getX() > this.endX)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Is the given point inside of the Y range of the box
	 * @param point
	 * @return boolean - true is inside, false otherwise
	 */
	public boolean isInsideY(Point point) {
		if ((point.getY() < this.y) || (point.getY() > this.endY)) {
			return false;
		}
		return true;
	}
	/**
	 * @return Returns the prio.
	 */
	public int getPrio() {
		return prio;
	}
	/**
	 * @param prio The prio to set.
	 */
	public void setPrio(int prio) {
		this.prio = prio;
	}
	
	/**
	 * Expand the borders of this box so that it includes the given Box
	 * @param box
	 */
	public void expand(Box box) {
		// Only grows; the result is the bounding box of both. prio, image, checksum and the other
		// fields stay as they are.
		this.x = Math.min(this.x, box.getX());
		this.y = Math.min(this.y, box.getY());
		this.endX = Math.max(this.endX, box.getEndX());
		this.endY = Math.max(this.endY, box.getEndY());
	}
	
	/**
	 * @return Returns the image.
	 */
	public BufferedImage getImage() {
		return image;
	}
	/**
	 * @param image The image to set.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}
	/**
	 * @return Returns the noChanges.
	 */
	public int getNoChanges() {
		return noChanges;
	}
	/**
	 * @param noChanges The noChanges to set.
	 */
	public void setNoChanges(int noChanges) {
		this.noChanges = noChanges;
	}
	
	/**
	 * @return Returns the sortOnChanges.
	 */
	public boolean isSortOnChanges() {
		return sortOnChanges;
	}

	/**
	 * @param sortOnChanges The sortOnChanges to set.
	 */
	public void setSortOnChanges(boolean sortOnChanges) {
		this.sortOnChanges = sortOnChanges;
	}
	/**
	 * @return Returns the checksum.
	 */
	public long getChecksum() {
		return checksum;
	}
	/**
	 * @param checksum The checksum to set.
	 */
	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}
	/**
	 * @return Returns the center.
	 */
	public boolean isCenter() {
		return center;
	}
	/**
	 * @param center The center to set.
	 */
	public void setCenter(boolean center) {
		this.center = center;
	}
	
}
