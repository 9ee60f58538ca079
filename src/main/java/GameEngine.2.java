import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends FullCanvas implements Runnable {
    private static DataInputStream inputStream;
    private static int currentLevel2;
    private static Sound[] sounds = new Sound[16];
    private static int currentSoundId = -1;
    public static byte[] glyphIndexMap;
    public static StringBuffer logBuffer;
    private static Sprite currentMenu;
    private static Image[] images = new Image[]{null, null};
    private static int currentImageSet = -1;
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte menuIndex;
    private static byte lineHeight;
    private static int animTick = 0;
    private static int nextLineStart = 0;
    private static int currentFontMode = -1;
    public static int frameIndex;
    public static int keyState;
    public static int cooldownTimer;
    public static int eventWritePos;
    public static int bonusPoints;
    public static int dragTicks;
    public static boolean paused;
    public static int[] eventQueue = new int[16];
    public static int[] ballXs;
    public static int[] ballYs;
    public static int[][] gridPositions = new int[5][2];
    public static byte mode;
    private static byte[] fontData;
    public static byte alignMode;
    public static boolean needsSync;
    public static boolean gameOver2;
    private static String[] lines = null;
    public static String pendingText;
    public static boolean isTutorialActive;
    public static Sprite glyphSprite;
    public boolean initialized2;
    public static boolean effectsOn;
    public static int delta;

    private static void stopAllSounds() {
        for (int i = 0; i < 16; ++i) {
            if (sounds[i] == null) continue;
            sounds[i].stop();
        }
        currentSoundId = -1;
    }

    /**
     * Only ids 0 to 4 are tracked. State 0 is Sound.SOUND_PLAYING.
     */
    public static int getPlayingSoundId() {
        if (currentSoundId > 4 || currentSoundId == -1) {
            return -1;
        }
        if (sounds[currentSoundId] == null) {
            return -1;
        }
        Sound s = sounds[currentSoundId];
        int state = s.getState();
        return state != 0 ? -1 : currentSoundId;
    }

    public static void stopSound(int soundId) {
        if (soundId == -1) {
            return;
        }
        if (soundId > 4) {
            return;
        }
        if (sounds[soundId] == null) {
            return;
        }
        sounds[soundId].stop();
        // currentSoundId is cleared only if it was this sound.
        currentSoundId = currentSoundId == soundId ? -1 : currentSoundId;
    }

    /**
     * Plays nothing when effects are off or soundId is -1.
     */
    public void handleKeyEvent(int soundId, boolean loop, int volume) {
        if (!effectsOn || soundId == -1) {
            return;
        }
        GameEngine.playSound(soundId, loop, volume);
    }

    /**
     * Queues every id that mapKeyToCode returns, then loads them in one batch.
     */
    private static void preloadSprites() {
        GameEngine.requestLoad(177);
        GameEngine.requestLoad(176);
        GameEngine.requestLoad(180);
        GameEngine.requestLoad(181);
        GameEngine.requestLoad(183);
        GameEngine.requestLoad(185);
        GameEngine.requestLoad(188);
        GameEngine.requestLoad(184);
        GameEngine.requestLoad(179);
        GameEngine.requestLoad(182);
        GameEngine.requestLoad(186);
        GameEngine.requestLoad(187);
        GameEngine.requestLoad(175);
        GameEngine.requestLoad(189);
        GameEngine.requestLoad(178);
        GameEngine.loadResources(-1);
    }

    /**
     * Keys 11 and 14 both map to 179. Keys outside 0 to 15 give -1.
     */
    private static int mapKeyToCode(int key) {
        switch (key) {
            case 0: {
                return 177;
            }
            case 1: {
                return 176;
            }
            case 2: {
                return 180;
            }
            case 3: {
                return 181;
            }
            case 4: {
                return 183;
            }
            case 6: {
                return 186;
            }
            case 7: {
                return 187;
            }
            case 5: {
                return 175;
            }
            case 9: {
                return 178;
            }
            case 8: {
                return 189;
            }
            case 10: {
                return 185;
            }
            case 11: {
                return 179;
            }
            case 12: {
                return 188;
            }
            case 13: {
                return 184;
            }
            case 14: {
                return 179;
            }
            case 15: {
                return 182;
            }
        }
        return -1;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    public static int readUShortLE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 0) + ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Big-endian 32-bit, high byte first.
     */
    public static int readInt2(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + ((data[offset + 3] & 0xFF) << 0);
    }

    /**
     * When range is above 0, the result lies in 0..range-1.
     */
    public static int randomInt(int range) {
        Random r = new Random();
        int result = r.nextInt();
        if (range > 0) {
            result %= range;
        }
        if (result < 0) {
            result = -result;
        }
        r = null;
        return result;
    }

    /**
     * Scales all channels so the largest becomes newMax. For example, 0x804020 with newMax 255
     * gives r 255, g 127, b 63. Black would divide by zero.
     */
    public static int scaleColor(int baseColor, int newMax) {
        int r = (baseColor & 0xFF0000) >> 16;
        int g = (baseColor & 0xFF00) >> 8;
        int b = (baseColor & 0xFF) >> 0;
        int mx = r > g ? r : g;
        mx = mx > b ? mx : b;
        r = r * newMax / mx;
        g = g * newMax / mx;
        b = b * newMax / mx;
        return r << 16 | g << 8 | b << 0;
    }

    public static int bitCount(int dword) {
        int count = 0;
        while (dword != 0) {
            count += (dword & 1) != 0 ? 1 : 0;
            dword >>= 1;
        }
        return count;
    }

    /**
     * For example, 0x12 gives 4, and 0 gives -1.
     */
    public static int highestBitIndex(int mask) {
        int ret = 31;
        while (mask != 0) {
            if ((mask & Integer.MIN_VALUE) != 0) {
                return ret;
            }
            mask <<= 1;
            --ret;
        }
        return -1;
    }

    /**
     * One lineHeight for each '|' plus one for the first line.
     */
    public int measureHeight(String s) {
        int nLines = lineHeight;
        char[] str = s.toCharArray();
        for (int i = 0; i < str.length; ++i) {
            if (str[i] != '|') continue;
            nLines += lineHeight;
        }
        return nLines;
    }

    /**
     * At each position the first matching token in array order wins. Inserted values are not
     * scanned again. values must have an entry for every token.
     */
    private static String replaceTokens(String string, String[] tokens, String[] values) {
        int lastPos = 0;
        int strLen = string.length();
        int[] targetLen = new int[tokens.length];
        StringBuffer target = new StringBuffer(strLen);
        for (int i = 0; i < tokens.length; ++i) {
            targetLen[i] = tokens[i].length();
        }
        int t = 0;
        while (t < strLen) {
            for (int i = 0; i < tokens.length; ++i) {
                if (t + targetLen[i] > strLen || !string.regionMatches(false, t, tokens[i], 0, targetLen[i])) continue;
                if (lastPos < t) {
                    target.append(string.substring(lastPos, t));
                }
                target.append(values[i]);
                lastPos = (t += targetLen[i]);
                break;
            }
            ++t;
        }
        if (lastPos < strLen) {
            target.append(string.substring(lastPos, strLen));
        }
        return target.toString();
    }

    /**
     * Only the first occurrence is replaced. Without a match the source is returned as is.
     */
    private static String replaceFirst(String source, String pattern, String insert) {
        int beginIndex = source.indexOf(pattern);
        if (beginIndex < 0) {
            return source;
        }
        StringBuffer target = new StringBuffer(source);
        target.delete(beginIndex, beginIndex + pattern.length());
        target.insert(beginIndex, insert);
        return target.toString();
    }

    private static String replaceIntPlaceholder(String source, int number) {
        return GameEngine.replaceFirst(source, "%i", Integer.toString(number));
    }

    public static void drawWrappedText(Graphics g, String s, int anchorX, int anchorY, int imageId, int skipNumLines, int drawNumLines) {
        animTick = 0;
        // Returns without drawing if the text has fewer lines than are skipped.
        for (int i = 0; i < skipNumLines; ++i) {
            if (GameEngine.nextLine(s) != null) continue;
            return;
        }
        for (int i = 0; i < drawNumLines; ++i) {
            String temp = GameEngine.nextLine(s);
            if (temp == null) {
                return;
            }
            GameEngine.drawCenteredText(g, temp, anchorX, anchorY, imageId);
            // A font change made inside a line carries over to the following lines.
            imageId = currentImageSet;
            // Lines are 5/4 of lineHeight apart: 11 becomes 55 >> 2 = 13.
            anchorY += 5 * lineHeight >> 2;
        }
    }

    /**
     * Marks soft breaks with 127, which nextLine and drawText treat as line ends. '|' stays a hard
     * break.
     */
    public static String wrapText(String string, int maxWidth) {
        int thisWordWidth = 0;
        // Starts at minus one space, so the space added for the first word cancels out.
        int nextWordWidth = -spaceWidth;
        int thisMenuWidth = 0;
        int lastBreakIndex = -1;
        if (string.length() == 0) {
            return string;
        }
        // If logBuffer already holds text, the string is placed in front of it. It is cleared to
        // null before returning.
        if (logBuffer == null) {
            logBuffer = new StringBuffer(string);
        } else {
            logBuffer.ensureCapacity(string.length());
            logBuffer.insert(0, string);
        }
        for (int i = 0; i < logBuffer.length(); ++i) {
            byte cur = (byte)logBuffer.charAt(i);
            if (cur == 32 || cur == 124 || cur == Byte.MAX_VALUE || cur == 45) {
                // If the current line plus the finished word plus a space is too wide, the
                // previous separator becomes a break, and the new line starts with that word's
                // width.
                if (thisMenuWidth + nextWordWidth + thisWordWidth + spaceWidth > maxWidth) {
                    // After a hyphen, 127 is inserted after it so the hyphen stays visible,
                    // instead of overwriting it.
                    if ((byte)logBuffer.charAt(lastBreakIndex) == 45) {
                        logBuffer.insert(lastBreakIndex + 1, '\u007f');
                        thisWordWidth += SpriteData.entries[35].metrics[136] & 0xFF;
                    } else {
                        logBuffer.setCharAt(lastBreakIndex, '\u007f');
                    }
                    nextWordWidth = thisWordWidth;
                } else {
                    nextWordWidth += thisWordWidth + spaceWidth;
                }
                // '|' also clears the tab indent. A 127 break keeps it.
                if (cur == 124) {
                    thisMenuWidth = 0;
                    nextWordWidth = -spaceWidth;
                } else if (cur == Byte.MAX_VALUE) {
                    nextWordWidth = -spaceWidth;
                }
                thisWordWidth = 0;
                lastBreakIndex = i;
                continue;
            }
            // "%t" adds the tab width, menuIndex, to the line.
            if (cur == 37 && i + 1 < logBuffer.length() && logBuffer.charAt(i + 1) == 't') {
                thisMenuWidth += menuIndex;
                continue;
            }
            if (cur == 95) continue;
            byte displayIndex = GameEngine.glyphIndexMap[cur & 0xFF];
            if (displayIndex >= 0) {
                thisWordWidth += (SpriteData.entries[35].metrics[displayIndex * 3 + 1] & 0xFF) + charSpacing;
                continue;
            }
            thisWordWidth += spaceWidth;
        }
        // The last word has no separator after it, so it is checked here.
        if (nextWordWidth + thisWordWidth + spaceWidth > maxWidth) {
            if ((byte)logBuffer.charAt(lastBreakIndex) == 45) {
                logBuffer.insert(lastBreakIndex + 1, '\u007f');
            } else {
                logBuffer.setCharAt(lastBreakIndex, '\u007f');
            }
        }
        string = logBuffer.toString();
        logBuffer = null;
        return string;
    }

    /**
     * Resets the line cursor. Empty text gives 0.
     */
    private static int measureMaxLineWidth(String string) {
        int maxLineWidth = 0;
        if (string.length() == 0) {
            return 0;
        }
        animTick = 0;
        while (true) {
            String temp = GameEngine.nextLine(string);
            if (temp == null) break;
            int lineWidth = GameEngine.measureText(temp);
            if (lineWidth <= maxLineWidth) continue;
            maxLineWidth = lineWidth;
        }
        return maxLineWidth;
    }

    /**
     * Iterator over '|' and 127 line ends. animTick and nextLineStart hold the cursor between
     * calls, so callers set animTick to 0 before the first call. Interleaving two strings mixes up
     * their positions.
     */
    private static String nextLine(String s) {
        int newlineIndex;
        if (animTick == 0) {
            nextLineStart = 0;
        }
        if (nextLineStart == -1) {
            return null;
        }
        String ret = null;
        boolean foundNewline = false;
        // Byte and char indexes agree only when every char encodes to one byte.
        byte[] buf = s.getBytes();
        for (animTick = nextLineStart; animTick < buf.length; ++animTick) {
            if (buf[animTick] != 124 && buf[animTick] != Byte.MAX_VALUE) continue;
            foundNewline = true;
            break;
        }
        if (foundNewline) {
            newlineIndex = animTick;
            if (newlineIndex - nextLineStart == 0) {
                ret = "";
                nextLineStart = newlineIndex + 1;
                // Without this, an empty first line would leave animTick at 0, and the next call
                // would restart from the beginning forever.
                ++animTick;
            } else {
                ret = s.substring(nextLineStart, newlineIndex);
                nextLineStart = newlineIndex + 1;
            }
        } else {
            ret = s.substring(nextLineStart, buf.length);
            // -1 marks the end, so later calls return null until animTick is reset.
            nextLineStart = -1;
        }
        return ret;
    }

    /**
     * Empty text has 0 lines; otherwise the count is separators plus 1, for either '|' or 127.
     */
    private static int countLines(String s) {
        int numLines = 1;
        byte[] buf = s.getBytes();
        for (int i = 0; i < buf.length; ++i) {
            if (buf[i] != 124 && buf[i] != Byte.MAX_VALUE) continue;
            ++numLines;
        }
        return buf.length == 0 ? 0 : numLines;
    }

    public static Image buildImage(short c1, short c2) {
        byte[] buf = GameEngine.getBytes(63);
        byte[] pal = GameEngine.getBytes(72);
        GameEngine.applyPalette(buf, pal);
        Image img = Image.createImage(buf, 0, buf.length);
        pal = null;
        System.gc();
        return img;
    }

    public static int drawTextLines(Graphics g, String s, int anchorX, int anchorY, int fontId) {
        int lineCount = 0;
        animTick = 0;
        while (true) {
            String temp = GameEngine.nextLine(s);
            if (temp == null) break;
            GameEngine.drawCenteredText(g, temp, anchorX, anchorY, fontId);
            // The scaled font (9) is kept for every line. Otherwise later lines continue with the
            // last selected image.
            if (fontId != 9) {
                fontId = currentImageSet;
            }
            anchorY += lineHeight;
            ++lineCount;
        }
        return lineCount;
    }

    /**
     * anchorX is the centre: a width of 31 starts the text 15 pixels to its left.
     */
    public static int drawCenteredText(Graphics g, String s, int anchorX, int anchorY, int fontId) {
        int textWidth = GameEngine.measureText(s);
        GameEngine.drawText(g, s, anchorX - (textWidth >> 1), anchorY, fontId);
        return textWidth;
    }

    /**
     * Calls with the set already selected do nothing.
     */
    private static void selectImage(int index) {
        if (currentImageSet == index) {
            return;
        }
        currentImageSet = index;
        if (currentImageSet == 0) {
            currentMenu.setImage(images[0]);
        } else {
            int f = currentImageSet;
            currentMenu.setImage(images[f]);
        }
    }

    public static void drawText(Graphics g, String s, int anchorX, int anchorY, int fontId) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int cumulativeX = 0;
        int cumulativeY = 0;
        int menuYOffset = 0;
        boolean scaled = false;
        // fontId 9 draws with the scaled routine and selects no image.
        if (fontId == 9) {
            scaled = true;
        } else {
            GameEngine.selectImage(fontId);
        }
        byte[] buf = s.getBytes();
        int oClipX = g.getClipX();
        int cClipY = g.getClipY();
        int cClipW = g.getClipWidth();
        int cClipH = g.getClipHeight();
        for (int i = 0; i < buf.length; ++i) {
            // The clip is restored before every glyph, so a clip change made while drawing one
            // glyph does not cut off the next.
            g.setClip(oClipX, cClipY, cClipW, cClipH);
            if (buf[i] == 95) {
                // '_' plus a digit selects the font image
                if (++i >= buf.length) {
                    return;
                }
                // '1' selects image 0, '2' image 2 and '9' image 1 scaled. Any other character
                // selects image 0. A trailing '_' ends drawing.
                switch (buf[i]) {
                    case 49: {
                        GameEngine.selectImage(0);
                        scaled = false;
                        break;
                    }
                    case 50: {
                        GameEngine.selectImage(2);
                        scaled = false;
                        break;
                    }
                    case 57: {
                        GameEngine.selectImage(1);
                        scaled = true;
                        break;
                    }
                    default: {
                        GameEngine.selectImage(0);
                        scaled = false;
                    }
                }
            } else if (buf[i] == 37 && i + 1 < buf.length && buf[i + 1] == 116) {
                // "%t" is a tab
                ++i;
                menuYOffset += menuIndex;
            } else if (buf[i] == 124) {
                cumulativeX = 0;
                cumulativeY += lineHeight;
                menuYOffset = 0;
            } else if (buf[i] == Byte.MAX_VALUE) {
                cumulativeX = 0;
                cumulativeY += lineHeight;
            } else {
                byte displayIndex = GameEngine.glyphIndexMap[buf[i] & 0xFF];
                if (buf[i] == 94) {
                    // '^' plus a letter draws an arrow glyph
                    if (++i >= buf.length) {
                        return;
                    }
                    // 'u', 'd', 'l', 'r' select glyphs 73 to 76. Any other letter keeps the glyph
                    // mapped for '^'.
                    switch (buf[i]) {
                        case 117: {
                            displayIndex = 73;
                            break;
                        }
                        case 100: {
                            displayIndex = 74;
                            break;
                        }
                        case 108: {
                            displayIndex = 75;
                            break;
                        }
                        case 114: {
                            displayIndex = 76;
                        }
                    }
                }
                if (displayIndex < 0) {
                    cumulativeX += spaceWidth;
                    continue;
                }
                int baseline = 0;
                // These glyphs are drawn 3 pixels higher.
                if (displayIndex >= 56 && displayIndex != 64 && displayIndex != 72) {
                    baseline = -3;
                }
                if (scaled) {
                    // Each glyph has 4 bytes in pixels: two little-endian shorts.
                    currentMenu.animation.drawGlyphScaled(currentMenu, anchorX + cumulativeX + menuYOffset, anchorY + cumulativeY + baseline, GameEngine.readUShortLE(SpriteData.entries[35].pixels, displayIndex << 2), GameEngine.readUShortLE(SpriteData.entries[35].pixels, (displayIndex << 2) + 2) + 36, SpriteData.entries[35].metrics[displayIndex * 3 + 1] & 0xFF, SpriteData.entries[35].metrics[displayIndex * 3 + 2] & 0xFF, 0, g, dg);
                } else {
                    currentMenu.animation.drawGlyph(currentMenu, displayIndex, anchorX + cumulativeX + menuYOffset, anchorY + cumulativeY + baseline, 0, g, dg);
                }
                // Advance by the glyph width in metrics (slot 1 of 3 per glyph) plus charSpacing.
                cumulativeX += (SpriteData.entries[35].metrics[displayIndex * 3 + 1] & 0xFF) + charSpacing;
            }
        }
    }

    /**
     * Draws top to bottom, advancing by glyph height (metrics slot 2). Here '1' selects image 1,
     * unlike drawText.
     */
    public static void drawTextSimple(Graphics g, String s, int anchorX, int anchorY, int fontId) {
        int cumulativeX = 0;
        int cumulativeY = 0;
        GameEngine.selectImage(fontId);
        byte[] buf = s.getBytes();
        for (int i = 0; i < buf.length; ++i) {
            if (buf[i] == 95) {
                if (++i >= buf.length) {
                    return;
                }
                switch (buf[i]) {
                    case 49: {
                        GameEngine.selectImage(1);
                        break;
                    }
                    case 50: {
                        GameEngine.selectImage(2);
                        break;
                    }
                    default: {
                        GameEngine.selectImage(0);
                    }
                }
            } else {
                byte displayIndex = GameEngine.glyphIndexMap[buf[i] & 0xFF];
                if (buf[i] == 94) {
                    if (++i >= buf.length) {
                        return;
                    }
                    switch (buf[i]) {
                        case 117: {
                            displayIndex = 73;
                            break;
                        }
                        case 100: {
                            displayIndex = 74;
                            break;
                        }
                        case 108: {
                            displayIndex = 75;
                            break;
                        }
                        case 114: {
                            displayIndex = 76;
                        }
                    }
                }
                if (displayIndex < 0) {
                    cumulativeY += spaceWidth;
                } else {
                    // glyphs are stacked vertically
                    currentMenu.animation.drawGlyph(currentMenu, displayIndex, anchorX + cumulativeX, anchorY + cumulativeY, 0, g, null);
                    cumulativeY += (SpriteData.entries[35].metrics[displayIndex * 3 + 2] & 0xFF) + charSpacing;
                }
            }
        }
    }

    /**
     * Skips '_' together with the character after it. Unmapped characters count as spaceWidth.
     */
    public static int measureText(String s) {
        int width = 0;
        byte[] buf = s.getBytes();
        for (int i = 0; i < buf.length; ++i) {
            if (buf[i] == 95) {
                ++i;
                continue;
            }
            byte displayIndex = GameEngine.glyphIndexMap[buf[i] & 0xFF];
            if (displayIndex >= 0) {
                width += (SpriteData.entries[35].metrics[displayIndex * 3 + 1] & 0xFF) + charSpacing;
                continue;
            }
            width += spaceWidth;
        }
        return width;
    }

    /**
     * Each value is cut to a byte, so 200 becomes -56.
     */
    private static void setCharMetrics(int aCharSpacing, int aSpaceWidth, int aMenuIndent, int aLineHeight) {
        charSpacing = (byte)aCharSpacing;
        spaceWidth = (byte)aSpaceWidth;
        menuIndex = (byte)aMenuIndent;
        lineHeight = (byte)aLineHeight;
    }

    /**
     * A charSpacing of -1 makes glyphs overlap by one pixel.
     */
    private static void resetCharMetrics() {
        charSpacing = -1;
        spaceWidth = 4;
        menuIndex = 16;
        lineHeight = 11;
    }

    /**
     * The image is rebuilt only when the mode changes.
     */
    private static void setFontMode(int mode) {
        if (currentFontMode == mode) {
            return;
        }
        currentFontMode = mode;
        int c1 = 0;
        int c2 = 0;
        switch (currentFontMode) {
            case 0: {
                c1 = -3316;
                c2 = -1;
                break;
            }
            case 1: {
                c1 = -1;
                c2 = -2048;
                break;
            }
            case 2: {
                c1 = -4081;
                c2 = -1;
            }
        }
        images[1] = GameEngine.buildImage((short)c1, (short)c2);
        System.gc();
    }

    /**
     * glyphIndexMap is reloaded on every call. The base image and sprite are built only once,
     * while images[0] is still null.
     */
    private static void initFont() {
        GameEngine.requestLoad(17);
        GameEngine.loadResources(-1);
        glyphIndexMap = GameEngine.getBytes(17);
        if (images[0] != null) {
            return;
        }
        GameEngine.requestLoad(133);
        GameEngine.requestLoad(63);
        GameEngine.loadResources(-1);
        GameEngine.requestLoad(72);
        GameEngine.loadResources(-1);
        byte[] buf = GameEngine.getBytes(63);
        images[0] = Image.createImage(buf, 0, buf.length);
        buf = null;
        GameEngine.skipLoad(72);
        currentMenu = new Sprite(133, -1);
        currentMenu.image = images[0];
        GameEngine.skipLoad(63);
        GameEngine.skipLoad(133);
        GameEngine.loadResources(-1);
        GameEngine.setFontMode(0);
        GameEngine.resetCharMetrics();
    }

    public static void queueKeyEvent(int key, int pressed) {
        dragTicks = 0;
        if (pressed == 0) {
            bonusPoints = -1;
        }
        // The ring is full when the next write slot would reach the read index. The whole queue is
        // then emptied, the new event is dropped and the derived key state is reset.
        if ((eventWritePos + 1 & 0xF) == cooldownTimer) {
            cooldownTimer = eventWritePos;
            frameIndex = 0;
            bonusPoints = 0;
            dragTicks = 0;
        } else if (key > 0 && key < 8388608) {
            // The state flag goes in bit 31. processKeys treats 1 as setting the key's bit.
            eventQueue[eventWritePos] = pressed << 31 | key;
            eventWritePos = eventWritePos + 1 & 0xF;
        }
    }

    public static void processKeys(boolean noRepeats) {
        int stop = 0;
        int forceFrame = 0;
        int changed = 0;
        if (keyState != 0) {
            // Each call adds at most 127. So reaching 400 takes at least four calls, even after
            // one long delta.
            dragTicks += Math.min(delta, 127);
            if (dragTicks >= 400 && paused) {
                dragTicks = 0;
                forceFrame = 1;
            }
        }
        // Drains the 16-slot ring from the read index (cooldownTimer) to the write index,
        // collecting in changed the key bits to flip. keyState itself is updated only once, after
        // the loop.
        while (cooldownTimer != eventWritePos && stop == 0) {
            int evtState = eventQueue[cooldownTimer] >>> 31;
            int evtMask = eventQueue[cooldownTimer] & 0x7FFFFFFF;
            // A later event for a key already flipped in this pass is not stacked on the first
            // flip, unless noRepeats is set.
            if ((changed & evtMask) != 0 && !noRepeats) {
                if (evtState == 1) {
                    if (((keyState ^ changed) & evtMask) == 0) {
                        changed ^= evtMask;
                    }
                    cooldownTimer = cooldownTimer + 1 & 0xF;
                    continue;
                }
                int i = cooldownTimer;
                while (i != eventWritePos && eventQueue[i] != eventQueue[cooldownTimer]) {
                    i = i + 1 & 0xF;
                }
                if (i == eventWritePos) {
                    stop = 1;
                    continue;
                }
                cooldownTimer = cooldownTimer + 1 & 0xF;
                continue;
            }
            // Makes the key's effective bit match the event: state 1 leaves the bit set, state 0
            // leaves it clear. A repeated event for the same state therefore changes nothing.
            if (((keyState ^ changed) & evtMask) != (evtState == 1 ? evtMask : 0)) {
                changed ^= evtMask;
            }
            cooldownTimer = cooldownTimer + 1 & 0xF;
        }
        // frameIndex keeps the state from before this call, so frameIndex ^ keyState gives the
        // keys that changed in this call.
        frameIndex = keyState;
        keyState ^= changed;
        // When forced, every currently set bit reads as newly set against frameIndex, so held keys
        // fire again.
        if (forceFrame != 0) {
            frameIndex = ~keyState;
        }
    }

    /**
     * Digit keys leave 0 to 9 in bonusPoints; other codes leave other values. Codes 8 and -5 share
     * one mask. Every mask fits below queueKeyEvent's limit.
     */
    public static int keyToMask(int keyCode) {
        bonusPoints = keyCode - 48;
        switch (keyCode) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case -7: {
                return 32768;
            }
            case -6: {
                return 16384;
            }
            case -5: {
                return 0x200000;
            }
            case -1: {
                return 131072;
            }
            case 8: {
                return 0x200000;
            }
            case -2: {
                return 0x100000;
            }
            case -4: {
                return 524288;
            }
            case -3: {
                return 262144;
            }
        }
        return 0;
    }

    static {
        pendingText = null;
        isTutorialActive = true;
    }
}
