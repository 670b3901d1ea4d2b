import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or font record, read by load(data, offset). Little-endian:
 *   u8 P; P x {u8 r, u8 g, u8 b}                             palettes (frameSlots), one plain colour each
 *   u8 L                                                     a font's line gap (lineHeight)
 *   u16 M; M x {u8 w, u8 h}                                  modules (moduleWidths, moduleHeights);
 *                                                            moduleHeights[0] is a font's line height
 *   u16 G; G x {u8 module, s8 dx, s8 dy, u8 flags}           font glyphs (fontData); fontData[1] is also
 *                                                            the letter spacing
 *   u16 F; F x {s8 x, s8 y, u8 w, u8 h}                      frames (moduleData): rectangle from the anchor
 *   u16 A; A x {u8 frame, u8 ticks, s8 dx, s8 dy, u8 flags}  animation frames (frameData); ticks 0 freezes
 *   u8 N; N x {u8 count}                                     animations: frame counts (animStart)
 * There is no picture data: every image is a box of the frame's size in the palette's colour.
 */
public class Sprite {
	public static byte[] index;
	public static int totalHeight;
	public int variant;
	public int frameSlots;
	public int lineHeight;
	public byte[] moduleWidths;
	public byte[] moduleHeights;
	public byte[] fontData;
	public byte[] moduleData;
	public byte[] frameData;
	public short[] animStart;
	public Image[][] frameImages;
	private int[] colours;

	public Sprite() {
	}

	public Sprite(boolean font) {
	}

	private static int readShort(byte[] data, int offset) {
		// This reads an unsigned little-endian u16, 0..65535.
		return data[offset] & 255 | (data[offset + 1] & 255) << 8;
	}

	public void load(byte[] data, int offset) {
		// The palette count is also the number of image slots in frameImages.
		frameSlots = data[offset++] & 255;
		colours = new int[frameSlots];
		for (int i = 0; i < frameSlots; i++) {
			colours[i] = (data[offset] & 255) << 16 | (data[offset + 1] & 255) << 8
					| data[offset + 2] & 255;
			offset += 3;
		}
		lineHeight = data[offset++] & 255;
		int count = readShort(data, offset);
		offset += 2;
		moduleWidths = new byte[count];
		moduleHeights = new byte[count];
		for (int i = 0; i < count; i++) {
			moduleWidths[i] = data[offset++];
			moduleHeights[i] = data[offset++];
		}
		// Glyphs and frames take 4 bytes each and animation frames take 5, so the arrays hold
		// whole records.
		count = readShort(data, offset) << 2;
		offset += 2;
		fontData = new byte[count];
		System.arraycopy(data, offset, fontData, 0, count);
		offset += count;
		count = readShort(data, offset) << 2;
		offset += 2;
		moduleData = new byte[count];
		System.arraycopy(data, offset, moduleData, 0, count);
		offset += count;
		count = readShort(data, offset) * 5;
		offset += 2;
		frameData = new byte[count];
		System.arraycopy(data, offset, frameData, 0, count);
		offset += count;
		count = data[offset++] & 255;
		// animStart keeps running totals starting at 0. Counts 3 and 2 give 0, 3, 5, so animation
		// a covers animStart[a]..animStart[a + 1].
		animStart = new short[count + 1];
		for (int i = 0; i < count; i++) {
			animStart[i + 1] = (short) (animStart[i] + (data[offset++] & 255));
		}
	}

	// Makes the placeholder images of one palette: a box of each frame's size in its colour.
	public void addFrame(int palette, int a, int b, int c) {
		if (frameImages == null) {
			// palette must be below frameSlots, both here and in colours.
			frameImages = new Image[frameSlots][];
		}
		Image[] images = new Image[moduleData.length >> 2];
		for (int i = 0; i < images.length; i++) {
			int w = widthOf(i);
			int h = heightOf(i);
			// Image.createImage rejects a zero size, so a frame with no width or height gets no
			// image.
			if (w > 0 && h > 0) {
				images[i] = Image.createImage(w, h);
				Graphics g = images[i].getGraphics();
				g.setColor(colours[palette]);
				g.fillRect(0, 0, w, h);
			}
		}
		frameImages[palette] = images;
	}

	// A font draws its glyphs as filled boxes, so there is nothing to build.
	public void build() {
	}

	// Loading keeps no scratch beside the fields, so there is nothing to release.
	public void finish() {
	}

	public void paintFrame(Graphics g, int frame, int x, int y, int flags, int ax, int ay) {
		int i = frame << 2;
		// The frame's x and y are signed bytes, so negative values move the box left or up.
		x += moduleData[i];
		y += moduleData[i + 1];
		// Until addFrame has built this variant, the frame is drawn as a plain fill.
		Image image = frameImages != null && frameImages[variant] != null
				? frameImages[variant][frame] : null;
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(colours[variant]);
			g.fillRect(x, y, moduleData[i + 2] & 255, moduleData[i + 3] & 255);
		}
	}

	public void draw(Graphics g, int anim, int animFrame, int x, int y, int flags, int ax, int ay) {
		int i = (animStart[anim] + animFrame) * 5;
		// The animation frame's dx and dy are signed offsets added to the anchor.
		paintFrame(g, frameData[i] & 255, x + frameData[i + 2], y + frameData[i + 3], flags, ax, ay);
	}

	// Draws glyph as a box of its module's size, moved by the glyph's offsets.
	public void drawChar(Graphics g, int a, int glyph, int x, int y, int b, int c, int d) {
		int i = glyph << 2;
		int module = fontData[i] & 255;
		g.setColor(colours[variant]);
		// The glyph's dx is subtracted from x, while its dy is added to y.
		g.fillRect(x - fontData[i + 1], y + fontData[i + 2], moduleWidths[module] & 255,
				moduleHeights[module] & 255);
	}

	public int getFrameCount(int anim) {
		return animStart[anim + 1] - animStart[anim];
	}

	public int getFrameDelay(int anim, int frame) {
		return frameData[(animStart[anim] + frame) * 5 + 1] & 255;
	}

	public int widthOf(int frame) {
		return moduleData[(frame << 2) + 2] & 255;
	}

	public int heightOf(int frame) {
		return moduleData[(frame << 2) + 3] & 255;
	}

	// How far the frame reaches below its anchor.
	public int frameExtent(int frame) {
		// The frame's y is signed and its height unsigned: y -10 with height 16 reaches 6 below.
		return moduleData[(frame << 2) + 1] + (moduleData[(frame << 2) + 3] & 255);
	}

	// How far the frame reaches above its anchor.
	public int frameSpan(int frame) {
		// With y -10, the frame reaches 10 above the anchor.
		return -moduleData[(frame << 2) + 1];
	}

	// bounds = left, top, right, bottom of frame animFrame of animation anim drawn at x, y.
	public void computeBounds(int[] bounds, int anim, int animFrame, int x, int y, int flags, int ax, int ay) {
		int i = (animStart[anim] + animFrame) * 5;
		int f = (frameData[i] & 255) << 2;
		bounds[0] = x + frameData[i + 2] + moduleData[f];
		bounds[1] = y + frameData[i + 3] + moduleData[f + 1];
		// Right and bottom are the left and top plus the size, so they lie one past the last
		// pixel.
		bounds[2] = bounds[0] + (moduleData[f + 2] & 255);
		bounds[3] = bounds[1] + (moduleData[f + 3] & 255);
	}
}
