/*
 * Immutable width-by-height pair with value equality, a hash that mixes both sides, and a "WxH"
 * text form, so it can serve as a map key.
 */
package app.util;

public class Size2 {
	private final int width;
	private final int height;

	public Size2(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if(this == o) {
			return true;
		}
		if(!(o instanceof Size2)) {
			return false;
		}

		Size2 size = (Size2)o;

		return width == size.width && height == size.height;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public int hashCode() {
		return (width << 16 | width >>> 16) ^ height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
