/*
 * Holds a game-screen sprite: its animation state from loaded SpriteData, plus a draw type that
 * picks either frame-part drawing or one of many special drawers such as the cue stick, power bar,
 * labels, panels and aim guide. Sprites sit in three static singly linked lists, each ordered by
 * layer, which renderAll walks bucket by bucket. A pass with a Graphics draws either the static
 * sprites or the dirty dynamic ones, and a pass with null Graphics only advances animations.
 * setLayer keeps list order valid by unlinking and reinserting a listed sprite. Static tables hold
 * per-cue stripe patterns built from resource 22.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite{
   /**
    * Link to the following sprite in the same bucket list; null at the tail or when the sprite is
    * not listed.
    */
   private Sprite next;
   
	/**
	 * Sort key within a bucket list: lower layers come first and are drawn first. Change it only
	 * through setLayer, so a listed sprite gets reinserted.
	 */
	private int layer;
	
	/**
	 * Index into spriteLists; renderAll walks buckets 0 to 2. unlink searches this bucket, so it
	 * must not change while the sprite is listed except through setLayer.
	 */
	private int bucket;
   
	/**
	 * Ticks the current frame lasts, taken from the low 7 bits of the frame's entry in frameInfo.
	 */
	public byte frameDuration;
	
	public byte frameTimer;
	
	/**
	 * Row of animFrames in play. Some draw types reuse it as a label index or a panel height.
	 */
	public int animIndex;
	
	/**
	 * Animation to switch to on the next advanceFrame, or -1 for none. drawSelectBox uses it as a
	 * fill color, and drawLabel and drawText use it as a layout mode.
	 */
	public int nextAnim;
   
	public short frame;
   
	public int posX;
   
	public int posY;
   
	/**
	 * Chooses how render draws the sprite: -1 draws nothing, 16 draws one image, several listed
	 * ids call special drawers, and any other value draws frame parts.
	 */
	public int drawType;
	
	/**
	 * Bit 1 mirrors frame parts horizontally and bit 2 vertically in drawParts.
	 */
	public byte flags;
	
	public boolean looping;
   
	public SpriteData animation;
	
	public static int[] cueOutline;
	
	public static int fullAlpha;

	/**
	 * Selects the render pass: dynamic sprites are drawn only in dirty-only passes, and static
	 * sprites only in full passes.
	 */
	public boolean dynamic;
   
	public Image image;
   
	/**
	 * Set when a dynamic sprite needs redrawing. A dirty-only renderAll pass with a Graphics
	 * clears it after drawing.
	 */
	public boolean dirty;
   
	public static int[][] cuePatternsAlt;
   
	public static int[][] cuePatterns;
	
	// one list per bucket, each kept sorted by layer
	public static Sprite[] spriteLists;
   
	public Sprite()
	{
		this.nextAnim = -1;
		// frameDuration starts at 1 so advanceFrame does not see a zero duration before resetFrame
		// or advanceFrame has set it.
		this.frameDuration = 1;
		this.looping = true;
	}
   
	public Sprite(int resId, int imgId)
	{
		this.nextAnim = -1;
		this.frameDuration = 1;
		this.looping = true;
		// Loads with no palette, auto-free on and huffId 0.
		this.load(resId, imgId, -1, 0, true, 0);
	}
   
	public Sprite(int resId, int imgId, int paletteId, int paletteOff, boolean autoFree, int huffId)
	{
		this.nextAnim = -1;
		this.frameDuration = 1;
		this.looping = true;
		this.load(resId, imgId, paletteId, paletteOff, autoFree, huffId);
	}
   
	// -99 leaves the corresponding field unchanged
	public void setState(int type, int x, int y, int frame, int anim, int nextAnim, int layer, int bucket, boolean dynamic)
	{
		if (type != -99)
		{
			this.drawType = (short)type;
		}
		this.posX = x;
		this.posY = y;
		if (frame != -99)
		{
			this.frame = (short)frame;
		}
		if (anim != -99)
		{
			this.animIndex = anim;
		}
		if (nextAnim != -99)
		{
			this.nextAnim = nextAnim;
		}
		this.setLayer(layer, bucket);
		this.dynamic = dynamic;
	}
   
	public void load(int resId, int imgId, int paletteId, int paletteOff, boolean autoFree, int huffId)
	{
		if (resId != -1)
		{
			GameEngine.requestLoad(resId);
		}
		if (imgId != -1)
		{
			GameEngine.requestLoad(imgId);
		}
		if (paletteId != -1)
		{
			GameEngine.requestLoad(paletteId);
		}
		GameEngine.loadResources(-1);
		this.animation = SpriteData.fromData(GameEngine.getBytes(resId));
		this.drawType = this.animation.id;
		if (imgId != -1)
		{
			this.image = GameEngine.getImage(imgId);
		}
		if (autoFree)
		{
			if (paletteId != -1)
			{
				GameEngine.skipLoad(paletteId);
			}
			if (imgId != -1)
			{
				GameEngine.skipLoad(imgId);
			}
			if (resId != -1)
			{
				GameEngine.skipLoad(resId);
			}
			GameEngine.loadResources(-1);
		}
	}
   
	private void advanceFrame()
	{
		this.frameTimer++;
		if (this.nextAnim != -1)
		{
			this.animIndex = this.nextAnim;
			this.frame = 0;
			this.frameTimer = 0;
			this.nextAnim = -1;
		}
		else
		{
			if (this.frameTimer >= this.frameDuration)
			{
				this.frameTimer = 0;
				this.frame += 1;
				if (this.frame >= (
					 (SpriteData.loaded[this.animation.id].animFrames[this.animIndex][0] & 255)))
				{
					if (this.looping)
					{
						this.frame = 0;
					}
					else
					{
						this.frame -= 1;
					}
				}
			}
		}
		// Reloads the duration for the frame now showing. animFrames maps the step to a frame id,
		// and frameInfo holds two bytes per frame id, with the duration at the even index.
		this.frameDuration = (byte)(
			 (SpriteData.loaded[this.animation.id].frameInfo[
			 ((SpriteData.loaded[this.animation.id].animFrames[this.animIndex][1 + this.frame] & 255) << 1)] &
			 127));
	}
   
	public void setAnimation(int animId)
	{
		this.animIndex = (short)animId;
		this.nextAnim = -1;
		this.resetFrame();
		this.looping = true;
	}
	
	public void setLooping(boolean l)
	{
		this.looping = l;
	}
   
	public void setPosition(int x, int y)
	{
		this.posX = (short)x;
		this.posY = (short)y;
	}
   
	public Image getImage()
	{
		return this.image;
	}
   
	public void setImage(Image img)
	{
		this.image = img;
	}

	public boolean isListed()
	{
		return Sprite.contains(this, this.bucket);
	}
   
	public void addToList()
	{
		Sprite.insertSorted(this, this.bucket);
	}
   
	public void removeFromList()
	{
		Sprite.unlink(this);
	}
	
	public void setFlag(boolean on, byte bit)
	{
		if (on)
		{
			this.flags |= bit;
		}
		else
		{
			this.flags &= ~bit;
		}
	}
   
	// negative values keep the current layer or bucket
	public void setLayer(int layer, int bucket)
	{
		// A listed sprite must leave its list before bucket or layer change. unlink finds it
		// through the current bucket, and reinsertion restores the layer order.
		boolean pulse = this.isListed();
		if (pulse)
		{
			this.removeFromList();
		}
		if (layer >= 0)
		{
			this.layer = layer;
		}
		if (bucket >= 0)
		{
			this.bucket = bucket;
		}
		if (pulse)
		{
			this.addToList();
		}
	}
   
	public boolean isLastFrame()
	{
		return this.frame == (
			 (SpriteData.loaded[this.animation.id].animFrames[this.animIndex][0] & 255)) - 1;
	}
   
	public void resetFrame()
	{
		this.frame = 0;
		// With no animation the duration is 0. frameTimer starts equal to the duration, so the
		// first advanceFrame call raises the timer past it and moves on to frame 1 at once.
		this.frameDuration = this.animation != null ? (byte)(
			 (SpriteData.loaded[this.animation.id].frameInfo[(
			 SpriteData.loaded[this.animation.id].animFrames[this.animIndex][1 + this.frame] & 255) << 1
			 ] & 127)) : 0;
		this.frameTimer = this.frameDuration;
	}
   
	public void drawBadge(int screenX, int x, int y, Graphics g)
	{
		g.setClip(x, y, 13, 13);
		// Looping badges pulse: the color scale falls by 16 per tick over a 16-tick cycle.
		// Example: frameTicks 5 gives 255 - 80 = 175. Non-looping badges draw the badge image at
		// index frame.
		if (this.looping)
		{
			this.dirty = true;
			int col = GameEngine.scaleColor(16711680, 255 - ((GameEngine.frameTicks & 15) * 16));
			g.setClip(0, 0, 176, 208);
			g.setColor(col);
			g.drawArc(x - 1, y - 1, 14, 14, 0, 360);
			GameEngine.drawCenteredText(g, Integer.toString((int)this.frame), x + 6, y + 2, 0);
		}
		else
		{
			g.drawImage(GameEngine.getImage(GameEngine.badgeImages[this.frame]), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
   
	public void drawBackdrop(Graphics g)
	{
		g.setColor(0);
		// Blacks out a band at the top (rows 0 to 53) and one at the bottom (rows 153 to 207) of
		// the 176x208 screen.
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 54);
		g.fillRect(0, 153, 176, 55);
	}
   
	public void drawPowerBar(int level, int screenX, int screenY, Graphics g)
	{
		// level is the bar height in pixels out of 138, and the clip keeps only the bottom level
		// rows of image 62. Example: level 69 clips from screenY + 69, 69 rows high, so the lower
		// half shows.
		int localY = 138 - level;
		g.setClip(screenX, screenY + localY, 6, 138 - localY);
		g.drawImage(GameEngine.getImage(62), screenX, screenY, Graphics.TOP | Graphics.LEFT);
	}
   
	public void drawCueStick(int direction, int x, int y, Graphics g, DirectGraphics dg)
	{
		int dirP = 0;
		int dirQ = 0;
		int dirR = 0;
		int dirS = 0;
		int dirT = 0;
		int dirU = 0;
		int dirV = 0;
		int dirW = 0;
		boolean fourDirs = false;
		// Each direction band sets small pixel offsets for parallel lines that give the stick its
		// width. P/Q and R/S hold the two outline lines, and T/U, plus V/W when fourDirs is set,
		// hold the patterned lines. The bands split the range at 10, 52, 74, 117, 138, 181, 202
		// and 245.
		if (direction < 10 || direction > 245)
		{
			dirU = 1;
			dirP = 0;
			dirQ = -1;
			dirR = 0;
			dirS = 2;
		}
		else if (direction < 52)
		{
			fourDirs = true;
			dirT = 1;
			dirU = 1;
			dirV = 1;
			dirP = 0;
			dirQ = -1;
			dirR = 2;
			dirS = 1;
		}
		else if (direction < 74)
		{
			dirT = 1;
			dirP = -1;
			dirQ = 0;
			dirR = 2;
			dirS = 0;
		}
		else if (direction < 117)
		{
			fourDirs = true;
			dirT = 1;
			dirU = -1;
			dirW = -1;
			dirP = -1;
			dirQ = 0;
			dirR = 1;
			dirS = -2;
		}
		else if (direction < 138)
		{
			dirU = -1;
			dirP = 0;
			dirQ = 1;
			dirR = 0;
			dirS = -2;
		}
		else if (direction < 181)
		{
			fourDirs = true;
			dirT = -1;
			dirU = -1;
			dirV = -1;
			dirP = 0;
			dirQ = 1;
			dirR = -2;
			dirS = -1;
		}
		else if (direction < 202)
		{
			dirT = -1;
			dirP = 1;
			dirQ = 0;
			dirR = -2;
			dirS = 0;
		}
		else
		{
			fourDirs = true;
			dirT = -1;
			dirU = 1;
			dirW = 1;
			dirP = 1;
			dirQ = 0;
			dirR = -1;
			dirS = 2;
		}
		// sign becomes 1 for directions strictly between 0 and 128, and 2 for exactly 0 or 128.
		// For all other directions it stays 0, and that branch subtracts the offsets, putting the
		// extra lines on the other side.
		int sign = 0;
		if (sign < 0)
		{
			sign *= -1;
			sign = 1;
		}
		int signCmp = sign + 128;
		if (direction > sign && direction < signCmp)
		{
			sign = 1;
		}
		else if (signCmp == 256)
		{
			if (direction == sign || direction == 0)
			{
				sign = 2;
			}
		}
		else if (direction == sign || direction == signCmp)
		{
			sign = 2;
		}
		// The far end lies 110 pixels away along direction + 128. Each table value times 110 is
		// shifted down 14 bits; a table value of 16384 gives the full 110.
		int steerDir = direction + 128;
		int steerX = x + ((GameEngine.sineTable(steerDir) * 110) >> 14);
		int steerY = y - ((GameEngine.cosineTable(steerDir) * 110) >> 14);
		g.setClip(0, 0, 176, 208);
		if (sign == 1)
		{
			GameEngine.drawStripedLine(g, x + dirP, y + dirQ, steerX + dirP, steerY + dirQ, Sprite.cueOutline, true);
			GameEngine.drawStripedLine(g, x + dirR, y + dirS, steerX + dirR, steerY + dirS, Sprite.cueOutline, true);
			// The patterned lines use the stripe pattern of the cue chosen by the active player,
			// so loadCuePatterns must already have filled that slot.
			GameEngine.drawStripedLine(g, x + dirT, y + dirU, steerX + dirT, steerY + dirU, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
			if (fourDirs)
			{
				GameEngine.drawStripedLine(g, x + dirV, y + dirW, steerX + dirV, steerY + dirW, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
			}
			GameEngine.drawStripedLine(g, x, y, steerX, steerY, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
		}
		else if (sign == 2)
		{
			GameEngine.drawStripedLine(g, x + dirP, y + dirQ, steerX + dirP, steerY + dirQ, Sprite.cueOutline, true);
			GameEngine.drawStripedLine(g, x + dirR, y + dirS, steerX + dirR, steerY + dirS, Sprite.cueOutline, true);
			GameEngine.drawStripedLine(g, x + dirT, y + dirU, steerX + dirT, steerY + dirU, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
			if (fourDirs)
			{
				GameEngine.drawStripedLine(g, x + dirV, y + dirW, steerX + dirV, steerY + dirW, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
			}
			GameEngine.drawStripedLine(g, x, y, steerX, steerY, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
		}
		else
		{
			GameEngine.drawStripedLine(g, x - dirP, y - dirQ, steerX - dirP, steerY - dirQ, Sprite.cueOutline, true);
			GameEngine.drawStripedLine(g, x - dirR, y - dirS, steerX - dirR, steerY - dirS, Sprite.cueOutline, true);
			GameEngine.drawStripedLine(g, x - dirT, y - dirU, steerX - dirT, steerY - dirU, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
			if (fourDirs)
			{
				GameEngine.drawStripedLine(g, x - dirV, y - dirW, steerX - dirV, steerY - dirW, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
			}
			GameEngine.drawStripedLine(g, x, y, steerX, steerY, Sprite.cuePatterns[GameEngine.playerCues[GameEngine.activePlayer]], true);
		}
	}
   
	public void drawLabel(int screenX, int x, int y, Graphics g)
	{
		// The label comes from GameEngine.labels at animIndex; null or empty labels draw nothing.
		// nextAnim 1 selects multi-line drawing, and frame is passed through to the text call.
		if (GameEngine.labels[this.animIndex] != null&&
			 GameEngine.labels[this.animIndex].length() > 0)
		{
			String text = GameEngine.labels[this.animIndex];
			if (this.nextAnim == 1)
			{
				GameEngine.drawTextLines(g, text, x, y, this.frame);
			}
			else
			{
				GameEngine.drawText(g, text, x, y, this.frame);
			}
		}
	}
   
	public void drawText(int screenX, int x, int y, Graphics g)
	{
		if (GameEngine.labels[this.animIndex] != null&&
			 GameEngine.labels[this.animIndex].length() > 0)
		{
			GameEngine.drawWrappedText(g, GameEngine.labels[this.animIndex], x, y, this.frame, this.nextAnim, 4);
		}
	}
   
	public static void drawHighlight(int screenX, int x, int y, Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		GameEngine.drawEnglishPanel(g, x, y);
	}
   
	public void drawClipped(int screenX, int x, int y, Graphics g)
	{
		// frame and animIndex act here as the panel width and height.
		g.setClip(x, y, (int)this.frame, this.animIndex);
		GameEngine.drawPanel(g, x, y, (int)this.frame, this.animIndex, 0);
	}
   
	public void drawFaded(int screenX, int x, int y, Graphics g)
	{
		g.setClip(x, y, (int)this.frame, this.animIndex);
		// Looping draws a full-width panel at row y, still clipped to the frame by animIndex box.
		// Otherwise it draws a rounded panel with a white color argument.
		if (this.looping)
		{
			GameEngine.drawPanel(g, 0, y, 176, this.animIndex, 0);
		}
		else
		{
			GameEngine.drawRoundPanel(g, x, y, (int)this.frame, this.animIndex, 16777215, 0);
		}
	}
   
	public void drawSelectBox(Graphics g)
	{
		// A 15x11 box raised one pixel, filled with the color held in nextAnim and outlined in a
		// fixed color. The outline color stays current, so the brackets use it unless frame is 1.
		int boxW = 15;
		int boxH = 11;
		g.setClip(this.posX, this.posY - 1, boxW, boxH);
		g.setColor(this.nextAnim);
		g.fillRect(this.posX, this.posY - 1, boxW - 1, boxH - 1);
		g.setColor(3355545);
		g.drawRect(this.posX, this.posY - 1, boxW - 1, boxH - 1);
		if (this.frame == 1)
		{
			// blink between the frame color and red
			g.setColor(((GameEngine.frameTicks & 1) != 0 ? 3355545 : 16711680));
		}
		this.drawBrackets(g, this.posX, this.posY - 1);
		// Looping adds a small white mark: a 7x4 rectangle with a small ellipse outline above it.
		if (this.looping)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			g.fillRect(this.posX + 4, this.posY + 4, 7, 4);
			g.drawArc(this.posX + 5, this.posY + 1, 4, 3, 0, 360);
		}
	}
   
	public void drawBrackets(Graphics g, int x, int y)
	{
		// Draws small bracket marks 5 pixels outside each side of a 15-pixel box, centered 5 rows
		// below y. Example: x 10 puts the left bracket line at 5 and the right one at 10 + 19 =
		// 29.
		int snap = 2;
		int len = 2;
		int overshoot = 2;
		int tip = 1;
		int drawY = y + 5;
		// Each clip covers its bracket: len + 1 wide, 2 * snap + 1 high.
		g.setClip(x - 5 - len, drawY - snap, len + 1, 2 * snap + 1);
		g.drawLine(x - 5, drawY - snap, x - 5, drawY + snap);
		g.drawLine(x - 5 - tip, drawY - tip, x - 5 - tip, drawY + tip);
		g.drawLine(x - 5 - len, drawY, x - 5 - overshoot, drawY);
		int boxW = 15;
		g.setClip(x + boxW - 1 + 5, drawY - snap, len + 1, 2 * snap + 1);
		g.drawLine(x + boxW - 1 + 5, drawY - snap, x + boxW - 1 + 5, drawY + snap);
		g.drawLine(x + boxW - 1 + 5 + tip, drawY - tip, x + boxW - 1 + 5 + tip, drawY + tip);
		g.drawLine(x + boxW - 1 + 5 + len, drawY, x + boxW - 1 + 5 + len, drawY);
	}
   
	public void drawAimGuide(Graphics g)
	{
		if (GameEngine.aimGuideEnabled)
		{
			Actor.prepareAll();
			GameEngine.strikeBall(GameEngine.cueBall.probe, true);
			this.animIndex = 1;
			renderView(g, this.looping);
		}
	}
   
	public void drawBand(Graphics g, int fillColor, int edgeColor)
	{
		// A full-width band 13 rows high, starting 4 rows above posY, with edge lines at its top
		// and bottom rows.
		int bandY = this.posY - 4;
		int h = 13;
		g.setClip(0, bandY, 176, h + 1);
		g.setColor(fillColor);
		g.fillRect(0, bandY + 1, 176, h);
		g.setColor(edgeColor);
		g.drawLine(0, bandY + 1, 176, bandY + 1);
		g.drawLine(0, bandY + h, 176, bandY + h);
	}
   
	public static void drawDiagonalHatch(Graphics g, int strokeColor)
	{
		int step = 2;
		// count is 208. The first loop fills the top-left triangle with anti-diagonals every 2
		// pixels, and the second fills the bottom-right one. The 176x208 clip trims whatever falls
		// outside the screen.
		int count = Math.max(208, 176);
		g.setClip(0, 0, 176, 208);
		g.setColor(strokeColor);
		for (int k = 0; k <= count; k += step)
		{
			g.drawLine(0, k, k, 0);
		}
		for (int k = count; k >= 0; k -= step)
		{
			g.drawLine(count, k, k, count);
		}
	}
   
	public void drawLabelled(Graphics g, int idx)
	{
		// The label is drawn first and the brackets after it. Looping brackets blink between two
		// colors every tick.
		this.drawLabel(idx, this.posX, this.posY, g);
		if (this.looping)
		{
			g.setColor(((GameEngine.frameTicks & 1) != 0 ? 3355545 : 16711680));
		}
		else
		{
			g.setColor(3355545);
		}
		this.drawBrackets(g, this.posX - 7, this.posY - 1);
	}
   
	// draws every module of frame idx, mirrored according to flags bits 1 (x) and 2 (y)
	public void drawParts(int idx, int x, int y, Graphics g, DirectGraphics dg)
	{
		// The odd byte of a frame's frameInfo pair is its part count. Each part takes 4 bytes: x
		// offset, y offset, module id and flip bits.
		int parts = SpriteData.loaded[this.animation.id].frameInfo[1 + (idx << 1)] & 255;
		for (int i = 0; i < parts; i += 1)
		{
			int drawX = (int)SpriteData.loaded[this.animation.id].frameParts[idx][i << 2];
			int drawY = (int)SpriteData.loaded[this.animation.id].frameParts[idx][(i << 2) + 1];
			int partId = SpriteData.loaded[this.animation.id].frameParts[idx][(i << 2) + 2] & 255;
			int partFlip = (int)SpriteData.loaded[this.animation.id].frameParts[idx][(i << 2) + 3];
			int flipMask = 0;
			// Mirroring reflects the part around x, subtracting its width (byte 1 of the module's
			// 3-byte entry), and toggles its own flip bit. Example: x 100, offset 4, width 10
			// spans 104 to 114 unmirrored and 86 to 96 mirrored.
			if ((this.flags & 1) != 0)
			{
				drawX = x - drawX - (SpriteData.loaded[this.animation.id].modules[(partId * 3) + 1] & 255);
				if ((partFlip & 1) == 0)
				{
					flipMask |= 1;
				}
			}
			else
			{
				drawX = x + drawX;
				if ((partFlip & 1) != 0)
				{
					flipMask |= 1;
				}
			}
			if ((this.flags & 2) != 0)
			{
				// Vertical mirroring works the same way, with the module height at byte 2.
				drawY = y - drawY - (SpriteData.loaded[this.animation.id].modules[(partId * 3) + 2] & 255);
				if ((partFlip & 2) == 0)
				{
					flipMask |= 2;
				}
			}
			else
			{
				drawY = y + drawY;
				if ((partFlip & 2) != 0)
				{
					flipMask |= 2;
				}
			}
			this.animation.drawModule(this, partId, drawX, drawY, flipMask, g, dg);
		}
	}
   
	public void render(int idx, Graphics g, DirectGraphics dg)
	{
		int n = this.drawType;
		if (n != -1)
		{
			if (n != 16)
			{
				if (n == 24)
				{
					this.drawCueStick(idx, this.posX, this.posY, g, dg);
				}
				else if (n == 27)
				{
					this.drawPowerBar(idx, this.posX, this.posY, g);
				}
				else if (n == 39)
				{
					this.drawLabel(idx, this.posX, this.posY, g);
				}
				else if (n == 41)
				{
					this.drawBand(g, 4473958, 10066380);
				}
				else if (n == 43)
				{
					drawHighlight(idx, this.posX, this.posY, g);
				}
				else if (n == 55)
				{
					this.drawFaded(idx, this.posX, this.posY, g);
				}
				else if (n == 60)
				{
					this.drawClipped(idx, this.posX, this.posY, g);
				}
				else if (n == 61)
				{
					this.drawBadge(idx, this.posX, this.posY, g);
				}
				else if (n == 78)
				{
					this.drawBackdrop(g);
				}
				else if (n == 79)
				{
					this.drawText(idx, this.posX, this.posY, g);
				}
				else if (n == 81)
				{
					this.drawSelectBox(g);
				}
				else if (n == 82)
				{
					// Type 82 draws icon 42 twice: once clipped to a 15-row strip just above
					// menuRect, and once clipped to a 15-row strip just below it.
					g.setClip(GameEngine.menuRect[0], GameEngine.menuRect[1] - 15, GameEngine.menuRect[2], 15);
					GameEngine.drawIcon(42, 0, 0);
					g.setClip(GameEngine.menuRect[0], GameEngine.menuRect[1] + GameEngine.menuRect[3], GameEngine.menuRect[2], 15);
					GameEngine.drawIcon(42, 0, 0);
				}
				else if (n == 83)
				{
					this.drawAimGuide(g);
				}
				else if (n == 89)
				{
					GameEngine.drawBallMarker(g, (int)this.frame);
				}
				else if (n == 90)
				{
					this.drawLabelled(g, idx);
				}
				else if (n == 92)
				{
					Sprite.drawDiagonalHatch(g, 4210752);
				}
				else
				{
					this.drawParts(idx, this.posX, this.posY, g, dg);
				}
			}
			else
			{
				g.setClip(0, 0, 176, 208);
				g.drawImage(GameEngine.getImage(43), this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
   
	public static boolean contains(Sprite s, int bucket)
	{
		if (s == null)
		{
			return false;
		}
		Sprite p = Sprite.spriteLists[bucket];
		while (p != null)
		{
			if (s == p)
			{
				return true;
			}
			p = p.next;
		}
		return false;
	}
   
	public static void insertSorted(Sprite s, int bucket)
	{
		if (s == null)
		{
			return;
		}
		for (Sprite p = Sprite.spriteLists[bucket]; p != null; p = p.next)
		{
			if (s == p)
			{
				return;
			}
		}
		// A dynamic sprite that has just been listed is marked dirty, so the next dirty-only pass
		// draws it.
		if (s.dynamic)
		{
			s.dirty = true;
		}
		if (Sprite.spriteLists[bucket] == null)
		{
			s.next = null;
			Sprite.spriteLists[bucket] = s;
		}
		else if (Sprite.spriteLists[bucket].next == null)
		{
			if (s.layer <= Sprite.spriteLists[bucket].layer)
			{
				s.next = Sprite.spriteLists[bucket];
				Sprite.spriteLists[bucket] = s;
			}
			else
			{
				Sprite.spriteLists[bucket].next = s;
				s.next = null;
			}
		}
		else if (s.layer <= Sprite.spriteLists[bucket].layer)
		{
			s.next = Sprite.spriteLists[bucket];
			Sprite.spriteLists[bucket] = s;
		}
		else
		{
			Sprite prev = Sprite.spriteLists[bucket];
			Sprite curr = Sprite.spriteLists[bucket].next;
			while (curr != null)
			{
				if (s.layer <= curr.layer)
				{
					prev.next = s;
					s.next = curr;
					break;
				}
				prev = curr;
				curr = curr.next;
			}
			// Also covers the case where the loop runs off the end, appending s after the last
			// sprite.
			prev.next = s;
			s.next = curr;
		}
	}
   
	public static void unlink(Sprite s)
	{
		int bucket = s.bucket;
		Sprite head = Sprite.spriteLists[bucket];
		if (head == s)
		{
			Sprite.spriteLists[bucket] = s.next;
			s.next = null;
			return;
		}
		while (head != null)
		{
			if (head.next == s)
			{
				head.next = s.next;
				s.next = null;
				break;
			}
			head = head.next;
		}
	}
   
	// with a null Graphics only the animations are advanced
	public static void renderAll(Graphics g, DirectGraphics dg, boolean dirtyOnly)
	{
		// Pocket markers are drawn first, under all bucket lists. Buckets are then walked from 0
		// to 2, each in layer order, so later sprites paint over earlier ones.
		Sprite.renderTrails(g, dg, dirtyOnly);
		for (int bucket = 0; bucket < 3; bucket++)
		{
			Sprite s = Sprite.spriteLists[bucket];
			while (s != null)
			{
				boolean draw = true;
				// Dirty-only passes handle only dynamic sprites, and only when redrawAll is set or
				// the sprite is dirty. Full passes handle only static sprites. With null Graphics
				// the dirty check is skipped, so every dynamic sprite in a dirty-only pass
				// advances.
				if (dirtyOnly)
				{
					if (s.dynamic)
					{
						if (g != null)
						{
							if (!GameEngine.redrawAll && !s.dirty)
							{
								draw = false;
							}
							else
							{
								s.dirty = false;
							}
						}
					}
					else
					{
						draw = false;
					}
				}
				else if (s.dynamic)
				{
					draw = false;
				}
				if (draw)
				{
					if (g != null)
					{
						// arg is the per-type argument to render: an aim angle for type 24, a
						// power bar height for 27, and for frame-based types the frame index looked
						// up from the current animation step.
						int n = s.drawType;
						int arg = 0;
						if (n != -1 && n != 16)
						{
							if (n == 24)
							{
								arg = GameEngine.angleOf(GameEngine.aimBuffer[1], GameEngine.aimBuffer[0]);
							}
							else if (n == 27)
							{
								// shotPower is scaled into the 138-pixel bar. Example: shotPower
								// 8192 gives 138 * 8192 >> 14 = 69.
								arg = 138 * GameEngine.shotPower >> 14;
							}
							else if (n != 39 && n != 41 && n != 43 && n != 55 && n != 60 && n != 61 && n != 78 && n != 79 && n != 81 && n != 82 && n != 83 && n != 84 && n != 89 && n != 90 && n != 92)
							{
								arg = SpriteData.loaded[s.animation.id].animFrames[s.animIndex][1 + s.frame] & 255;
							}
						}
						s.render(arg, g, dg);
					}
					else
					{
                  // In the animation pass, type 27 stores the bar height in frame. Part-drawn
                  // types step their animation unless the game is paused. Special types are left
                  // as they are.
                  int n2 = s.drawType;
                  if (n2 != -1 && n2 != 16 && n2 != 24)
                  {
                     if (n2 == 27)
                     {
                        s.frame = (short)(
                           138 * GameEngine.shotPower >> 14);
                     }
                     else if (n2 != 39 && n2 != 41 && n2 != 43 && n2 != 55 && n2 != 60 && n2 != 61 && n2 != 78 && n2 != 79 && n2 != 81 && n2 != 82 && n2 != 83 && n2 != 84 && n2 != 89 && n2 != 90 && n2 != 92)
                     {
                        if (!GameEngine.paused)
                        {
                           s.advanceFrame();
                        }
                     }
                  }
					}
				}
				s = s.next;
			}
		}
	}
   
	public static void renderTrails(Graphics g, DirectGraphics dg, boolean dirty)
	{
		if (g == null || Sprite.spriteLists == null)
		{
			return;
		}
		if (Sprite.spriteLists[1] == null)
		{
			return;
		}
		Sprite s = Sprite.spriteLists[0];
		while (s != null)
		{
			if (s.layer == 1 || s.layer == 2)
			{
				boolean draw = true;
				if (dirty)
				{
					if (s.dynamic)
					{
						if (!GameEngine.redrawAll && !s.dirty)
						{
							draw = false;
						}
					}
					else
					{
						draw = false;
					}
				}
				else if (s.dynamic)
				{
					draw = false;
				}
				// Type 0 sprites are drawn only when g is the screen graphics or the current key
				// buffer entry is 20 or 21. Key 9 on the screen graphics also forces one draw,
				// which markerDrawn then blocks.
				if (s.drawType == 0)
				{
					if (g == GameEngine.screenGraphics||
						 GloftMDPLC.engine.keyBuffer[GloftMDPLC.engine.keyIndex] == 21||
						 GloftMDPLC.engine.keyBuffer[GloftMDPLC.engine.keyIndex] == 20)
					{
						if (g == GameEngine.screenGraphics&&
							 !GameEngine.markerDrawn&&
							 GloftMDPLC.engine.keyBuffer[GloftMDPLC.engine.keyIndex] == 9)
						{
							GameEngine.markerDrawn = true;
							draw = true;
						}
					}
					else
					{
						draw = false;
					}
				}
				if (draw)
				{
					g.setClip(GameEngine.tableX + 15, GameEngine.tableY + 13, 88, 180);
					g.setColor(GameEngine.markerColor);
					g.fillArc(s.posX - 1, s.posY - 1, 6, 6, 0, 360);
					// Near any of the six pockets (within 12 pixels on both axes), the dot clip is
					// painted with a black 12-pixel disc centered on the pocket, so the dot's part
					// over the pocket turns black. Pocket y is negated before the 14-bit shift.
					for (int k = 0; k < 6; k += 1)
					{
						if (Math.abs(s.posX - (GameEngine.tableX + (GameEngine.pockets[k].posX >> 14))) < 12&&
							 Math.abs(s.posY - (GameEngine.tableY + (-GameEngine.pockets[k].posY >> 14))) < 12)
						{
							g.setClip(s.posX - 1, s.posY - 1, 6, 6);
							g.setColor(0);
							g.fillArc((GameEngine.tableX + (GameEngine.pockets[k].posX >> 14)) - 6 + 1, (GameEngine.tableY + ((-GameEngine.pockets[k].posY >> 14) - 6)) + 1, 12, 12, 0, 360);
						}
					}
				}
			}
			s = s.next;
		}
	}
   
	public static void drawEdges()
	{
		GameEngine.screenGraphics.setClip(0, 0, 176, 208);
		Image leftImg = GameEngine.getImage(45);
		Image rightImg = GameEngine.getImage(44);
		// The side images sit 58 pixels left of the table and 118 pixels right of its origin.
		GameEngine.screenGraphics.drawImage(leftImg, GameEngine.tableX - 58, GameEngine.tableY, Graphics.TOP | Graphics.LEFT);
		GameEngine.screenGraphics.drawImage(rightImg, GameEngine.tableX + 118, GameEngine.tableY, Graphics.TOP | Graphics.LEFT);
	}
   
	public static void resetProbe()
	{
		GameEngine.shotPhase = 0;
		GameEngine.cueBall.probe.contacts = 0;
		GameEngine.cueBall.probe.phase = 0;
		GameEngine.setVec(GameEngine.cueBall.probe.velocity, 0, 0);
		GameEngine.cueBall.probe.stepCount = 0;
		if (GameEngine.cueBall.probe.speed != 0)
		{
			GameEngine.cueBall.probe.speed = 1228800;
		}
	}
   
	public static void renderView(Graphics g, boolean dirty)
	{
		// The trace is recomputed only while aimDirty is set, and the flag is then cleared; later
		// calls reuse the stored points. The loop exits once idx reaches 1.
		if (GameEngine.aimDirty)
		{
			int idx = 0;
			int dist = 1000;
			GameEngine.aimHitFound = false;
			Sprite.resetProbe();
			g.setClip(0, 0, 176, 208);
			Actor.repeatTrace = 1;
			while (Actor.repeatTrace != 0)
			{
				if (idx >= 1)
				{
					break;
				}
				Actor.repeatTrace = 0;
				dist = Actor.trace(Actor.traceOrigin, dist, true);
				if (dist >= 0)
				{
					// A category 1 hit records the ball, with its contact point 14 times its
					// direction past its position. Y is negated on conversion to screen units.
					// Categories 1, 8 and 16 count as a found aim hit.
					if (Actor.lastHit.category == 1)
					{
						GameEngine.targetBall = Actor.hitActor;
						GameEngine.targetX = (GameEngine.targetBall.posX + GameEngine.targetBall.direction[0] * 14) >> 14;
						GameEngine.targetY = -(GameEngine.targetBall.posY + GameEngine.targetBall.direction[1] * 14) >> 14;
					}
					else
					{
						GameEngine.targetBall = null;
					}
					if (Actor.lastHit.category == 1||
						 Actor.lastHit.category == 8||
						 Actor.lastHit.category == 16)
					{
						GameEngine.aimHitFound = true;
					}
					else
					{
						idx += 1;
					}
					idx += 1;
				}
				else
				{
					dist = 1000;
				}
			}
			GameEngine.aimDirty = false;
			// The ghost position comes from where the probe stopped. The aim point is moved along
			// the probe direction only when speed exceeds 16384; otherwise it equals the ghost
			// position.
			GameEngine.cueX = GameEngine.cueBall.probe.posX >> 14;
			GameEngine.cueY = (-GameEngine.cueBall.probe.posY >> 14) + 1;
			Actor probe = GameEngine.cueBall.probe;
			if (probe.speed > 16384)
			{
				GameEngine.aimX = (probe.posX + probe.direction[0] * 14) >> 14;
				GameEngine.aimY = (-(probe.posY + probe.direction[1] * 14) >> 14) + 1;
			}
			else
			{
				GameEngine.aimX = GameEngine.cueX;
				GameEngine.aimY = GameEngine.cueY;
			}
		}
		if (dirty)
		{
			g.setClip(0, 0, 176, 208);
			// drawX and drawY are the ghost ball's top-left: the ghost center minus 3, offset by
			// the table origin and raised one row.
			int drawX = GameEngine.cueX - 3 + GameEngine.tableX;
			int drawY = GameEngine.cueY - 3 + GameEngine.tableY - 1;
			g.setColor(GameEngine.ballColors[0]);
			g.drawLine(GameEngine.cueBall.sprite.posX, GameEngine.cueBall.sprite.posY, GameEngine.cueX + GameEngine.tableX, GameEngine.cueY + GameEngine.tableY);
			if (GameEngine.aimHitFound)
			{
				g.setColor(GameEngine.ballColors[0]);
				g.drawLine(GameEngine.aimX + GameEngine.tableX, GameEngine.aimY + GameEngine.tableY, GameEngine.cueX + GameEngine.tableX, GameEngine.cueY + GameEngine.tableY);
				if (GameEngine.targetBall != null)
				{
					int color = GameEngine.targetBall.number;
					// In variant 1, every ball other than the 8 takes color 1 if numbered below 8
					// and color 3 if above. Colors above 8 draw striped.
					if (GameEngine.variantType == 1)
					{
						if (color != 8)
						{
							color = (color < 8 ? 1 : 3);
						}
					}
					if (color <= 8||
						 !dirty)
					{
						if (dirty)
						{
							g.setColor(GameEngine.ballColors[color]);
							g.drawLine(GameEngine.targetX + GameEngine.tableX, GameEngine.targetY + GameEngine.tableY, GameEngine.targetBall.sprite.posX, GameEngine.targetBall.sprite.posY);
						}
					}
					else
					{
						// A count/color pattern alternating 3 pixels of the cue ball color with 3
						// pixels of the target color.
						int[] gradColors = new int[]
						{
							3, GameEngine.ballColors[0], 3, GameEngine.ballColors[color]
						};
						GameEngine.drawStripedLine(g, GameEngine.targetX + GameEngine.tableX, GameEngine.targetY + GameEngine.tableY, GameEngine.targetBall.sprite.posX, GameEngine.targetBall.sprite.posY, gradColors, false);
					}
				}
				g.setClip(0, 0, 176, 208);
				g.setColor(GameEngine.ghostColor);
				g.fillArc(drawX + 1, drawY + 2, GameEngine.ghostSize - 1, GameEngine.ghostSize - 1, 0, 360);
				g.setColor(16777215);
				g.drawArc(drawX, drawY + 1, GameEngine.ghostSize, GameEngine.ghostSize, 0, 360);
			}
		}
		// Speed is zeroed after every view render, so resetProbe's speed restore only affects a
		// speed set since the last frame.
		GameEngine.cueBall.probe.speed = 0;
	}
   
	public static void loadCuePatterns(int cueIndex)
	{
		// Both tables are built together, so the cueIndex entry is loaded once and later calls
		// return at once.
		if (Sprite.cuePatterns[cueIndex] != null&&
			 Sprite.cuePatternsAlt[cueIndex] != null)
		{
			return;
		}
		if (GameEngine.colorData == null)
		{
			GameEngine.requestLoad(22);
			GameEngine.loadResources(-1);
			// The color table is loaded lazily from resource 22 once and kept in
			// GameEngine.colorData.
			GameEngine.colorData = GameEngine.getBytes(22);
		}
		// six ints per entry, 24 bytes each
		int off = 24 * cueIndex;
		int[] table = new int[6];
		for (int k = 0; k < 6; k += 1)
		{
			table[k] = GameEngine.readInt(GameEngine.colorData, off);
			off += 4;
		}
		// Both tables share one pattern layout of alternating counts and colors and differ only in
		// which of each color pair they take: cuePatterns the even entries, cuePatternsAlt the odd ones.
		Sprite.cuePatterns[cueIndex] = new int[14];
		Sprite.cuePatternsAlt[cueIndex] = new int[14];
		int idx = 0;
		// As count/color pairs this reads (1,0), (1,t4), (71,t0), (1,t4), (34,t2), (1,t4), (1,0).
		// The counts sum to 110, the stick length drawn by drawCueStick, and cueOutline is a
		// single 110-pixel run of color 0.
		Sprite.cuePatterns[cueIndex][idx] = 1;
		Sprite.cuePatternsAlt[cueIndex][idx] = 1;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 0;
		Sprite.cuePatternsAlt[cueIndex][idx] = 0;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 1;
		Sprite.cuePatternsAlt[cueIndex][idx] = 1;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = table[4];
		Sprite.cuePatternsAlt[cueIndex][idx] = table[5];
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 71;
		Sprite.cuePatternsAlt[cueIndex][idx] = 71;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = table[0];
		Sprite.cuePatternsAlt[cueIndex][idx] = table[1];
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 1;
		Sprite.cuePatternsAlt[cueIndex][idx] = 1;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = table[4];
		Sprite.cuePatternsAlt[cueIndex][idx] = table[5];
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 34;
		Sprite.cuePatternsAlt[cueIndex][idx] = 34;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = table[2];
		Sprite.cuePatternsAlt[cueIndex][idx] = table[3];
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 1;
		Sprite.cuePatternsAlt[cueIndex][idx] = 1;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = table[4];
		Sprite.cuePatternsAlt[cueIndex][idx] = table[5];
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 1;
		Sprite.cuePatternsAlt[cueIndex][idx] = 1;
		idx += 1;
		Sprite.cuePatterns[cueIndex][idx] = 0;
		Sprite.cuePatternsAlt[cueIndex][idx] = 0;
	}
   
   static
   {
      // Ten cue pattern slots, filled on demand by loadCuePatterns, and three bucket lists, all
      // empty at start.
      Sprite.cuePatternsAlt = new int[10][];
      Sprite.cuePatterns = new int[10][];
      Sprite.cueOutline = new int[]
      {
         110, 0
      };
      Sprite.fullAlpha = 255;
      Sprite.spriteLists = new Sprite[3];
   }
}
