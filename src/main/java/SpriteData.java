import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One parsed sprite definition: modules (rectangles of the sprite's image), frames made of module
 * parts, and animations made of frames. Renderers look definitions up by id in loaded.
 */
public class SpriteData{
	// every definition parsed so far, by id
	public static SpriteData[] loaded = new SpriteData[256];
   
	public int id;
   
	// 3 bytes per module: unused, width, height
	public byte[] modules;
   
	// 4 bytes per module: source x and source y as little-endian shorts
	public byte[] moduleOrigins;
   
	// 2 bytes per frame: duration in ticks, part count
	public byte[] frameInfo;
   
	// one row per frame, 4 bytes per part: x offset, y offset, module, flip bits
	public byte[][] frameParts;
   
	// one row per animation: frame count, then the frame indices
	public byte[][] animFrames;
   
	/**
	 * Layout: u8 id, u8 module count M, 3*M module bytes, 4*M module origin bytes, u8 frame count F,
	 * 2*F frame info bytes, the parts of each frame, u8 animation count A, then per animation a
	 * frame count n and n frame indices. A definition already loaded under its id is returned
	 * as it is, since one resource may be loaded for two sprites.
	 */
	public static SpriteData fromData(byte[] data)
	{
		int id = data[0] & 255;
		if (SpriteData.loaded[id] != null)
		{
			return SpriteData.loaded[id];
		}
		SpriteData d = new SpriteData();
		d.id = id;
		int pos = 1;
		int count = data[pos++] & 255;
		d.modules = new byte[count * 3];
		System.arraycopy(data, pos, d.modules, 0, count * 3);
		pos += count * 3;
		d.moduleOrigins = new byte[count << 2];
		System.arraycopy(data, pos, d.moduleOrigins, 0, count << 2);
		pos += count << 2;
		count = data[pos++] & 255;
		d.frameInfo = new byte[count << 1];
		System.arraycopy(data, pos, d.frameInfo, 0, count << 1);
		pos += count << 1;
		d.frameParts = new byte[count][];
		for (int f = 0; f < count; f += 1)
		{
			// Four bytes per part, as listed by the frame's part count.
			int n = (d.frameInfo[(f << 1) + 1] & 255) << 2;
			d.frameParts[f] = new byte[n];
			System.arraycopy(data, pos, d.frameParts[f], 0, n);
			pos += n;
		}
		count = data[pos++] & 255;
		d.animFrames = new byte[count][];
		for (int a = 0; a < count; a += 1)
		{
			// The row keeps its count byte, so index 0 is the frame count and the indices follow.
			int n = 1 + (data[pos] & 255);
			d.animFrames[a] = new byte[n];
			System.arraycopy(data, pos, d.animFrames[a], 0, n);
			pos += n;
		}
		SpriteData.loaded[id] = d;
		return d;
	}
   
	// draws module with its top-left at (x, y); flip bit 0 mirrors in x, bit 1 in y
	public void drawModule(Sprite s, int module, int x, int y, int flip, Graphics g, DirectGraphics dg)
	{
		int srcX = GameEngine.readUShortLE(this.moduleOrigins, module << 2);
		int srcY = GameEngine.readUShortLE(this.moduleOrigins, (module << 2) + 2);
		int w = this.modules[(module * 3) + 1] & 255;
		int h = this.modules[(module * 3) + 2] & 255;
		this.drawRegion(s, x, y, srcX, srcY, w, h, flip, g, dg);
	}
   
	public void drawGlyph(Sprite s, int glyph, int x, int y, int flags, Graphics g, DirectGraphics dg)
	{
		this.drawModule(s, glyph, x, y, flags, g, dg);
	}
   
	/**
	 * Draws the w x h rectangle at (srcX, srcY) of the sprite's image at (x, y); nothing is scaled.
	 * The image is drawn whole at an offset inside a clip, so a rectangle outside the image cannot
	 * throw. Without dg the flip bits are ignored.
	 */
	public void drawRegion(Sprite s, int x, int y, int srcX, int srcY, int w, int h, int flags, Graphics g, DirectGraphics dg)
	{
		Image img = s.image;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the current clip, so nothing outside the w x h rectangle is
		// drawn.
		g.clipRect(x, y, w, h);
		if (dg != null && (flags & 3) != 0)
		{
			// The whole image is mirrored, so the rectangle moves to the far side of it.
			int manipulation = 0;
			int drawX = x - srcX;
			int drawY = y - srcY;
			if ((flags & 1) != 0)
			{
				manipulation |= DirectGraphics.FLIP_HORIZONTAL;
				// Example: image width 100, srcX 10, w 20: the mirrored rectangle starts at 70, so
				// the image is drawn at x - 70.
				drawX = x - (img.getWidth() - srcX - w);
			}
			if ((flags & 2) != 0)
			{
				manipulation |= DirectGraphics.FLIP_VERTICAL;
				drawY = y - (img.getHeight() - srcY - h);
			}
			dg.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
		}
		else
		{
			g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
		// The clip of the caller is restored for the next draw.
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
