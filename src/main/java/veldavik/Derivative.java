package veldavik;

import java.awt.Point;

/**
 * A Derivative is, in essence, a Line that shows a "large" color change between the two pixels
 */
public class Derivative implements Comparable {
	protected Pixel fromPixel;
	protected Pixel toPixel;
	protected int delta;
	protected Point comparePoint = null;
	
	/**
	 * Derivative constructor
	 * @param fromPixel
	 * @param toPixel
	 * @param delta
	 */
	public Derivative (Pixel fromPixel, Pixel toPixel, int delta) {
		this.fromPixel = fromPixel;
		this.toPixel = toPixel;
		this.delta = delta;
	}
	
	/**
	 * Compare the derivative so that the greater delta is found first in lists. Or if the comparePoint variable is set, the derivative
	 * which center point is closer to the comparePoint is found first.
	 */
	public int compareTo(Object object) {

		// Compare the center point of this Derivative to the center point of the given Derivative object
		if (null != this.comparePoint) {
			// Only this object's comparePoint is used and the other's is ignored, so every
			// Derivative in one sort needs the same comparePoint, or none. Distances are cut to
			// whole pixels first, so 2.3 and 2.9 compare equal.
			Point center = this.getCenterPoint();
			
			int diff1 = (int)center.distance(this.comparePoint);
	
			Derivative compareTo = (Derivative)object;
		
			center = compareTo.getCenterPoint();
	
			int diff2 =  (int)center.distance(this.comparePoint);
			
			return diff1 - diff2;
		}
		else {
			// Higher delta first.
			Derivative compareTo = (Derivative)object;
			
			return compareTo.getDelta() - this.getDelta();
		}
		
	}

	/**
	 * @return Returns the delta.
	 */
	public int getDelta() {
		return delta;
	}
	/**
	 * @param delta The delta to set.
	 */
	public void setDelta(int delta) {
		this.delta = delta;
	}
	
	/**
	 * @return Returns the fromPixel.
	 */
	public Pixel getFromPixel() {
		return fromPixel;
	}
	/**
	 * @param fromPixel The fromPixel to set.
	 */
	public void setFromPixel(Pixel fromPixel) {
		this.fromPixel = fromPixel;
	}
	/**
	 * @return Returns the toPixel.
	 */
	public Pixel getToPixel() {
		return toPixel;
	}
	/**
	 * @param toPixel The toPixel to set.
	 */
	public void setToPixel(Pixel toPixel) {
		this.toPixel = toPixel;
	}
	
	/**
	 * Return the center point of the derivative
	 * @return Point
	 */
	public Point getCenterPoint() {
		// The sum is divided as int before Math.round, so the center is truncated: x values 1 and
		// 4 give 2, not 3.
		int x = Math.round((this.fromPixel.getX() + this.toPixel.getX()) / 2);
		int y = Math.round((this.fromPixel.getY() + this.toPixel.getY()) / 2);
		return new Point (x, y);
	}
	
	/**
	 * Check if the given point is within the Derivative
	 * @param point
	 * @return boolean - true is inside, false otherwise
	 */
	public boolean isWithin(Point point) {
		// from and to may be in either order, so the bounds are sorted first. This tests the
		// bounding rectangle of the two pixels with inclusive edges, not the line between them.
		int startX = Math.min(this.fromPixel.getX(), this.toPixel.getX());
		int endX = Math.max(this.fromPixel.getX(), this.toPixel.getX());
		int startY = Math.min(this.fromPixel.getY(), this.toPixel.getY());
		int endY = Math.max(this.fromPixel.getY(), this.toPixel.getY());
	

		if ((point.getX() < startX) || (point.getX() > endX)) {
			return false;
		}
		if ((point.getY() < startY) || (point.getY() > endY)) {
			return false;
		}
			
		return true;

	}
	
	/**
	 * Is either the 'from' or 'to' pixel within the given box
	 * @param box
	 * @return boolean
	 */
	public boolean isWithin(Box box) {
		// Either fromPixel or toPixel needs to be within the box
		if ((box.getX() <= this.fromPixel.getX()) && (this.fromPixel.getX() <= box.getEndX())) {
			if ((box.getY() <= this.fromPixel.getY()) && (this.fromPixel.getY() <= box.getEndY())) {
				return true;
			}
		}
		if ((box.getX() <= this.toPixel.getX()) && (this.toPixel.getX() <= box.getEndX())) {
			if ((box.getY() <= this.toPixel.getY()) && (this.toPixel.getY() <= box.getEndY())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @return Returns the comparePoint.
	 */
	public Point getComparePoint() {
		return comparePoint;
	}
	/**
	 * @param comparePoint The comparePoint to set.
	 */
	public void setComparePoint(Point comparePoint) {
		this.comparePoint = comparePoint;
	}
	
	/**
	 * Return the brightest point of the two (from/to points) in the derivative
	 * @return Point
	 */
	public Point getBrightestPoint() {
		// On equal brightness both this method and getDarkestPoint return toPixel, so the two give
		// the same point.
		if (this.fromPixel.getBrightness() > this.toPixel.getBrightness()) {
			return new Point(this.fromPixel.getX(), this.fromPixel.getY());
		}
		else {
			return new Point(this.toPixel.getX(), this.toPixel.getY());
		}
	}
	/**
	 * Return the darkest point of the two (from/to points) in the derivative
	 * @return Point
	 */
	public Point getDarkestPoint() {
		if (this.fromPixel.getBrightness() < this.toPixel.getBrightness()) {
			return new Point(this.fromPixel.getX(), this.fromPixel.getY());
		}
		else {
			return new Point(this.toPixel.getX(), this.toPixel.getY());
		}
	}
}
