package veldavik;

import java.awt.Rectangle;

/**
 * Small extension of the Rectangle class that also has a comparator, so a list of compareable rectangle
 * objects can be sorted based on their location
 *
 */
public class CompareableRectangle extends Rectangle implements Comparable {

	public CompareableRectangle (Rectangle r) {
		this.setLocation(r.getLocation());
		this.setSize(r.getSize());
	}

	/**
	 * Compare on x coordinate
	 */
	public int compareTo (Object object) {
		Rectangle compareTo = (Rectangle)object;

		// Orders by x only; rectangles with the same x compare equal whatever their y or size.
		return (int)this.getX() - (int)compareTo.getX(); 
	}

}
