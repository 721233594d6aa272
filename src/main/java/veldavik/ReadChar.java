package veldavik;

import java.awt.Rectangle;

/**
 * A character read from the screen, how well it matched, and where it stands.
 */
public class ReadChar {
	private char character;
	/**
	 * The share of the character's pixels, from 0 to 1, that agreed with the chosen glyph.
	 */
	private double match;
	private Rectangle rectangle;

	public ReadChar(char character, double match, Rectangle rectangle) {
		this.character = character;
		this.match = match;
		this.rectangle = rectangle;
	}

	public char getCharacter() {
		return character;
	}

	public double getMatch() {
		return match;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}
}
