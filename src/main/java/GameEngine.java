import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayOutputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Main canvas: handles input, menus and game flow.
 * Fixed-point math with 14 fractional bits is used throughout.
 *
 * All game state sits in static fields, so every instance of this canvas reads and writes the same
 * values. The per-instance parts are the state stacks (keyBuffer, keyIndex; ruleStack, ruleTop;
 * aiSteps, aiStepIndex) and repaintNeeded.
 *
 * Full-screen canvas that also implements Runnable. handleState below dispatches every screen of
 * the game as a numbered state kept on a stack (keyBuffer, keyIndex), and each state handles an
 * enter, an update and a leave phase.
 *
 * Canvas and game loop. The loop is a run() that reschedules itself through callSerially each
 * frame instead of looping on its own thread.
 */
public class GameEngine
    extends FullCanvas implements Runnable {

    // resource loader state: 1 idle, 2 requests pending, 3 purging, 4 loading
    public static int loaderState;
    private static Object[] objectCache;
    // per-object flags: bit 1 requested, bit 2 loaded
    private static byte[] objectFlags;
    // [0..4] objects per group, [5..9] pending loads, [10..14] pending purges
    private static int[] groupCounts;
    private static int streamIndex = 0;
    private static int resumeId = 0;
    private static int streamRemaining = 0;
    private static DataInputStream inputStream = null;
    private static int pendingLoads = 0;
    private static int pendingPurges = 0;
    private static byte[][] groupFiles;
    private static Sound[] sounds = new Sound[16];
    private static boolean loadSettings = false;
    private static int currentSoundId = -1;
    private static Image[] images = { null, null };
    private static int currentImageSet = -1;
    public static int nextState;
    public static boolean paused = false;
    private static long[] crcTable;
    public static int lastDigit;
    public static boolean menuOpen;
    public static int objectCount;
    public static int chosenCandidate;
    public static int scrollOffset;
    public static int introFrame;
    public static int introTimer;
    public static int adIndex = 0;
    public static String[] adTexts = null;
    public static boolean[] adAvailable = null;
    private static Image adImage = null;

    public static boolean firstContactMade = false;
    public static int barWidth = 40;
    public static byte direction;
    public static int[] velocity = vec(0, 0);
    public static int[] position = vec(0, 0);
    public static int[] clipRect = new int[4];
    public static int collisionTypeB;
    public static int scale = 1;
    public static int shotStreak;
    public static String statusText = "";
    public static boolean demoRequested = true;
    public static int volume = 0;
    public static boolean showHints = true;
    public static boolean showHud = true;
    public static int candidateCount;
    public static long pauseTime;
    public static boolean[] highlighted = new boolean[2];
    public static StringBuffer[][] profileNames = new StringBuffer[3][1];
    public static String[] queuedLabels;
    public static int[] queuedSides;
    public static Image screenCache;
    public static Image offscreenImage;
    public static boolean offscreenReady;
    public static boolean screenCached;
    public static boolean interrupted;
    public static boolean musicOn;

    // -----------------------------------------------------------------------
    // Settings / rendering / input
    // -----------------------------------------------------------------------

    public static boolean effectsOn = true;
    public static boolean vibrationOn = true;
    public static boolean lightsOn;
    public static int volumeLevel;
    public static boolean autoSave;
    public static long currentTime;
    public static boolean showIntro = true;
    public static boolean showLogo;
    public static Random random;
    public static Image[] adImageCache;
    public static boolean replayFlag;

    static {
	// This makes three rank tables of one name each, with every name buffer sized for 5
	// characters.
	for(int i = 0; i < 3; i++)
	    for(int j = 0; j < 1; j++)
		profileNames[i][j] = new StringBuffer(5);
	queuedLabels = new String[4];
	queuedSides = new int[4];
	screenCache = null;
	offscreenImage = null;
	offscreenReady = false;
	screenCached = false;
	musicOn = true;
	effectsOn = true;
	vibrationOn = true;
	lightsOn = true;
	volumeLevel = 0;
	autoSave = true;
	currentTime = System.currentTimeMillis();
	showIntro = true;
	showLogo = true;
	adImageCache = new Image[5];
	replayFlag = true;
    }


    // ── resource pack loader ─────────────────────────────────────

    public static byte[] getBytes(int id) {
	// This returns null while the object is not loaded, so callers must check before use.
	return (byte[])objectCache[id];
    }


    public static Image getImage(int id) {
	return (Image)objectCache[id];
    }


    // high 16 bits: string table object, low 16 bits: index in the table
    public static String getString(int id) {
	// Example: id (3 << 16) | 2 = 196610 reads entry 2 of the string table stored as object 3.
	return ((String[])objectCache[id >>> 16])[(id & 65535)];
    }


    /**
     * This is the number of requests not yet served by a load. It rises in requestLoad and falls
     * for each object read in loadResources.
     */
    private static int getPendingCount()        { return pendingLoads; }


    // group that holds the object with this id
    private static int findGroup(int id) {
	// Ids must be below 190, the sum of the five group counts. Example with counts 42, 66, 24: id
	// 100 gives 100-42=58, then 58-66=-8, so the result is group 1. Ids 0..41 are group 0 and
	// 42..107 are group 1.
	int r = -1;
	do { r++; id -= groupCounts[r]; } while(id >= 0);
	return r;
    }


    // 7 bits per byte, high bit set on all but the last byte
    private static int readVarInt(DataInputStream dis) {
	// Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133. The signed byte is negative exactly when
	// its high bit is set.
	int i = 0;
	try {
	    byte byt = 0;
	    do { byt = dis.readByte();
		 i = i << 7 | byt & 127; } while(byt < 0);
	}
	catch(Exception e) { }
	// On a read error this returns whatever bits were gathered so far, and 0 if none were.
	return i;
    }


    public static void initLoader() {
	// The loader starts idle.
	loaderState = 1;
	// Both per-object arrays hold 190 entries, one per id across all five groups. Any change to
	// the counts below must keep this total.
	objectCache = new Object[190];
	objectFlags = new byte[190];
	// This holds one cached copy of each group file, "/0" to "/4", once it has been read.
	groupFiles = new byte[5][];
	groupCounts = new int[15];

	// object counts per group
	groupCounts[0] = 42;
	groupCounts[1] = 66;
	groupCounts[2] = 24;
	groupCounts[3] = 43;
	groupCounts[4] = 15;
    }	


    public static void requestLoad(int id) {
	// Repeat requests for an object already marked are ignored, so counters move only once per
	// request.
	if((objectFlags[id] & 1) == 0) {
	    objectFlags[id] |= 1;
	    pendingLoads ++;
	    int group = findGroup(id);
	    // A not-yet-loaded object adds a pending load for its group. One still loaded only takes
	    // one off its group's pending purges.
	    if((objectFlags[id] & 2) == 0) groupCounts[group+5] ++;
	    else groupCounts[group+10] --;
	    // Only the idle state becomes pending. A request made during a purge or a load leaves the
	    // state unchanged.
	    if(loaderState == 1) loaderState = 2;
	}
    }

    public static void skipLoad(int id) {
	// The mirror of requestLoad: a loaded object gets a pending purge, done by the next
	// loadResources; a request not yet read is taken back.
	if((objectFlags[id] & 1) != 0) {
	    objectFlags[id] &= ~1;
	    int group = findGroup(id);
	    if((objectFlags[id] & 2) != 0) {
		groupCounts[group+10] ++;
		pendingPurges ++;
	    }
	    else {
		groupCounts[group+5] --;
		pendingLoads --;
	    }
	    if(loaderState == 1) loaderState = 2;
	}
    }
    
    // Loads requested objects; stops early when timeLimit ms are used up (-1: no limit).
    public static int loadResources(int timeLimit) {
	int back = 0, done = 0;
      finish:
	{
	// -1 means nothing was requested. Otherwise the return value is the number of objects read in
	// this call.
	if(loaderState == 1) back = -1;
	else {
	    loaderState = 3;

	    // purge objects that are loaded but no longer requested
	    if(pendingPurges > 0) {
		done = 0;
		for(int ptr=0; ptr<5; ptr++) {
		    // Ids are walked in group order, so done is always a global id. Once a group has no
		    // purges left, the rest of it is skipped at once by done += count.
		    int count = groupCounts[ptr];
		    while(groupCounts[ptr+10] > 0) {
			// A flag value of 2 means loaded and not requested.
			if((objectFlags[done] & 3) == 2) {
			    pendingPurges --;
			    objectCache[done] = null;
			    objectFlags[done] &= ~2;
			    groupCounts[ptr+10] --;
			}
			done++;
			count --;
		    }
		    done += count;
		}
		System.gc();
	    }
	    
	    // read requested objects from the group files
	    loaderState = 4;
	    // This resumes at the saved global id. resumeId, streamIndex and streamRemaining survive
	    // only through the mid-group time-limit return below.
	    done = resumeId;
	    long runStart = System.currentTimeMillis();
	    int firstGroup = streamIndex;
	    for(int ptr=streamIndex; ptr<5; ptr++) {
		int count = 0;
		// With an open stream left from an earlier call, the saved count of unread objects in this
		// group is used instead of the full group size.
		if(streamIndex == ptr && inputStream != null)
		    count = streamRemaining;
		else {
		    count = groupCounts[ptr];
		    streamRemaining = count;
		}
		// A group with no pending loads is never opened. Its ids are skipped at the bottom of the
		// loop.
		if(groupCounts[ptr+5] > 0)
		    try {
			if(groupFiles[ptr] == null) {
			    Object temp = new Object();
			    Class clazz = temp.getClass();
			    DataInputStream stream = 
			    new DataInputStream(clazz.getResourceAsStream(
			    new StringBuffer().append("/").append(
			    String.valueOf(ptr)).toString()));
			    // A group file is an int byte length followed by its entries. Each entry is a
			    // varint size, a type byte, then the payload.
			    int size = stream.readInt();
			    groupFiles[ptr] = new byte[size];
			    stream.readFully(groupFiles[ptr]);
			    stream.close();
			    stream = null;
			}
			
			// The existing stream is reused only when it belongs to this group.
			if(streamIndex != ptr ||
			   inputStream == null) {
			    inputStream = new DataInputStream(
			    new ByteArrayInputStream(groupFiles[ptr]));
			    streamIndex = ptr;
			}

			while(groupCounts[ptr+5] > 0) {
			    int size = readVarInt(inputStream);
			    // Only objects that are requested and not loaded (flags exactly 1) are read. All
			    // others are skipped by their size.
			    if((objectFlags[done] & 3) == 1) {
				back++;
				pendingLoads --;
				int fileType = inputStream.readUnsignedByte();
				byte[] bytes = null;
				// The size includes the type byte just read.
				size = size - 1;
				
				// 3: string table, 4: image, other: raw bytes
				switch(fileType) {

				case 3:

				    // A string table is read by its own varint lengths. The entry size is not used
				    // here.
				    String[] names = new String[readVarInt(inputStream)];
				    for(int i=0; i<names.length; i++) {
					bytes = new byte[readVarInt(inputStream)];
					inputStream.read(bytes);
					names[i] = new String(bytes);
					bytes = null;
				    }
				    objectCache[done] = names;
				    names = null;
				    break;

				case 4:

				    bytes = new byte[size];
				    inputStream.read(bytes);
				    Image ing = Image.createImage(bytes, 0, size);
				    objectCache[done] = ing;
				    ing = null;
				    bytes = null;
				    break;

				default:

				    bytes = new byte[size];
				    inputStream.read(bytes);
				    objectCache[done] = bytes;
				    bytes = null;
				}
				// This sets the loaded bit (2) and also bit 4.
				objectFlags[done] |= 6;
				groupCounts[ptr+5] --;
				bytes = null;
				// A collection and a yield follow each object, so its temporary buffers can be
				// reclaimed before the next read.
				System.gc();
				Thread.yield();

				// check time limit on load
				long now = System.currentTimeMillis();
				// A limit of -1 disables the check. The limit is tested only after an object has
				// been read, so each call reads at least one object when one is pending.
				if(timeLimit == -1 ? false : now - runStart >= timeLimit) {
				    // The position is advanced past the object just read before it is saved.
				    done++;
				    resumeId = done;
				    count--;
				    streamRemaining = count;
				    // When the group has just run out, no mid-group position is worth keeping. The
				    // stream is closed and the state is set from whether requests remain.
				    if(streamRemaining == 0) {
					if(pendingLoads == 0) {
					    loaderState = 1;
					    break finish;
					}
					streamIndex++;
					resumeId++;
					streamRemaining = 0;
					try {
					    if(inputStream != null) {
						inputStream.close();
						inputStream = null;
						System.gc();
					    }
					}
					catch(Exception e) { 
					}
					loaderState = 2;
					break finish;
				    }
				    // Returning here skips the reset block, so the open stream and the saved
				    // position let the next call continue mid-group.
				    loaderState = 2;
				    return back;
				}
			    }
			    else inputStream.skip(size);
			    done ++;
			    count --;
			    streamRemaining = count;
			}
			inputStream.close();
			inputStream = null;
			System.gc();
		    }
		    catch(Exception e) { 
		    }
		// This skips this group's remaining ids so done starts the next group at its first global
		// id. Example: if group 0 has nothing pending, done goes from 0 to 42.
		done += count;
		resumeId = done;
		streamRemaining = count;
	    }
	    // A pass resumed past group 0 stays pending, so the next call starts at group 0 and reads
	    // what was requested there meanwhile.
	    loaderState = firstGroup == 0 ? 1 : 2;
	}
	}
	    // Every exit except the mid-group return lands here. The next call therefore restarts at
	    // group 0 with no open stream.
	    streamIndex = 0; 
	    resumeId = 0;
	    streamRemaining = 0;
	    try {
		if(inputStream != null) {
		    inputStream.close();
		    inputStream = null;
		    System.gc();
		}
	    }
	    catch(Exception e) { 
	    }
	return back;
    }


    // ── sound ────────────────────────────────────────────────────


    private static void releaseSounds() {
	// After this, every Sound must be created again before it can play.
	for(int ptr=0; ptr<16; ptr++)
	    if(sounds[ptr] != null) {
		sounds[ptr].release();
		sounds[ptr] = null;
	    }
	currentSoundId = -1;
    }


    public static void playSound(int soundId, boolean repeat, int vol) {
	// The call returns without playing when it is a one-shot while loadSettings is set, when the
	// id is -1, when musicOn is off, or while the start-up demo is requested.
	if(!repeat && loadSettings || 
	   soundId == -1 || !musicOn || 
	   demoRequested) return;
	// Other sounds are stopped first so that only one plays at a time.
	stopAllSounds();
	int resourceId = soundResourceId(soundId);
	// The tone data is the cached resource at soundResourceId(i). Nothing plays until that resource
	// has been loaded.
	if(getBytes(resourceId) != null) {
	    // The Sound object is built once per id and reused on later calls until releaseSounds.
	    if(sounds[soundId] == null) {
		System.out.println("PLAY SOUND 2");
		sounds[soundId] = new Sound(getBytes(resourceId), Sound.FORMAT_TONE);
		sounds[soundId].init(getBytes(resourceId), Sound.FORMAT_TONE);
	    }
	    // This plays the sound once.
	    sounds[soundId].play(1);
	    currentSoundId = soundId;
	}
    }


    public static boolean isSoundPlaying(int i) {
	if(i == -1)                   return false;
	if(sounds[i] == null)         return false;
	// An id of -1 or a sound never created gives false.
	return sounds[i].getState() == Sound.SOUND_PLAYING;
    }
    public static byte[] glyphIndexMap;
    public static StringBuffer wrapBuffer;
    private static Sprite fontSprite;
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte tabWidth;
    private static byte lineHeight;
    private static int lineScanPos = 0;
    private static int nextLineStart = 0;
    private static int currentFontMode = -1;
    /**
     * keyState & ~prevKeyState gives the keys newly pressed this frame. isKeyPressedOrRepeated is used where
     * holding a key should repeat.
     */
    public static int prevKeyState;
    public static int keyState;
    public static int eventReadPos;
    public static int eventWritePos;
    public static int keyHoldTime;
    public static int[] eventQueue = new int[16];
    public static int[][] layerRanges = new int[5][2];
    private static String[] lines = null;
 
    public static String pendingText = null;
    public static boolean isTutorialActive = true;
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
        return sounds[currentSoundId].getState() != Sound.SOUND_PLAYING ? -1 : currentSoundId;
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
    public void playEffect(int soundId, boolean loop, int volume) {
        if (!effectsOn || soundId == -1) {
            return;
        }
        GameEngine.playSound(soundId, loop, volume);
    }

    /**
     * Queues every id that soundResourceId returns, then loads them in one batch.
     */
    private static void preloadSounds() {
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
    private static int soundResourceId(int key) {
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
            dword >>>= 1;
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
                lastPos = t + targetLen[i];
                // The increment below moves t to lastPos, where the next token may start.
                t = lastPos - 1;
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

    public static void drawWrappedText(Graphics g, String s, int anchorX, int anchorY, int fontId, int skipNumLines, int drawNumLines) {
        lineScanPos = 0;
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
            GameEngine.drawCenteredText(g, temp, anchorX, anchorY, fontId);
            // A font change made inside a line carries over to the following lines.
            fontId = currentImageSet;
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
        int lineWidth = -spaceWidth;
        int tabIndent = 0;
        int lastBreakIndex = -1;
        if (string.length() == 0) {
            return string;
        }
        // If wrapBuffer already holds text, the string is placed in front of it. It is cleared to
        // null before returning.
        if (wrapBuffer == null) {
            wrapBuffer = new StringBuffer(string);
        } else {
            wrapBuffer.ensureCapacity(string.length());
            wrapBuffer.insert(0, string);
        }
        for (int i = 0; i < wrapBuffer.length(); ++i) {
            byte cur = (byte)wrapBuffer.charAt(i);
            if (cur == 32 || cur == 124 || cur == Byte.MAX_VALUE || cur == 45) {
                // If the current line plus the finished word plus a space is too wide, the
                // previous separator becomes a break, and the new line starts with that word's
                // width.
                if (tabIndent + lineWidth + thisWordWidth + spaceWidth > maxWidth && lastBreakIndex >= 0) {
                    // After a hyphen, 127 is inserted after it so the hyphen stays visible,
                    // instead of overwriting it.
                    if ((byte)wrapBuffer.charAt(lastBreakIndex) == 45) {
                        wrapBuffer.insert(lastBreakIndex + 1, '\u007f');
                        thisWordWidth += SpriteData.loaded[35].modules[136] & 0xFF;
                    } else {
                        wrapBuffer.setCharAt(lastBreakIndex, '\u007f');
                    }
                    lineWidth = thisWordWidth;
                } else {
                    lineWidth += thisWordWidth + spaceWidth;
                }
                // '|' also clears the tab indent. A 127 break keeps it.
                if (cur == 124) {
                    tabIndent = 0;
                    lineWidth = -spaceWidth;
                } else if (cur == Byte.MAX_VALUE) {
                    lineWidth = -spaceWidth;
                }
                thisWordWidth = 0;
                lastBreakIndex = i;
                continue;
            }
            // "%t" adds the tab width, tabWidth, to the line.
            if (cur == 37 && i + 1 < wrapBuffer.length() && wrapBuffer.charAt(i + 1) == 't') {
                tabIndent += tabWidth;
                continue;
            }
            if (cur == 95) continue;
            byte displayIndex = GameEngine.glyphIndexMap[cur & 0xFF];
            if (displayIndex >= 0) {
                thisWordWidth += (SpriteData.loaded[35].modules[displayIndex * 3 + 1] & 0xFF) + charSpacing;
                continue;
            }
            thisWordWidth += spaceWidth;
        }
        // The last word has no separator after it, so it is checked here.
        if (tabIndent + lineWidth + thisWordWidth + spaceWidth > maxWidth && lastBreakIndex >= 0) {
            if ((byte)wrapBuffer.charAt(lastBreakIndex) == 45) {
                wrapBuffer.insert(lastBreakIndex + 1, '\u007f');
            } else {
                wrapBuffer.setCharAt(lastBreakIndex, '\u007f');
            }
        }
        string = wrapBuffer.toString();
        wrapBuffer = null;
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
        lineScanPos = 0;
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
     * Iterator over '|' and 127 line ends. lineScanPos and nextLineStart hold the cursor between
     * calls, so callers set lineScanPos to 0 before the first call. Interleaving two strings mixes up
     * their positions.
     */
    private static String nextLine(String s) {
        int newlineIndex;
        if (lineScanPos == 0) {
            nextLineStart = 0;
        }
        if (nextLineStart == -1) {
            return null;
        }
        String ret = null;
        boolean foundNewline = false;
        // Byte and char indexes agree only when every char encodes to one byte.
        byte[] buf = s.getBytes();
        for (lineScanPos = nextLineStart; lineScanPos < buf.length; ++lineScanPos) {
            if (buf[lineScanPos] != 124 && buf[lineScanPos] != Byte.MAX_VALUE) continue;
            foundNewline = true;
            break;
        }
        if (foundNewline) {
            newlineIndex = lineScanPos;
            if (newlineIndex - nextLineStart == 0) {
                ret = "";
                nextLineStart = newlineIndex + 1;
                // Without this, an empty first line would leave lineScanPos at 0, and the next call
                // would restart from the beginning forever.
                ++lineScanPos;
            } else {
                ret = s.substring(nextLineStart, newlineIndex);
                nextLineStart = newlineIndex + 1;
            }
        } else {
            ret = s.substring(nextLineStart, buf.length);
            // -1 marks the end, so later calls return null until lineScanPos is reset. For empty text
            // the loop left lineScanPos at 0, which the increment keeps from restarting.
            nextLineStart = -1;
            ++lineScanPos;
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
        GameEngine.writePngPalette(buf, pal);
        Image img = Image.createImage(buf, 0, buf.length);
        pal = null;
        System.gc();
        return img;
    }

    public static int drawTextLines(Graphics g, String s, int anchorX, int anchorY, int fontId) {
        int lineCount = 0;
        lineScanPos = 0;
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
            fontSprite.setImage(images[0]);
        } else {
            // Only images 0 and 1 are built (63 and 72 are released after initFont), so set 2
            // shows image 1.
            int f = currentImageSet > 1 ? 1 : currentImageSet;
            fontSprite.setImage(images[f]);
        }
    }

    public static void drawText(Graphics g, String s, int anchorX, int anchorY, int fontId) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int cumulativeX = 0;
        int cumulativeY = 0;
        int tabOffset = 0;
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
                // '1' selects image 0, '2' set 2 (image 1) and '9' image 1 scaled. Any other
                // character selects image 0. A trailing '_' ends drawing.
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
                tabOffset += tabWidth;
            } else if (buf[i] == 124) {
                cumulativeX = 0;
                cumulativeY += lineHeight;
                tabOffset = 0;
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
                    // Each glyph has 4 bytes in moduleOrigins: two little-endian shorts.
                    fontSprite.animation.drawRegion(fontSprite, anchorX + cumulativeX + tabOffset, anchorY + cumulativeY + baseline, GameEngine.readUShortLE(SpriteData.loaded[35].moduleOrigins, displayIndex << 2), GameEngine.readUShortLE(SpriteData.loaded[35].moduleOrigins, (displayIndex << 2) + 2) + 36, SpriteData.loaded[35].modules[displayIndex * 3 + 1] & 0xFF, SpriteData.loaded[35].modules[displayIndex * 3 + 2] & 0xFF, 0, g, dg);
                } else {
                    fontSprite.animation.drawGlyph(fontSprite, displayIndex, anchorX + cumulativeX + tabOffset, anchorY + cumulativeY + baseline, 0, g, dg);
                }
                // Advance by the glyph width in modules (slot 1 of 3 per glyph) plus charSpacing.
                cumulativeX += (SpriteData.loaded[35].modules[displayIndex * 3 + 1] & 0xFF) + charSpacing;
            }
        }
    }

    /**
     * Draws top to bottom, advancing by glyph height (modules slot 2). Here '1' selects image 1,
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
                    fontSprite.animation.drawGlyph(fontSprite, displayIndex, anchorX + cumulativeX, anchorY + cumulativeY, 0, g, null);
                    cumulativeY += (SpriteData.loaded[35].modules[displayIndex * 3 + 2] & 0xFF) + charSpacing;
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
                width += (SpriteData.loaded[35].modules[displayIndex * 3 + 1] & 0xFF) + charSpacing;
                continue;
            }
            width += spaceWidth;
        }
        return width;
    }

    /**
     * Each value is cut to a byte, so 200 becomes -56.
     */
    private static void setCharMetrics(int aCharSpacing, int aSpaceWidth, int aTabWidth, int aLineHeight) {
        charSpacing = (byte)aCharSpacing;
        spaceWidth = (byte)aSpaceWidth;
        tabWidth = (byte)aTabWidth;
        lineHeight = (byte)aLineHeight;
    }

    /**
     * A charSpacing of -1 makes glyphs overlap by one pixel.
     */
    private static void resetCharMetrics() {
        charSpacing = -1;
        spaceWidth = 4;
        tabWidth = 16;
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
        // The recoloured copy reads 63 and 72, so it is built before they are released.
        GameEngine.setFontMode(0);
        GameEngine.skipLoad(72);
        fontSprite = new Sprite(133, -1);
        fontSprite.image = images[0];
        GameEngine.skipLoad(63);
        GameEngine.skipLoad(133);
        GameEngine.loadResources(-1);
        GameEngine.resetCharMetrics();
    }

    public static void queueKeyEvent(int key, int pressed) {
        keyHoldTime = 0;
        if (pressed == 0) {
            lastDigit = -1;
        }
        // The ring is full when the next write slot would reach the read index. The whole queue is
        // then emptied, the new event is dropped and the derived key state is reset.
        if ((eventWritePos + 1 & 0xF) == eventReadPos) {
            eventReadPos = eventWritePos;
            prevKeyState = 0;
            lastDigit = 0;
            keyHoldTime = 0;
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
            keyHoldTime += Math.min(delta, 127);
            if (keyHoldTime >= 400 && paused) {
                keyHoldTime = 0;
                forceFrame = 1;
            }
        }
        // Drains the 16-slot ring from the read index (eventReadPos) to the write index,
        // collecting in changed the key bits to flip. keyState itself is updated only once, after
        // the loop.
        while (eventReadPos != eventWritePos && stop == 0) {
            int evtState = eventQueue[eventReadPos] >>> 31;
            int evtMask = eventQueue[eventReadPos] & 0x7FFFFFFF;
            // A later event for a key already flipped in this pass is not stacked on the first
            // flip, unless noRepeats is set.
            if ((changed & evtMask) != 0 && !noRepeats) {
                if (evtState == 1) {
                    if (((keyState ^ changed) & evtMask) == 0) {
                        changed ^= evtMask;
                    }
                    eventReadPos = eventReadPos + 1 & 0xF;
                    continue;
                }
                int i = eventReadPos + 1 & 0xF;
                while (i != eventWritePos && eventQueue[i] != eventQueue[eventReadPos]) {
                    i = i + 1 & 0xF;
                }
                if (i == eventWritePos) {
                    stop = 1;
                    continue;
                }
                eventReadPos = eventReadPos + 1 & 0xF;
                continue;
            }
            // Makes the key's effective bit match the event: state 1 leaves the bit set, state 0
            // leaves it clear. A repeated event for the same state therefore changes nothing.
            if (((keyState ^ changed) & evtMask) != (evtState == 1 ? evtMask : 0)) {
                changed ^= evtMask;
            }
            eventReadPos = eventReadPos + 1 & 0xF;
        }
        // prevKeyState keeps the state from before this call, so prevKeyState ^ keyState gives the
        // keys that changed in this call.
        prevKeyState = keyState;
        keyState ^= changed;
        // When forced, every currently set bit reads as newly set against prevKeyState, so held keys
        // fire again.
        if (forceFrame != 0) {
            prevKeyState = ~keyState;
        }
    }

    /**
     * Digit keys leave 0 to 9 in lastDigit; other codes leave other values. Codes 8 and -5 share
     * one mask. Every mask fits below queueKeyEvent's limit.
     */
    public static int keyToMask(int keyCode) {
        lastDigit = keyCode - Canvas.KEY_NUM0;
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            case Canvas.KEY_STAR: {
                return 2048;
            }
            case Canvas.KEY_POUND: {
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
   public static Actor actorListHead = null;
   private static byte mode1 = 0;
   private static int[] pocketedCounts = new int[5];
   public static Actor loadedActor;
   public static Actor actorListTail = null;
   public static int extraPos;
   public static int[] segmentStart = null;
    public static boolean hasPending = false;
   public static int ballIndex;
   public static int segmentIndex;
   public static int cushionIndex;
   public static int flags;
   public static int segmentCounter;
   public static int skipMask = 0;
   public static Sprite lastSprite;
   public static Actor cueBall;
   public static int[] quarterSine;
   public static int[] sqrtTable;

    /**
     * One bit per node index, set by collisionTypeB 2 hits and cleared when state 23 is prepared.
     */
    public static int pocketedMask;
   public static byte[] spriteTable;
   public static String[] appUrls = null;
   public static Actor eightBall;
   public static int[] foulStreak = new int[2];
   public static boolean ballInHand;
   private static DataInputStream resourceStream = null;
   public static int dataPos = 0;
   public static Actor[] pockets = new Actor[6];
    // State snapshot
    // -----------------------------------------------------------------------
    /**
     * Sixteen slots. State 18 pairs slot numbers 1 to 15 with the same bit positions in
     * availableMask.
     */
    public static Actor[] actorPool = new Actor[16];
    public static boolean lagSecondShot = false;
   public static boolean[] flagged = null;
   public static int[] candidates = new int[24];
   public static Actor[] ballSnapshots = new Actor[16];

   // Fixed-point square root using a lookup table for the first guess; keeps the sign of the input.
   public static int fixedSqrt(int value) {
      // Values are 14-bit fixed point, so the result is the integer root of the raw value shifted
      // left by 7, since sqrt(v·2^14) = sqrt(v)·2^7. For example, 65536 (4.0) should give 32768
      // (2.0). Zero returns 1, not 0.
      int abs = Math.abs(value);
      if (abs == 0) {
         return 1;
      }
      // Each branch shifts the input so the table index lands in 64..255, so sqrtTable needs at least
      // 256 entries. A right shift of 2k on the input is undone by a shift of k on the entry, and
      // the last branch reads an entry shifted right by 4 as the integer root.
      if (abs >= 65536) {
         int guess;
         if (abs >= 16777216) {
            if (abs >= 268435456) {
               if (abs >= 1073741824) {
                  if (abs >= Integer.MAX_VALUE) {
                     return 1023;
                  }
                  guess = sqrtTable[abs >> 24] << 8;
               } else {
                  guess = sqrtTable[abs >> 22] << 7;
               }
            } else if (abs >= 67108864) {
               guess = sqrtTable[abs >> 20] << 6;
            } else {
               guess = sqrtTable[abs >> 18] << 5;
            }
         } else if (abs >= 1048576) {
            if (abs >= 4194304) {
               guess = sqrtTable[abs >> 16] << 4;
            } else {
               guess = sqrtTable[abs >> 14] << 3;
            }
         } else if (abs >= 262144) {
            guess = sqrtTable[abs >> 12] << 2;
         } else {
            guess = sqrtTable[abs >> 10] << 1;
         }

         // one Newton step to refine the table guess
         int root = (guess + 1 + abs / guess) / 2;
         // This single step only removes an overshoot of one.
         if (root * root > abs) {
            root--;
         }

         int result = root << 7;
         return value > 0 ? result : -result;
      }

      if (abs >= 256) {
         int root;
         if (abs >= 4096) {
            if (abs >= 16384) {
               root = (sqrtTable[abs >> 8] >> 0) + 1;
            } else {
               root = (sqrtTable[abs >> 6] >> 1) + 1;
            }
         } else if (abs >= 1024) {
            root = (sqrtTable[abs >> 4] >> 2) + 1;
         } else {
            root = (sqrtTable[abs >> 2] >> 3) + 1;
         }

         if (root * root > abs) {
            root--;
         }

         int result = root << 7;
         return value > 0 ? result : -result;
      }

      int result = sqrtTable[abs] >> 4 << 7;
      return value > 0 ? result : -result;
   }

   public static int sineTable(int angle) {
      // Angles run 256 steps per turn. quarterSine holds one quarter wave at indices 0..64, so it needs
      // at least 65 entries, and the other quarters come from mirroring and negation.
      angle &= 255;
      return angle < 64 ? quarterSine[angle] : (angle < 128 ? quarterSine[128 - angle] : (angle < 192 ? -quarterSine[angle - 128] : -quarterSine[256 - angle]));
   }

   public static int cosineTable(int angle) {
      angle &= 255;
      return angle < 64 ? quarterSine[64 - angle] : (angle < 128 ? -quarterSine[angle - 64] : (angle < 192 ? -quarterSine[192 - angle] : quarterSine[angle - 192]));
   }

   /**
    * 1048576 is 64 << 14, a quarter turn in the 22-bit angle format that cosineFixed takes.
    */
   public static int sineFixed(int angle) {
      return cosineFixed(1048576 - angle);
   }

   // Linear interpolation between two table entries; the low 14 bits are the fraction.
   public static int cosineFixed(int angle) {
      // The upper byte picks the table step, and index + 1 wraps from 255 to 0 through the mask.
      // For example, 3 << 14 | 8192 lands halfway between steps 3 and 4. The long product keeps
      // fraction times difference from overflowing.
      int fraction = angle & 16383;
      int index = angle >> 14 & 255;
      int base = cosineTable(index);
      int next = cosineTable(index + 1);
      return base + (int)((long)fraction * (long)(next - base) >> 14);
   }

   public static void initTables() {
      // Both resources are requested before the single load call. Data is read as 4-byte ints, so
      // trailing bytes past a multiple of 4 are ignored.
      if (null == quarterSine) {
         requestLoad(25);
         requestLoad(20);
         loadResources(-1);
         byte[] data = getBytes(25);
         int count = data.length >> 2;
         quarterSine = new int[count];
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            quarterSine[index] = readInt(data, offset);
            offset += 4;
         }
      }

      if (null == sqrtTable) {
         byte[] data = getBytes(20);
         int count = data.length >> 2;
         sqrtTable = new int[count];
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            sqrtTable[index] = readInt(data, offset);
            offset += 4;
         }

         skipLoad(20);
         skipLoad(25);
      }

   }

   // Polynomial arctangent; the result is an angle in 256 steps per turn.
   public static int arctan(int ratio) {
      // Above 1.0 (16384) this uses arctan(x) = quarter turn - arctan(1/x). Here 2^42 / ratio >>
      // 14 is 1/ratio in the 14-bit format, and 192 is the matching quarter for negative input.
      if (ratio > 16384) {
         return 64 - arctan((int)(4398046511104L / ratio >> 14));
      } else if (ratio < -16384) {
         return 192 - arctan((int)(4398046511104L / ratio >> 14));
      }
      // The polynomial works in 16-bit fixed point. Its result in radians is multiplied by 256 and
      // divided by 411775, about 2π·65536, which gives steps per turn, so a ratio of 16384 should
      // come out near 32.
      int scaled = ratio << 2;
      long squared = (long)scaled * scaled >> 16;
      return (int)((((((((((1365L * squared >> 16) - 5579L) * squared >> 16) + 11805L) * squared >> 16) - 21646L) * squared >> 16)
            + 65527L) * scaled >> 16 << 8) / 411775L & 255L);
   }

   public static int angleOf(int x, int y) {
      // Angle 0 points along +y and 64 along +x; the zero vector gives 64.
      if (y == 0) {
         return x < 0 ? 192 : 64;
      } else if (y < 0) {
         // (x << 28) / y >> 14 is x/y in the 14-bit format; the long shift holds any int x.
         return 128 - arctan((int)(((long)x << 28) / (long)(-y) >> 14)) & 255;
      } else {
         return arctan((int)(((long)x << 28) / (long)y >> 14)) & 255;
      }
   }

   private static boolean hasSave(int slot) {
      try {
         // Opening without create throws when the store is absent, which is the only test made
         // here.
         RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta" + slot, false);
         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   private static boolean writeSave(int slot, byte[] data, int length) {
      boolean deleted;
      // delete until no record store of that name is left
      do {
         deleted = false;

         try {
            RecordStore.deleteRecordStore("GLPool2DSaveBeta" + slot);
            deleted = true;
         } catch (Exception ex) {
         }
      } while (deleted);

      RecordStore store = null;
      try {
         // The store is freshly created, so this is its first record and gets ID 1, which readSave
         // reads back.
         store = RecordStore.openRecordStore("GLPool2DSaveBeta" + slot, true);
         store.addRecord(data, 0, length);
         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
         return false;
      }
   }

   private static byte[] readSave(int slot) {
      byte[] data = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("GLPool2DSaveBeta" + slot, false);
         // Null is returned on any failure, including an absent store.
         data = store.getRecord(1);
      } catch (Exception ex) {
      }
      try {
         store.closeRecordStore();
      } catch (Exception ex) {
      }

      return data;
   }

   public static int[] vec(int x, int y) {
      int[] result = new int[]{x, y};
      return result;
   }

   public static int[] copyVec(int[] source) {
      return new int[]{source[0], source[1]};
   }

   public static void assignVec(int[] target, int[] source) {
      target[0] = source[0];
      target[1] = source[1];
   }

   public static void setVec(int[] target, int x, int y) {
      target[0] = x;
      target[1] = y;
   }

   /**
    * Axis-aligned vectors skip the approximate square root and come out exact.
    */
   public static int vecLength(int[] vector) {
      if (vector[0] == 0) {
         return Math.abs(vector[1]);
      } else {
         return vector[1] == 0 ? Math.abs(vector[0]) : fixedSqrt((int)((long)vector[0] * (long)vector[0] >> 14) + (int)((long)vector[1] * (long)vector[1] >> 14));
      }
   }

   public static int vecLengthSquared(int[] vector) {
      return (int)((long)vector[0] * (long)vector[0] >> 14) + (int)((long)vector[1] * (long)vector[1] >> 14);
   }

   /**
    * A zero vector stays zero instead of being divided by zero.
    */
   public static void normalizeVec(int[] vector) {
      int length = vecLength(vector);
      if (length != 0) {
         vector[0] = (int)(((long)vector[0] << 28) / (long)length >> 14);
         vector[1] = (int)(((long)vector[1] << 28) / (long)length >> 14);
      } else {
         vector[1] = 0;
         vector[0] = 0;
      }

   }

   public static void addVec(int[] target, int[] other) {
      target[0] += other[0];
      target[1] += other[1];
   }

   public static void subVec(int[] target, int[] other) {
      target[0] -= other[0];
      target[1] -= other[1];
   }

   public static void scaleVec(int[] vector, int factor) {
      vector[0] = (int)((long)vector[0] * (long)factor >> 14);
      vector[1] = (int)((long)vector[1] * (long)factor >> 14);
   }

   /**
    * A divisor of 0 throws ArithmeticException from the long division.
    */
   public static void divVec(int[] vector, int divisor) {
      vector[0] = (int)(((long)vector[0] << 28) / (long)divisor >> 14);
      vector[1] = (int)(((long)vector[1] << 28) / (long)divisor >> 14);
   }

   public static int dotVec(int[] first, int[] second) {
      return (int)((long)first[0] * (long)second[0] >> 14) + (int)((long)first[1] * (long)second[1] >> 14);
   }

   /**
    * Quarter turn: (1, 0) becomes (0, 1).
    */
   public static void rotateVec90(int[] vector) {
      int x = vector[0];
      vector[0] = -vector[1];
      vector[1] = x;
   }

   public static void rotateVec(int[] vector, int angle) {
      int cos = cosineFixed(angle);
      int sin = sineFixed(angle);
      int x = vector[0];
      vector[0] = (int)((long)x * (long)cos >> 14) - (int)((long)vector[1] * (long)sin >> 14);
      vector[1] = (int)((long)x * (long)sin >> 14) + (int)((long)vector[1] * (long)cos >> 14);
   }

   // CRC-32 lookup table (reflected polynomial)
   public static void initCrcTable() {
      if (null == crcTable) {
         crcTable = new long[256];

         for(int index = 0; index < 256; ++index) {
            long crc = (long)(index & 255);

            for(int bit = 0; bit < 8; ++bit) {
               if ((crc & 1L) != 0L) {
                  crc = 0xedb88320L ^ crc >> 1;
               } else {
                  crc >>= 1;
               }
            }

            crcTable[index] = crc & 4294967295L;
         }
      }

   }

   private static long updateCrc(long crc, byte[] data, int offset, int length) {
      initCrcTable();

      for(int index = offset; index < offset + length; ++index) {
         // Sign extension of a negative byte only touches bits the mask drops. crc stays within 32
         // bits because the seed and every table value do.
         int tableIndex = ((int)crc ^ data[index]) & 255;
         crc = crcTable[tableIndex] ^ crc >> 8;
      }

      return crc;
   }

   public static int crc32(byte[] data, int offset, int length) {
      // All-ones seed and final inversion, as in standard CRC-32, so "123456789" gives 0xCBF43926.
      return (int)(updateCrc(4294967295L, data, offset, length) ^ 4294967295L);
   }

   public static int readInt(byte[] data, int offset) {
      // Big-endian; masking each byte with 255 stops sign extension.
      return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + (data[offset + 3] & 255);
   }

   public static int writeInt(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >> 24 & 255);
      data[offset + 1] = (byte)(value >> 16 & 255);
      data[offset + 2] = (byte)(value >> 8 & 255);
      data[offset + 3] = (byte)(value & 255);
      return offset + 4;
   }

   // Copies the payload behind the header and appends a CRC over bytes 37 onwards.
   public static void writePngPalette(byte[] record, byte[] payload) {
      // Layout: capacity int at 33, a 4-byte field at 37, payload at 41, then the CRC, which
      // covers the field at 37 and the payload. With capacity 100 and a 120-byte payload, 100
      // bytes are copied, the CRC covers 37..140 and is stored at 141..144. record needs 45 +
      // length bytes.
      int capacity = readInt(record, 33);
      int length = Math.min(capacity, payload.length);
      System.arraycopy(payload, 0, record, 41, length);
      int crcOffset = 41 + length;
      int checksum = crc32(record, 37, length + 4);
      writeInt(record, crcOffset, checksum);
   }

   public static int readByte(int resourceId) {
      // dataPos is reset to 0 afterwards, which also restarts any level read in progress.
      int value = getBytes(resourceId)[dataPos++] & 255;
      dataPos = 0;
      return value;
   }

   // Reads one object of a level resource; returns the next index, or -1 after the last one.
   public static int loadLevelObject(int resourceId, int objectIndex) {
      byte[] data = getBytes(resourceId);
      byte[] extra = null;
      int defaultAnim = -1;
      int defaultFrame = 0;

      // Layout: byte 0 is the object count N, then seven columns of N bytes (extra length, low
      // nibble, kind, x low, x high, y low, y high), then all extra bytes in order from 1 + 7N;
      // for N = 3 the extras start at byte 22. Objects must be read in order from 0, since
      // extraPos only moves forward.
      if (dataPos == 0) {
         objectCount = data[dataPos++] & 255;
         extraPos = dataPos + objectCount * 7;
      }

      int index = objectIndex;
      if (index < objectCount) {
         int lowNibble = data[dataPos + objectCount * 1] & 15;
         byte kind = data[dataPos + objectCount * 2];
         int x = data[dataPos + objectCount * 3] & 255 | (data[dataPos + objectCount * 4] & 255) << 8;
         int y = data[dataPos + objectCount * 5] & 255 | (data[dataPos + objectCount * 6] & 255) << 8;
         int extraLength = data[dataPos + objectCount * 0] & 255;
         if (extraLength > 0) {
            extra = new byte[extraLength];

            for(int i = 0; i < extraLength; ++i) {
               extra[i] = data[extraPos++];
            }
         }

         ++dataPos;
         lastSprite = null;
         if (25 != kind && 26 != kind) {
            // Each sprite definition is 9 bytes: image index at +0, frame at +4, layer at +8.
            int defOffset = 9 * kind;
            int frameIndex = readInt(spriteTable, defOffset + 4);
            int imageIndex = readInt(spriteTable, defOffset + 0);
            byte layer = spriteTable[defOffset + 8];
            lastSprite = new Sprite(imageIndex, frameIndex, defaultAnim, defaultFrame, false, layer);
            lastSprite.setState(kind, x, y, -99, lowNibble, -99, 1, 0, true);
         }

         loadedActor = null;
         if (kind >= 0 && kind <= 15) {
            loadedActor = new Actor(1, null);
            // Screen y is negated and both coordinates go to 14-bit fixed point.
            loadedActor.setPosition(x << 14, -y << 14);
            setVec(loadedActor.pos, x << 14, -y << 14);
            actorPool[kind] = loadedActor;
            ballSnapshots[kind] = new Actor(actorPool[kind]);
         } else {
            if (25 == kind) {
               // Kind 25 needs at least 3 extra bytes: signed x offset, signed y offset and the
               // pockets slot. It returns early, so it is never linked into the actor list.
               byte offsetX = extra[0];
               byte offsetY = extra[1];
               byte slot = extra[2];
               loadedActor = new Actor(2, null);
               loadedActor.setPosition(x << 14, -y << 14);
               setVec(loadedActor.pos, x + offsetX << 14, -(y + offsetY) << 14);
               pockets[slot] = loadedActor;
               ++index;
               if (index >= objectCount) {
                  index = -1;
                  dataPos = 0;
               }

               return index;
            }

            if (26 == kind) {
               // A previous kind 26 point starts a segment ending here. Every fourth segment goes
               // to slots from 18, the rest to slots from segmentIndex. direction becomes the unit
               // direction and normalVec its perpendicular.
               if (segmentStart != null) {
                  loadedActor = new Actor(8, null);
                  assignVec(loadedActor.pos, segmentStart);
                  setVec(loadedActor.velocity, x << 14, -y << 14);
                  if (segmentCounter++ % 4 == 0) {
                     Actor.cushionSegments[18 + ballIndex++] = loadedActor;
                  } else {
                     Actor.cushionSegments[segmentIndex++] = loadedActor;
                  }

                  assignVec(loadedActor.direction, loadedActor.velocity);
                  subVec(loadedActor.direction, segmentStart);
                  normalizeVec(loadedActor.direction);
                  assignVec(loadedActor.normalVec, loadedActor.direction);
                  rotateVec90(loadedActor.normalVec);
               }

               // Bit 2 clear adds a point actor; bit 1 set ends the chain, otherwise this point
               // starts the next segment.
               if ((extra[0] & 2) == 0) {
                  loadedActor = new Actor(16, null);
                  loadedActor.setPosition(x << 14, -y << 14);
                  Actor.cushionPoints[cushionIndex++] = loadedActor;
               }

               if ((extra[0] & 1) != 0) {
                  segmentStart = null;
               } else {
                  segmentStart = vec(x << 14, -y << 14);
               }

               loadedActor.number = kind;
               ++index;
               if (index >= objectCount) {
                  index = -1;
                  dataPos = 0;
               }

               return index;
            }
         }

         loadedActor.sprite = lastSprite;
         loadedActor.number = kind;
         // actorListTail tracks the tail, so actors stay in file order behind actorListHead.
         if (null == actorListTail) {
            actorListHead = loadedActor;
            actorListTail = actorListHead;
            loadedActor.next = null;
         } else {
            actorListTail.next = loadedActor;
            loadedActor.next = null;
            actorListTail = loadedActor;
         }

         switch(kind) {
         case 0:
            cueBall = loadedActor;
            break;
         case 8:
            eightBall = loadedActor;
            break;
         default:
            break;
         }
      }

      ++index;
      if (index >= objectCount) {
         index = -1;
         dataPos = 0;
      }

      return index;
   }

   public static void restoreLevel(int resourceId) {
      // Every actor starts out skipped and needing setup; only those listed in the resource are
      // revived below.
      for(Actor actor = actorListHead; actor != null; actor = actor.next) {
         actor.pocketed = true;
         actor.offTable = true;
         actor.sprite.removeFromList();
      }

      int pos = 0;
      requestLoad(resourceId);
      loadResources(-1);
      byte[] data = getBytes(resourceId);
      int count = data[pos++] & 255;

      for(int objectIndex = 0; objectIndex < count; ++objectIndex) {
         // Same column layout as loadLevelObject, but extra bytes are not read and the full
         // column-1 byte is used as anim.
         byte anim = data[pos + count * 1];
         byte kind = data[pos + count * 2];
         int x = data[pos + count * 3] & 255 | (data[pos + count * 4] & 255) << 8;
         int y = data[pos + count * 5] & 255 | (data[pos + count * 6] & 255) << 8;
         ++pos;

         Actor actor;
         // There is no null check: each kind in the resource must already be in the list, and the
         // first actor of that kind is used.
         for(actor = actorListHead; actor.number != kind; actor = actor.next) {
         }

         actor.offTable = false;
         actor.pocket = null;
         actor.state = 3;
         if (25 != kind && 26 != kind) {
            actor.sprite.animIndex = anim;
            actor.sprite.posX = x;
            actor.sprite.posY = y;
            actor.sprite.frame = 0;
            actor.sprite.frameTimer = 0;
            actor.sprite.nextAnim = -1;
         }

         // Only kinds 0..15 are moved and updated again; other actors keep pocketed set.
         if (kind >= 0 && kind <= 15) {
            actor.setPosition(x << 14, -y << 14);
            setVec(actor.pos, x << 14, -y << 14);
            actor.pocketed = false;
         }

         actor.step();
      }

   }

   public static boolean isTargetBall(Actor actor) {
      // The actor loaded with kind 0 is excluded.
      return 1 == actor.category && !actor.pocketed && actor != cueBall;
   }

   // Marks balls that have left the table area as pocketed.
   public static boolean checkPockets() {
      boolean pocketed = false;

      // Runs from 15 down, so ball 0 is handled last. Balls already pocketed and those with a
      // target are skipped.
      for(int ball = 15; ball >= 0; --ball) {
         if (0 == (pocketedMask >> ball & 1) && null == actorPool[ball].pocket) {
            Actor actor = actorPool[ball];
            // In 14-bit units the center must lie more than 3.25 (53248) outside x 15..103 or
            // negated y 13..192.
            if (actor.posX + 53248 < 245760 || actor.posX - 53248 > 1687552 || -actor.posY + 53248 < 212992 || -actor.posY - 53248 > 3145728) {
               if (0 == ball) {
                  ballInHand = true;
                  ballPlaced = false;
                  // With flag 4096, ball 0 is not marked pocketed, though ballInHand is still
                  // set.
                  if ((flags & 4096) != 0) {
                     continue;
                  }
               }

               pocketedMask |= 1 << ball;
               hasPending = true;
               pocketed = true;
            }
         }
      }

      return pocketed;
   }

    public static int lagRailHits = 0;
    public static boolean tableOpen;
    /**
     * Four flag words per player: player p uses indices (p << 2) + 0 to + 3.
     */
    // Ball masks, four entries per player.
    /**
     * Holds four ints per player, indexed from activePlayer << 2. With eight entries only
     * activePlayer 0 and 1 fit; any other value makes the indexing throw. Entry +0 is tested as a
     * per-node bit mask, and entry +1 is read for the picked index.
     */
    public static int[] playerBallMasks = new int[8];
    public static int railHitMask;
    public static boolean wrongPocketUsed = false;
    public static boolean initialized = false;

    public static boolean gotStar;
    public static int frame;
    public static int cueY;
    public static byte menuState = 0;
    public static int matchType;
    public static int variantType;
    public static int selectedProfile;
    public static byte shotsLeft = 0;
    public static boolean kitchenOnly;
    public static boolean canContinue = false;
    public static byte objectBall;
    public static byte gameResult;
    public static Sprite[] animations = new Sprite[25];
    public static Sprite[] turnMarkers;
    public static Sprite[] buttonSprites;
    public static int messageId;
    public static int deferredEvent = 0;
    public static int colorA;
    public static int availableMask;
    public static int allowedMask;
    public static int selectedLevel;
    public static int countdown;
    public static int[] controllers = new int[2];
    public static int activePlayer = 0;
    public static int previousPlayer;

    public static boolean breakDone = false;
    public static boolean canMove;
    public static boolean hovering;
    public static boolean canExit;
    public static boolean finished = false;
    public static boolean justLost;
    public static int minBudget;
    public static int[][] bonusStats = new int[2][4];
    public static boolean pocketedAfterCushion;
    public static boolean pocketedAfterContact;
    public static int collisionHits;
    public static int[] playerCharacters = new int[2];
    public static int bonusLevel;
    public static int bonusAnim;
    public static boolean bonusShown;
    public static boolean hasMessages;
    public static String[] menuLabels = new String[5];
 
    /**
     * From their use here, per slot: [0] card state, [1] cursor item and skipped name, [2] string
     * offset, [3] budget, [4] flag and map index, [6] bit mask.
     */
    public static int[][] profileStats = new int[3][8];


    /**
     * Indexes by the player captured at entry, so the streak counter and the final bonus check use
     * the same slot even if activePlayer changes partway through the update.
     */
    public static void applyShotResult()
    {
        int player = activePlayer;

        // Counts down a side's remaining shots. The flag 2 branch below switches sides once this
        // reaches zero, and refills it to 1, or 2 when bonus rules apply.
        shotsLeft--;

        if ((flags & 1) == 0 && canMove && checkPockets())
        {
            // 0x4202 sets 0x4000, 0x200 and 2 together. In variantType 2 this feeds straight into the
            // next block, and the turn also passes.
            flags |= 0x4202;
            messageId = 65592;
        }

        if ((flags & 0x4000) != 0 && variantType == 2)
        {
            ballInHand = true;
            ballPlaced = false;

            // Three flag-0x4000 updates in a row for this player adds flag 8 (part of 0x608). This
            // must run before the flag 8 block below, which reads it in this same call.
            if (++foulStreak[player] == 3)
            {
                messageId = 65593;
                deferredEvent = 65599;
                flags |= 0x608;
                flags |= 0x200;
                flags |= 0x400;
            }
            else if ((flags & 0x40) == 0)
            {
                messageId = 65592;
                flags |= 0x200;
            }
        }
        else
        {
            // Any update without the flag breaks the streak.
            foulStreak[player] = 0;
        }

        if ((flags & 0x10000) != 0)
        {
            canContinue = false;
        }

        if ((flags & 8) != 0)
        {
            int gainSlot = 1;

            if (matchType == 5 || matchType == 4)
            {
                gainSlot = 2;

                if (playerCharacters[1] == 8 || playerCharacters[1] == 3)
                {
                    gainSlot = 1;
                }
            }

            // Flag 2 decides which side gets gainSlot. The other side always receives 2.
            if ((flags & 2) != 0)
            {
                setCharacterPoses(gainSlot, 2);
            }
            else
            {
                setCharacterPoses(2, gainSlot);
            }

            gameResult = 1;

            if (matchType == 1)
            {
                showHints = false;
            }

            // Clearing first and then possibly resetting means that, after matchType 1, hints stay
            // on only for player 1 when below minBudget.
            if (matchType == 1 && profileStats[selectedProfile][3] < minBudget && activePlayer != 0)
            {
                showHints = true;
            }
        }

        if ((flags & 0x10) != 0)
        {
            int gainSlot = 2;

            if (matchType != 5 && matchType != 4)
            {
                if (playerCharacters[1] == 7)
                {
                    gainSlot = 2;
                }
            }
            else
            {
                gainSlot = 1;

                if (playerCharacters[1] == 7 || playerCharacters[1] == 3 || playerCharacters[1] == 8)
                {
                    gainSlot = 2;
                }
            }

            setCharacterPoses(1, gainSlot);
            gameResult = 2;

            if (matchType == 1)
            {
                showHints = false;
            }

            if (matchType == 1 && profileStats[selectedProfile][3] < minBudget && activePlayer == 0)
            {
                showHints = true;
            }
        }

        if ((flags & 0x20) != 0)
        {
            gameResult = 3;
        }

        if ((flags & 1) != 0 || (!breakDone && (flags & 0x10000) != 0))
        {
            breakDone = false;

            if (variantType == 1)
            {
                kitchenOnly = true;
            }

            ballInHand = true;
            ballPlaced = false;
            placeRequested = true;
            // The sprite position is saved before the level reload and reset calls and written
            // back afterwards, so the sprite keeps its place.
            int[] pos = new int[2];
            pos[0] = cueBall.posX;
            pos[1] = cueBall.posY;

            if (variantType == 0)
            {
                loadRackImages();
                restoreLevel(109);
            }
            else if (variantType == 1)
            {
                loadRackImages();
                restoreLevel(109);
                setTwoColorBalls();
            }
            else if (variantType == 2)
            {
                restoreLevel(115);
            }

            resetRound();
            resetBallMotion();
            showActors();
            cueBall.setPosition(pos[0], pos[1]);
            cueBall.sprite.removeFromList();
        }

        if ((flags & 0x40) != 0 || (flags & 0x4000) != 0)
        {
            if (variantType == 1)
            {
                kitchenOnly = true;
            }

            ballInHand = true;
            ballPlaced = false;

            if ((flags & 0x1000) != 0)
            {
                gotStar = true;
            }

            if ((flags & 0x40) != 0 && (flags & 0x10000) == 0)
            {
                gotStar = true;
                hasMessages = true;
                bonusLevel = 5;
                bonusAnim = 0;
                bonusShown = false;
            }
        }

        if ((flags & 0x80) != 0)
        {
            int from;
            int to;

            if ((flags & 0x100) != 0)
            {
                from = 1 - activePlayer;
                to = activePlayer;
            }
            else
            {
                from = activePlayer;
                to = 1 - activePlayer;
            }

            assignGroups(from, to);
        }

        if (canMove && breakDone && (variantType == 0 || variantType == 1))
        {
            int freeSelf = 1;
            int freeOther = 1;

            for (Actor ball = actorListHead; ball != null; ball = ball.next)
            {
                if (ball.category == 1 && !ball.pocketed)
                {
                    // Precedence gives (activePlayer << 2) and (1 << number) before &. playerBallMasks
                    // holds four ints per player, so activePlayer must be 0 or 1.
                    if ((playerBallMasks[(activePlayer << 2) + 0] & 1 << ball.number) != 0)
                    {
                        freeSelf = 0;
                    }

                    if ((playerBallMasks[(1 - activePlayer << 2) + 0] & 1 << ball.number) != 0)
                    {
                        freeOther = 0;
                    }
                }
            }

            // Marks a side when none of its mask buckets has an active category-1 ball left, unless
            // flag 8 or 0x10 fired this update.
            if (freeSelf != 0 && (flags & 8) == 0 && (flags & 0x10) == 0)
            {
                eightBallMessagePending[activePlayer] = true;
                playerBallMasks[(activePlayer << 2) + 1] = 256;
                playerBallMasks[(activePlayer << 2) + 0] = 256;
                buttonSprites[activePlayer].frame = 8;
            }

            if (freeOther != 0 && (flags & 0x10) == 0 && (flags & 8) == 0)
            {
                eightBallMessagePending[1 - activePlayer] = true;
                playerBallMasks[(1 - activePlayer << 2) + 1] = 256;
                playerBallMasks[(1 - activePlayer << 2) + 0] = 256;
                buttonSprites[1 - activePlayer].frame = 8;
            }
        }

        if ((flags & 2) != 0)
        {
            shotStreak = 0;

            if (shotsLeft <= 0)
            {
                turnMarkers[activePlayer].removeFromList();
                nextPlayer();
                turnMarkers[activePlayer].addToList();

                if (variantType == 1 && canMove && (flags & 0x40000) != 0)
                {
                    shotsLeft = 2;
                }
                else
                {
                    shotsLeft = 1;
                }
            }
        }
        else
        {
            // Counts consecutive updates without a side switch. The bonus tally reads it.
            shotStreak++;
            previousPlayer = activePlayer;

            if (shotsLeft <= 0)
            {
                shotsLeft = 1;
            }
        }

        // This sets canMove for the next call. Every earlier test of canMove in this call used the
        // previous value.
        if ((flags & 0x800) != 0)
        {
            canMove = false;
        }
        else
        {
            canMove = true;
        }

        if ((flags & 0x20000) != 0 && variantType == 2)
        {
            menuOpen = true;
            byte oldHint = objectBall;
            objectBall = lowestBallOnTable();
            buttonSprites[activePlayer].frame = (short) objectBall;
            buttonSprites[1 - activePlayer].frame = (short) objectBall;

            if (breakDone)
            {
                if (oldHint != objectBall || objectBall == 1)
                {
                    buttonSprites[0].looping = false;
                    buttonSprites[activePlayer].addToList();
                    buttonSprites[1 - activePlayer].addToList();
                    buttonSprites[activePlayer].dirty = true;
                    buttonSprites[1 - activePlayer].dirty = true;
                    // 1 << objectBall stores the lowest layer as a single-bit mask in both players'
                    // second entries.
                    playerBallMasks[(activePlayer << 2) + 1] = 1 << objectBall;
                    playerBallMasks[(1 - activePlayer << 2) + 1] = 1 << objectBall;
                }
            }
            else if (oldHint != objectBall || objectBall == 1)
            {
                playerBallMasks[(activePlayer << 2) + 1] = 1 << objectBall;
                playerBallMasks[(1 - activePlayer << 2) + 1] = 1 << objectBall;
            }
        }

        if (controllers[player] == -1 && (variantType == 2 || (flags & 0x2000) != 0) && (flags & 2) == 0 && collisionHits > 0 && breakDone && (flags & 0x10) == 0 && menuState != 3 && menuState != 56 && menuState != 5)
        {
            int bonusCount = 0;
            bonusLevel = -1;
            int msgIndex = 0;

            // Example: collisionHits 3 adds 2 to the count and 1000 points.
            if (collisionHits > 1)
            {
                bonusStats[0][3] += collisionHits - 1;
                bonusStats[1][3] += (collisionHits - 1) * 500;
                bonusCount += collisionHits - 1;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131106)).append(" X").append(collisionHits).toString();
                hasMessages = true;
            }

            if (shotStreak > 1)
            {
                // A streak of exactly 2 scores 2/200. Each longer streak adds only 1/100 per call.
                if (shotStreak == 2)
                {
                    bonusStats[0][2] += 2;
                    bonusStats[1][2] += 200;
                }
                else
                {
                    bonusStats[0][2]++;
                    bonusStats[1][2] += 100;
                }

                bonusCount += shotStreak - 1;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131105)).append(" x").append(shotStreak).toString();
                hasMessages = true;
            }

            if (pocketedAfterCushion)
            {
                bonusStats[0][0]++;
                bonusStats[1][0] += 100;
                bonusCount++;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131103)).append("!").toString();
                hasMessages = true;
            }

            if (pocketedAfterContact)
            {
                bonusStats[0][1]++;
                bonusStats[1][1] += 200;
                bonusCount += 2;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131104)).append("!").toString();
                hasMessages = true;
            }

            // The tally maps to bonusLevel as 0 to -1, 1 to 0, 2 to 1, 3 to 2, and 4 or more to 3.
            // At most four labels are written, which fits menuLabels.
            switch (bonusCount)
            {
                case 0:
                    break;

                case 1:
                    bonusLevel = 0;
                    break;

                case 2:
                    bonusLevel = 1;
                    break;

                case 3:
                    bonusLevel = 2;
                    break;

                default:
                    bonusLevel = 3;
                    break;
            }

            if (bonusLevel != -1)
            {
                hasMessages = true;
                bonusAnim = 0;
                bonusShown = false;
            }
        }

        resetShotStats();

        if ((flags & 0x8000) != 0 || (flags & 1) != 0 || (!breakDone && (flags & 0x40000) != 0))
        {
            if (variantType != 2)
            {
                breakDone = false;
            }
            else
            {
                breakDone = true;
                kitchenOnly = false;
            }

            if (variantType == 1)
            {
                kitchenOnly = true;
            }

            ballInHand = true;
            ballPlaced = false;
        }
        else
        {
            if (!breakDone && canMove && variantType == 2)
            {
                hovering = true;
            }

            if (!breakDone && canMove && variantType == 1)
            {
                justLost = true;
            }

            breakDone = true;

            if (variantType == 0 || variantType == 2)
            {
                kitchenOnly = false;
            }

            if (finished && variantType == 2)
            {
                finished = false;
                hovering = false;

                if ((flags & 0x40) != 0)
                {
                    canExit = false;
                }
                else
                {
                    canExit = true;
                }
            }
        }

        // Messages are queued last, so the final messageId and deferredEvent written above are the
        // ones sent. For example, 65593 replaces 65592.
        if ((flags & 0x200) != 0)
        {
            queueMessage(messageId, 0);
        }

        if ((flags & 0x400) != 0)
        {
            queueMessage(deferredEvent, 0);
        }

    }

    /**
     * Inclusive range 1 to 5.
     */
    public static boolean isValidLevel()
    {
        return selectedLevel >= 1 && selectedLevel <= 5;
    }

    public static void applyLevelSettings()
    {
        // -1 sets every bit. Levels without a case keep these defaults and countdown 1.
        availableMask = -1;
        allowedMask = -1;
        countdown = 1;

        switch (selectedLevel)
        {
            case 0:
                availableMask = 256;
                break;

            case 1:
                countdown = 3;
                break;

            case 2:
                countdown = 5;
                break;

            case 3:
                countdown = 10;
                break;

            case 4:
                countdown = 5;
                // 0x3E00, which is 15872.
                availableMask = 2048 + 8192 + 4096 + 1024 + 512;
                break;

            case 5:
                countdown = 8;
                // 0x1FE, which is 510.
                availableMask = 2 + 4 + 8 + 16 + 32 + 64 + 128 + 256;
                break;

            case 7:
                availableMask = 4 + 8;
                break;

            case 9:
            case 6:
                availableMask = 4 + 8;
                break;

            case 8:
                availableMask = 2 + 64;
                break;

            case 10:
                availableMask = 16;
                allowedMask = 1 + 16;
                break;

            case 11:
                availableMask = 2;
                allowedMask = 1 + 2 + 4;
                break;

            case 13:
                availableMask = 16 + 32;
                allowedMask = 1 + 16 + 32;
                break;

            case 14:
                availableMask = 8;
                break;
        }

        // Index 1 is player 0's second entry, the same slot the hint logic writes.
        playerBallMasks[1] = availableMask;
    }

    public static int countBreakBalls()
    {
        int count = 0;

        // Seventeen bits, 0 to 16. Bit 16 can only count through railHitMask, and the bit < 16 guard
        // keeps actorPool (16 entries) in range.
        for (int bit = 0; bit <= 16; bit++)
        {
            if ((railHitMask >> bit & 0x1) != 0 && variantType != 1)
            {
                count++;
            }
            else if (bit < 16 && variantType == 1 && actorPool[bit].posY <= pockets[2].posY)
            {
                count++;
            }
        }

        return count;
    }

    public void startNewRound()
    {
        // Flag 1 triggers the full level reset on the next applyShotResult, and 0x200 queues
        // messageId.
        flags |= 1;
        flags |= 0x200;
        messageId = 65591;

        if (variantType != 1)
        {
            flags |= 0x400;
            deferredEvent = 65598;
            // Outside variantType 1 the round also queues deferredEvent and passes the turn through
            // flag 2.
            flags |= 2;
        }

        setRuleState(-1);
    }

    public static void handleContinue()
    {
        if (variantType == 1 && canContinue)
        {
            // Lowering 2 to 1 here lets applyShotResult's own decrement reach 0, so flag 2 switches
            // sides on that call.
            if (shotsLeft == 2)
            {
                shotsLeft--;
            }

            // 0x50242 is 0x40000 | 0x10000 | 0x200 | 0x40 | 2. The 0x10000 bit clears canContinue
            // in applyShotResult, so a continue is taken only once.
            flags |= 0x50242;
            messageId = 65592;
        }
    }

    public static int gameMode;
    public static int lessonIndex;
    public static boolean fadeActive = false;
    public static int tutorialMessage;
    public static boolean wasFirstPick = false;
    public static int collisionNumberB;
    public static boolean rightPocketUsed = false;
    public static int shotPocketMask;

    public static int collisionIndex;
    public static int collisionNumberA;
    public static int firstHitBall;

    public static Actor[] actors;

    // keyState 1 resolves the given state, keyState 0 prepares it on entry
    public void handleRuleState(int key, int keyState, boolean isRepeat) {
        // key selects the state being handled. With keyState 1, a null actors settles the state
        // and leaves through setRuleState(-1), while a non-null actors handles one collision described
        // by collisionTypeB and collisionNumberA. Any keyState other than 0 or 1 does nothing.
        switch (key) {
            case 0:
                if (keyState == 1) {
                    switch (menuState) {
                        case 3:
                            setRuleState(22);
                            return;
                        case 4:
                            // Variants 0 and 1 route identically and variant 2 has its own state.
                            // Any other variant falls through to the selectedLevel routing that
                            // state 5 uses.
                            switch (variantType) {
                                case 0:
                                    if (!breakDone) {
                                        setRuleState(1);
                                        return;
                                    }
                                    if (tableOpen) {
                                        setRuleState(6);
                                        return;
                                    }
                                    setRuleState(11);
                                    return;
                                case 1:
                                    if (!breakDone) {
                                        setRuleState(1);
                                        return;
                                    }
                                    if (tableOpen) {
                                        setRuleState(6);
                                        return;
                                    }
                                    setRuleState(11);
                                    return;
                                case 2:
                                    setRuleState(23);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            break;
                        case 56:
                            setRuleState(21);
                            return;
                        default:
                            return;
                    }
                    // Reached from state 5 and from state 4 with an unlisted variant.
                    // selectedLevel 12 goes to 19 and every other level goes to 18.
                    if (selectedLevel == 12) {
                        setRuleState(19);
                        return;
                    }
                    setRuleState(18);
                    return;
                }
                if (keyState == 0) {
                    collisionIndex = 0;
                    flags = 0;
                    return;
                }
                return;
            case 1:
                if (keyState == 1) {
                    // No return follows, so execution continues into the checks below. A later
                    // assignment there can replace the messageId and deferredEvent set here.
                    if (variantType == 1 && canContinue) {
                        // shotsLeft 2 is lowered to 1 before leaving. Every decrement here is
                        // guarded by shotsLeft == 2, so these steps never take it below 1.
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        flags |= 0x50602;
                        messageId = 65592;
                        deferredEvent = 65596;
                    }
                    if (actors == null) {
                        int slotCount = countBreakBalls();
                        // Variant 1 needs at least two active slots and other variants at least
                        // four. Below that count the extra flags and message are added. Flag 2 and
                        // the exit happen either way.
                        if (variantType == 1) {
                            if (slotCount < 2) {
                                if (firstContactMade) {
                                    flags |= 1;
                                } else {
                                    flags |= 0x8000;
                                }
                                flags |= 0x40600;
                                messageId = 65590;
                                deferredEvent = 65596;
                                if (shotsLeft == 2) {
                                    shotsLeft--;
                                }
                            }
                        } else if (slotCount < 4) {
                            if (firstContactMade) {
                                flags |= 1;
                            } else {
                                flags |= 0x8000;
                            }
                            flags |= 0x600;
                            messageId = 65590;
                            deferredEvent = 65596;
                        }
                        flags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    // Mask 0x78 matches collisionTypeB values with any of bits 3 to 6 (8, 16, 32, 64).
                    // The exact values 1, 2, 128 and 256 tested elsewhere never match it.
                    if ((collisionTypeB & 0x78) != 0) {
                        if (variantType == 1) {
                            // Variant 1 records hits as a run of low one-bits, whatever node was
                            // hit, so three hits give 0b111 = 7. After 32 hits the value is -1 and
                            // stays there.
                            railHitMask <<= 1;
                            railHitMask |= 1;
                        } else {
                            // Other variants set the bit of the node that was hit. Hits on nodes 2
                            // and 5 give 0b100100 = 36, and repeated hits on one node count only
                            // once. Java masks the shift count to five bits, so node 32 would set
                            // bit 0.
                            railHitMask |= 1 << collisionNumberA;
                        }
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(3);
                            return;
                        }
                        if (variantType != 2 && collisionNumberA == 8) {
                            startNewRound();
                            return;
                        }
                        // Sets bits 0 to 19 at once, so any later test of a node bit in that range
                        // sees the node as hit.
                        railHitMask |= 0xfffff;
                        setRuleState(2);
                        return;
                    }
                    if (collisionTypeB == 128) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(4);
                        return;
                    }
                    if (collisionTypeB == 1) {
                        if (variantType == 2) {
                            if (!firstContactMade) {
                                firstContactMade = true;
                                firstHitBall = collisionNumberA;
                                // Node 0 is replaced by collisionNumberB, so a hit on node 0 counts as a
                                // hit on index collisionNumberB.
                                if (firstHitBall == 0) {
                                    firstHitBall = collisionNumberB;
                                }
                                wasFirstPick = firstHitBall == objectBall;
                            }
                        } else {
                            firstContactMade = true;
                        }
                    }
                    return;
                }
                if (keyState == 0) {
                    flags |= 0x2000;
                    firstContactMade = false;
                    railHitMask = 0;
                    return;
                }
                return;
            case 2:
                if (keyState == 1) {
                    if (actors == null) {
                        if (countBreakBalls() < 4 && variantType != 1) {
                            flags |= 0x603;
                            messageId = 65590;
                            deferredEvent = 65596;
                        } else if (variantType == 2) {
                            flags |= 0x20000;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        if (variantType == 1) {
                            railHitMask <<= 1;
                            railHitMask |= 1;
                        } else {
                            railHitMask |= 1 << collisionNumberA;
                        }
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(3);
                            return;
                        }
                        if (variantType != 2 && collisionNumberA == 8) {
                            startNewRound();
                            return;
                        }
                        railHitMask |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (keyState == 1) {
                    if (actors == null) {
                        int slotCount = countBreakBalls();
                        if (variantType == 1) {
                            if (slotCount < 2) {
                                flags |= 0x40643;
                                messageId = 65590;
                                deferredEvent = 65596;
                            } else {
                                flags |= 0x42;
                            }
                        } else if (slotCount < 4) {
                            messageId = 65590;
                            deferredEvent = 65596;
                            flags |= 0x643;
                        } else {
                            flags |= 0x42;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        if (variantType == 1) {
                            railHitMask <<= 1;
                            railHitMask |= 1;
                        } else {
                            railHitMask |= 1 << collisionNumberA;
                        }
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 8) {
                            startNewRound();
                            return;
                        }
                        if (collisionNumberA != 0) {
                            railHitMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 0x9642;
                        messageId = 65589;
                        deferredEvent = 65595;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 8) {
                        startNewRound();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        if (variantType == 1 && (flags & 0x40000) != 0) {
                            flags |= 0x44000;
                        }
                        if (railHitMask == 0 && shotsLeft == 1) {
                            flags |= 0x44200;
                            messageId = 65592;
                        }
                        flags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        railHitMask |= 1 << collisionNumberA;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(8);
                            return;
                        }
                        if (collisionNumberA == 8) {
                            flags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        if (variantType == 0) {
                            // 0xfe00 holds bits 9 to 15, so only hits on nodes 9 to 15 add 0x100.
                            if ((1 << collisionNumberA & 0xfe00) != 0) {
                                flags |= 0x100;
                            }
                        } else if ((1 << collisionNumberA & 0xfe00) != 0) {
                            flags |= 0x100;
                        }
                        flags |= 0x80;
                        setRuleState(7);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionNumberA == 0) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(9);
                        return;
                    }
                    if (collisionTypeB == 1) {
                        // && binds tighter than ||, so this means node 0 with collisionNumberB 8, or
                        // node 8 with collisionNumberB 0. Under the node-0 mapping used below, both
                        // cases resolve to index 8.
                        if (collisionNumberA == 0 && collisionNumberB == 8 || collisionNumberA == 8 && collisionNumberB == 0) {
                            if (!firstContactMade) {
                                firstContactMade = true;
                                if (variantType == 0 || variantType == 1) {
                                    wasFirstPick = true;
                                    flags |= 0x4000;
                                    setRuleState(7);
                                    return;
                                }
                            }
                        } else if (!firstContactMade) {
                            railHitMask = 0;
                            firstContactMade = true;
                            firstHitBall = collisionNumberA;
                            if (firstHitBall == 0) {
                                firstHitBall = collisionNumberB;
                            }
                        }
                    }
                    return;
                }
                if (keyState == 0) {
                    railHitMask = 0;
                    flags |= 0x2000;
                    firstContactMade = false;
                    // 65278 is 0xFEFE: bits 0 and 8 are clear and bits 1–7 and 9–15 are set. Later
                    // mask tests on this entry therefore fail for nodes 0 and 8 and pass for nodes
                    // 1–7 and 9–15.
                    playerBallMasks[(activePlayer << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        if (wasFirstPick && shotsLeft == 1) {
                            // Clears the 0x80 bit that state 6 sets before moving to this state.
                            flags &= ~0x80;
                            flags |= 0x44202;
                            messageId = 65592;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 0) {
                            flags &= ~0x80;
                            flags |= 2;
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(8);
                            return;
                        }
                        if (collisionNumberA == 8) {
                            flags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 0x40042;
                        if (variantType == 1) {
                            flags &= ~0x10000;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 8) {
                        // Assigns 16 outright, dropping all other flag bits, whereas the other
                        // exits OR 0x10 into flags.
                        flags = 16;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 0x41642;
                        messageId = 65589;
                        deferredEvent = 65595;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 8) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        if (variantType == 1 && (flags & 0x40000) != 0) {
                            flags |= 0x44000;
                        }
                        // && binds tighter than ||. The extra flags apply in shotsLeft 1 when not
                        // firstContactMade, or when railHitMask and shotPocketMask are both still 0.
                        if (shotsLeft == 1 && (!firstContactMade || railHitMask == 0 && shotPocketMask == 0)) {
                            flags |= 0x44200;
                            messageId = 65592;
                        }
                        flags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        railHitMask |= 1 << collisionNumberA;
                    }
                    if (collisionTypeB == 2) {
                        // Here shotPocketMask is used as a bit mask of nodes hit with collisionTypeB 2.
                        // It is cleared when the state is prepared.
                        shotPocketMask |= 1 << collisionNumberA;
                        if (collisionNumberA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (collisionNumberA == 8) {
                            setRuleState(13);
                            return;
                        }
                        if ((playerBallMasks[(activePlayer << 2) + 0] & 1 << collisionNumberA) != 0) {
                            flags |= 0x2000;
                            setRuleState(12);
                            return;
                        }
                        setRuleState(17);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionNumberA == 0) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(15);
                        return;
                    }
                    if (collisionTypeB == 1 && !firstContactMade) {
                        railHitMask = 0;
                        firstContactMade = true;
                        firstHitBall = collisionNumberA;
                        if (firstHitBall == 0) {
                            firstHitBall = collisionNumberB;
                        }
                        // True when the picked index has no bit set in the player's second
                        // playerBallMasks entry.
                        wasFirstPick = (playerBallMasks[(activePlayer << 2) + 1] & 1 << firstHitBall) == 0;
                        if (wasFirstPick && (shotsLeft == 1 || variantType == 0)) {
                            flags |= 0x44200;
                            messageId = 65592;
                            flags |= 2;
                        }
                    }
                    return;
                }
                if (keyState == 0) {
                    railHitMask = 0;
                    shotPocketMask = 0;
                    firstContactMade = false;
                    return;
                }
                return;
            case 12:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        if (wasFirstPick) {
                            if (shotsLeft == 1) {
                                flags |= 0x44200;
                                messageId = 65592;
                            }
                            flags |= 2;
                        } else if (canContinue && variantType == 1) {
                            flags |= 0x44200;
                            messageId = 65592;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        railHitMask |= 1 << collisionNumberA;
                    }
                    if (collisionTypeB == 2) {
                        shotPocketMask |= 1 << collisionNumberA;
                        if (collisionNumberA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (collisionNumberA == 8) {
                            flags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (keyState == 1) {
                    handleContinue();
                    if (wasFirstPick) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (actors == null) {
                        // Walks the list from actorListHead through next. The first target ball
                        // other than eightBall whose number bit is set in the player's mask
                        // ends the state with 0x10. The code below runs only when no ball matches.
                        for (Actor entity = actorListHead; entity != null; entity = entity.next) {
                            if (isTargetBall(entity) && entity != eightBall
                                    && (playerBallMasks[(activePlayer << 2) + 0] & 1 << entity.number) != 0) {
                                flags |= 0x10;
                                setRuleState(-1);
                                return;
                            }
                        }
                        // With 0x10000 set in variant 1, messageId is cleared, bits 0x200 and 2
                        // are removed, and 0x10 is set in place of the 8 used otherwise.
                        if ((flags & 0x10000) != 0 && variantType == 1) {
                            messageId = 0;
                            flags &= ~0x200;
                            flags &= ~2;
                            flags |= 0x10;
                        } else {
                            flags |= 8;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 0) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                if (keyState == 0) {
                    // Assigns 0x2000 rather than OR-ing it, which drops every flag bit set before
                    // this state.
                    flags = 8192;
                    return;
                }
                return;
            case 14:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        flags |= 0x40042;
                        if (variantType == 1) {
                            flags &= ~0x10000;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 8) {
                            flags |= 0x10;
                            // Clears 0x200, 0x400 and 2 before leaving, so none of these bits
                            // survive this exit.
                            flags &= ~0x200;
                            flags &= ~0x400;
                            flags &= ~2;
                            setRuleState(-1);
                            return;
                        }
                        if ((playerBallMasks[(activePlayer << 2) + 0] & 1 << collisionNumberA) != 0) {
                            flags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 0x41642;
                        messageId = 65589;
                        deferredEvent = 65595;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && (playerBallMasks[(activePlayer << 2) + 0] & 1 << collisionNumberA) != 0) {
                        flags |= 0x2000;
                    } else if (collisionTypeB == 2 && collisionNumberA == 8) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        railHitMask |= 1 << collisionNumberA;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (collisionNumberA == 8) {
                            // Tests bit 8 of the player's mask: bit 8 of flags is added when it is
                            // set, and 0x10 otherwise.
                            if ((playerBallMasks[(activePlayer << 2) + 0] & 1 << collisionNumberA) != 0) {
                                flags |= 8;
                            } else {
                                flags |= 0x10;
                            }
                            setRuleState(-1);
                            return;
                        }
                        flags |= 0x2000;
                        if ((playerBallMasks[(activePlayer << 2) + 0] & 1 << collisionNumberA) != 0) {
                            setRuleState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (keyState == 1) {
                    if (actors == null) {
                        // This is decremented on every resolve, before the slot scan. A countdown
                        // of 1 reaches 0 here, while one already at 0 becomes -1 and the countdown
                        // == 0 branch can no longer fire. When no slot is left, the slot == 16
                        // branch wins and the count is not checked.
                        countdown--;
                        int slot;
                        // Scans slots 1 to 15 for the first slot whose availableMask bit is set
                        // and whose pooled actor is not pocketed. Slot 0 is never considered. The
                        // availableMask test runs first, so actorPool[slot] is only read for
                        // available slots. Reaching 16 means no such slot exists.
                        for (slot = 1; slot < 16 && ((availableMask & 1 << slot) == 0 || actorPool[slot].pocketed); slot++) {}
                        if (slot == 16) {
                            if (selectedLevel != 14 && selectedLevel != 2 || rightPocketUsed && !wrongPocketUsed) {
                                flags |= 8;
                            } else {
                                flags |= 0x200;
                                messageId = 65585;
                                flags |= 0x10;
                            }
                        } else if (countdown == 0) {
                            flags |= 0x200;
                            switch (selectedLevel) {
                                case 0:
                                    messageId = 65580;
                                    break;
                                case 10:
                                    messageId = 65581;
                                    break;
                                case 11:
                                    messageId = 65582;
                                    break;
                                case 13:
                                    messageId = 65583;
                                    break;
                                case 14:
                                    messageId = 65584;
                                    break;
                                default:
                                    messageId = 65577;
                                    break;
                            }
                            flags |= 0x10;
                        } else {
                            if (selectedLevel == 2 && (!rightPocketUsed || wrongPocketUsed)) {
                                flags |= 0x200;
                                if (wrongPocketUsed) {
                                    messageId = 65585;
                                } else {
                                    messageId = 65579;
                                }
                                flags |= 0x10;
                            }
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && (availableMask & 1 << collisionNumberA) != 0) {
                        // && binds tighter than ||. Level 14 counts when actors[0] links to
                        // pockets[2], and level 2 counts when it links to neither
                        // pockets[0] nor pockets[1]. Every other case sets
                        // wrongPocketUsed instead. actors must hold at least one element here. No
                        // return follows, so the node-0 checks below still run for the same hit.
                        if (selectedLevel == 14 && actors[0].pocket == pockets[2]
                                || selectedLevel == 2 && actors[0].pocket != pockets[0]
                                && actors[0].pocket != pockets[1]) {
                            rightPocketUsed = true;
                        } else {
                            wrongPocketUsed = true;
                        }
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 0) {
                        flags |= 0x200;
                        if (gameMode != 1) {
                            messageId = 65575;
                        } else {
                            messageId = 65588;
                        }
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionNumberA == 0) {
                        flags |= 0x1200;
                        messageId = 65576;
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // When allowedMask is exactly 15 this test is skipped. Otherwise both the hit
                    // node and collisionNumberB must have their bits set in allowedMask, or the state
                    // ends with the message below.
                    if (collisionTypeB == 1 && allowedMask != 15
                            && ((allowedMask & 1 << collisionNumberA) == 0 || (allowedMask & 1 << collisionNumberB) == 0)) {
                        flags |= 0x200;
                        messageId = 65587;
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                if (keyState == 0) {
                    rightPocketUsed = false;
                    wrongPocketUsed = false;
                    // Entry clears all flags and both result markers, so the checks in this state
                    // start from nothing.
                    flags = 0;
                    return;
                }
                return;
            case 19:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 0x210;
                        messageId = 65579;
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        flags |= 0x200;
                        messageId = 65586;
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2) {
                        if (collisionNumberA == 0) {
                            flags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        setRuleState(20);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionNumberA == 0) {
                        flags |= 0x1210;
                        messageId = 65576;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                if (keyState == 0) {
                    flags = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 20:
                if (keyState == 1) {
                    if (actors == null) {
                        // Bit 8 is added only when all seven listed pool actors are pocketed.
                        // actorPool entries 2, 3, 4, 6, 9, 10 and 11 must be non-null.
                        if (actorPool[2].pocketed && actorPool[3].pocketed && actorPool[4].pocketed && actorPool[6].pocketed
                                && actorPool[9].pocketed && actorPool[10].pocketed && actorPool[11].pocketed) {
                            flags |= 8;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((collisionTypeB & 0x78) != 0) {
                        flags |= 0x210;
                        messageId = 65586;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 0) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (keyState == 1) {
                    if (actors == null) {
                        // actorPool[3] must be pocketed. Under lessonIndex 1, actorPool[1] must
                        // also be pocketed, and under lessonIndex 4, tutorialMessage must be 4.
                        if (actorPool[3].pocketed && (lessonIndex != 1 || actorPool[1].pocketed)
                                && (lessonIndex != 4 || tutorialMessage == 4)) {
                            flags |= 8;
                        } else {
                            flags |= 0x10;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (lessonIndex != 2 && collisionTypeB == 256) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // && binds tighter than ||. Under lessonIndex 2 this never fires. Under
                    // lessonIndex 1 it fires unless node 1 was hit. Under any other value it fires
                    // on any node. Node 3 is always exempt, and nothing fires once firstContactMade is
                    // set.
                    if ((lessonIndex == 1 && collisionNumberA != 1 || lessonIndex != 2 && lessonIndex != 1)
                            && collisionTypeB == 1 && collisionNumberA != 3 && !firstContactMade) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // Under lessonIndex 2 without canContinue, any contact in this state ends it.
                    if (lessonIndex == 2 && !canContinue) {
                        canContinue = false;
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 0) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 128 && collisionNumberA == 0) {
                        flags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 1) {
                        firstContactMade = true;
                    }
                    return;
                }
                if (keyState == 0) {
                    wasFirstPick = false;
                    firstContactMade = false;
                    flags = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (keyState == 1) {
                    if (actors == null) {
                        // Sprite y positions are compared only when lagRailHits is 1 to 3 and lagSecondShot is
                        // set. lagRailHits 0, or 4 and above, takes the fallback result below.
                        // eightBall and cueBall must be non-null on the compare path.
                        if (lagRailHits >= 1 && lagRailHits < 4) {
                            if (lagSecondShot) {
                                flags &= ~0x800;
                                if (eightBall.sprite.posY > cueBall.sprite.posY) {
                                    flags |= 0x60a;
                                    messageId = 65601;
                                    deferredEvent = 65606;
                                } else if (eightBall.sprite.posY < cueBall.sprite.posY) {
                                    flags |= 0x608;
                                    messageId = 65601;
                                    deferredEvent = 65606;
                                } else {
                                    flags |= 0xe22;
                                    messageId = 65603;
                                    deferredEvent = 65608;
                                }
                            } else {
                                flags |= 0x802;
                            }
                            setRuleState(-1);
                            return;
                        }
                        flags |= 0x60a;
                        messageId = 65604;
                        deferredEvent = 65609;
                        flags &= ~0x800;
                        setRuleState(-1);
                        return;
                    }
                    // lagRailHits counts hits on node 0 from the 0x78 group since entry. It is reset
                    // to 0 when this state is prepared.
                    if ((collisionTypeB & 0x78) != 0 && collisionNumberA == 0) {
                        lagRailHits++;
                    }
                    return;
                }
                if (keyState == 0) {
                    lagRailHits = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (keyState == 1) {
                    if (breakDone) {
                        if (actors == null) {
                            if (!finished) {
                                flags |= 0x4200;
                                messageId = 65592;
                            }
                            flags |= 2;
                            setRuleState(-1);
                            return;
                        }
                        if (collisionTypeB == 2 && collisionNumberA == 0) {
                            flags |= 0x40;
                            setRuleState(25);
                            return;
                        }
                        if (collisionTypeB == 128 && collisionNumberA == 0) {
                            messageId = 65589;
                            flags |= 0x1200;
                            setRuleState(25);
                            return;
                        }
                    } else {
                        if (actors == null) {
                            flags |= 0xc202;
                            messageId = 65592;
                            setRuleState(-1);
                            return;
                        }
                        if (collisionNumberA == 0 && (collisionTypeB == 2 || collisionTypeB == 128)) {
                            messageId = 65590;
                            flags |= 0x8242;
                            setRuleState(-1);
                            return;
                        }
                    }
                    if (collisionTypeB == 1) {
                        // Uses the same node-0 mapping as elsewhere. If not finished and the index
                        // differs from objectBall, the state goes to 25 instead of 24.
                        firstHitBall = collisionNumberA == 0 ? collisionNumberB : collisionNumberA;
                        if (!finished && firstHitBall != objectBall) {
                            setRuleState(25);
                            return;
                        }
                        setRuleState(24);
                        return;
                    }
                    // Bit 9 of pocketedMask is read back in states 24 and 25 to choose the pending
                    // path.
                    if (collisionTypeB == 2 && collisionNumberA == 9 && finished) {
                        pocketedMask |= 1 << collisionNumberA;
                        hasPending = true;
                    }
                    return;
                }
                if (keyState == 0) {
                    pocketedMask = 0;
                    return;
                }
                return;
            case 24:
                if (keyState == 1) {
                    if (actors == null) {
                        if (pocketedMask == 0) {
                            if (!breakDone) {
                                int bitCount = 0;
                                // Counts the set bits 0 through 16 of railHitMask and ignores higher
                                // bits. For railHitMask 0b1011 the count is 3, which takes the
                                // fewer-than-four path.
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += railHitMask >> bit & 1;
                                }
                                if (bitCount < 4) {
                                    flags |= 0xc202;
                                    messageId = 65592;
                                    setRuleState(-1);
                                    return;
                                }
                                flags &= ~0x4600;
                                flags |= 2;
                                setRuleState(-1);
                                return;
                            }
                            if (railHitMask == 0 && !finished) {
                                flags |= 0x4200;
                                messageId = 65592;
                            } else {
                                flags &= ~0x4600;
                            }
                            flags |= 2;
                            setRuleState(-1);
                            return;
                        }
                        // While bit 9 is set, pocketedMask is kept. Otherwise it is cleared after
                        // the objectBall bit has been tested.
                        if ((pocketedMask >> 9 & 1) != 0) {
                            if (!finished) {
                                flags |= 8;
                                flags &= ~2;
                            } else {
                                hasPending = true;
                            }
                        } else {
                            // objectBall is used as a bit index into pocketedMask.
                            if ((pocketedMask >> objectBall & 1) != 0) {
                                flags |= 0x20000;
                            }
                            pocketedMask = 0;
                            if (!finished) {
                                flags &= ~2;
                            }
                        }
                        flags &= ~0x4600;
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA == 0) {
                        flags |= 0x40;
                        setRuleState(25);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA != 0) {
                        pocketedMask |= 1 << collisionNumberA;
                    } else if ((collisionTypeB & 0x78) != 0) {
                        railHitMask |= 1 << collisionNumberA;
                        flags &= ~0x4600;
                    }
                    return;
                }
                // Preparing this state leaves pocketedMask untouched, so bits collected earlier
                // still count when it resolves.
                if (keyState == 0) {
                    railHitMask = 0;
                    messageId = 65592;
                    flags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (keyState == 1) {
                    if (actors == null) {
                        if (pocketedMask == 0) {
                            if (!breakDone) {
                                int bitCount = 0;
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += railHitMask >> bit & 1;
                                }
                                flags |= 0x8000;
                            }
                            flags |= 2;
                        } else if ((pocketedMask >> 9 & 1) != 0) {
                            hasPending = true;
                            flags |= 2;
                            flags &= ~0x400;
                        } else {
                            if ((pocketedMask >> objectBall & 1) != 0 || !breakDone) {
                                flags |= 0x20000;
                            }
                            pocketedMask = 0;
                            flags |= 2;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (collisionTypeB == 2 && collisionNumberA != 0) {
                        pocketedMask |= 1 << collisionNumberA;
                    }
                    return;
                }
                if (keyState == 0) {
                    flags |= 0x4000;
                    return;
                }
                return;
            default:
                return;
        }
    }
    public static int searchPhase;
    public static int parentStep;
    public static int[] aiSkills;
    public static boolean allowBankShots;
    public static boolean allowTwoLegShots;
    public static Actor currentActor;
    public static int bestScore;
    public static int bestCandidate;
    public static Object[][] nodeTable = new Object[60][5];
    public static int nodeCount;
    public static boolean hintModeActive;
    public static boolean dirty;
    public static boolean cueRaised;
    public static int[] spinOffset = vec(0, 0);
    public static int savedPower;
    public static int[] aimBuffer = vec(0, 0);
    public static int branchCount;
    public static Random rng;

    /**
     * Fills 9 levels of 14 columns, 50 bytes per level. Columns 0-6 and 11 are 4-byte percentages
     * turned into fixed point, so a stored 50 becomes 8192 (0.5). Columns 7-10 are whole 4-byte
     * numbers, and columns 12-13 are single unsigned bytes.
     */
    public static void loadAiSkills() {
        int offset = 0;
        byte[] bs = getBytes(18);
        aiSkills = new int[126];
        for (int level = 0; level < 9; level++) {
            for (int col = 0; col < 14; col++) {
                if (col <= 6) {
                    aiSkills[level * 14 + col] = (readInt(bs, offset) << 14) / 100;
                    offset += 4;
                } else if (col == 11) {
                    aiSkills[level * 14 + col] = (readInt(bs, offset) << 14) / 100;
                    offset += 4;
                } else if (col <= 10) {
                    aiSkills[level * 14 + col] = readInt(bs, offset) << 14;
                    offset += 4;
                } else {
                    aiSkills[level * 14 + col] = bs[offset++] & 0xFF;
                }
            }
        }
        Object o = null;
        buildGraph();
    }

    static {
        // Five layers stored as {first, last} node index. first == 0 marks an empty layer, since
        // slot 0 always belongs to layer 0.
        layerRanges = new int[5][2];
        nodeTable = new Object[60][5];
        candidates = new int[24];
        skipMask = 0;
        flagged = null;
        spinOffset = vec(0, 0);
        aimBuffer = vec(0, 0);
        playerCharacters = new int[2];
    }

    /**
     * Writes node slot nodeCount and returns its index. The slots are [0] actor, [1] position,
     * [2] vector, [3] parent node and [4] evaluation cache. There is no bounds check: callers keep
     * nodeCount below 60, and expandBanked needs two free slots.
     */
    public static int enqueueNode(Actor actor, int[] pos, int[] vel, int[] extra, Object[] parent) {
        Object[] node = nodeTable[nodeCount];
        node[0] = actor;
        if (node[1] == null) {
            node[1] = new int[2];
        }
        // The int[2] arrays in [1] and [2] are kept and refilled, never replaced by the caller's
        // array, so callers may reuse pos and vel.
        if (pos != null) {
            assignVec((int[]) node[1], pos);
        } else {
            setVec((int[]) node[1], 0, 0);
        }
        if (node[2] == null) {
            node[2] = new int[2];
        }
        if (vel != null) {
            assignVec((int[]) node[2], vel);
        } else {
            setVec((int[]) node[2], 0, 0);
        }
        // Always overwritten, so a reused slot never keeps a stale evaluation from an earlier
        // path.
        node[4] = extra;
        node[3] = parent;
        return nodeCount++;
    }

    /**
     * The candidate list holds 8 slots of 3 ints; callers keep candidateCount below 8.
     */
    public static int addCandidate(int task) {
        candidates[candidateCount * 3 + 0] = task;
        return candidateCount++;
    }

    // Values are fixed point with 14 fractional bits (16384 == 1.0).
    public static int evaluateNode(Object[] node) {
        // Memoized. The cache is {value, path length, factor, unused}. Root nodes arrive with the
        // cache preset, which ends the recursion.
        if (node[4] != null) {
            return ((int[]) node[4])[0];
        }
        int[] result = new int[4];
        node[4] = result;
        Object[] parent = (Object[]) node[3];
        result[0] = evaluateNode(parent);
        // A dead parent makes every descendant dead, and the zero stays cached.
        if (result[0] == 0) {
            result[0] = 0;
            return 0;
        }
        int[] parentData = (int[]) parent[4];
        Object o = null;
        Object o1 = null;
        Object o2 = null;
        Object o3 = null;
        Actor actor = (Actor) node[0];
        // These are copies, so normalizing them leaves the stored vectors untouched.
        int[] posA = copyVec((int[]) node[2]);
        Actor parentActor = (Actor) parent[0];
        int[] posB = copyVec((int[]) parent[2]);
        result[1] = vecLength(posA);
        result[2] = parentData[2];
        normalizeVec(posB);
        normalizeVec(posA);
        int scale = 16384;
        if (parentActor.category == 8) {
            // Kind 8 doubles the inherited factor by dividing by 8192 (0.5); for example 1638
            // becomes 3276.
            result[2] = (int) (((long) parentData[2] << 28) / 8192L >> 14);
        } else if (parentActor.category == 1) {
            if (posB[0] != 0 || posB[1] != 0) {
                // This is the cosine of the angle between this leg and the parent's leg. A zero
                // parent vector keeps 1.0.
                scale = dotVec(posA, posB);
            }
            // At 90 degrees or more the motion cannot be passed on, so the branch dies.
            if (scale <= 0) {
                result[0] = 0;
                return 0;
            }
            result[2] = (int) (((long) result[2] << 28) / scale >> 14);
            // For example, parent value 16384 with scale 8192 (60 degrees) gives 8192, and the
            // factor 1638 grows to 3276.
            result[0] = (int) ((long) parentData[0] * (long) scale >> 14);
        }
        result[2] = Actor.scaleBy(result[2], result[1]);
        result[1] += parentData[1];
        // A factor above 2.0 kills the value, but the length and factor stay cached.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        node[4] = result;
        return result[0];
    }

    /**
     * Scores candidate slot: candidates[slot*3] is the node index, +1 receives the path value and
     * +2 the flag multiplier. Returns their product, or 0 when rejected. The node must have a
     * parent, because os[3] is dereferenced.
     */
    public int scoreCandidate(int slot) {
        int base = slot * 3;
        Object[] os = nodeTable[candidates[base + 0]];
        Actor lc = (Actor) ((Object[]) os[3])[0];
        Actor lc1 = (Actor) os[0];
        candidates[base + 1] = evaluateNode(os);
        if (candidates[base + 1] == 0) {
            candidates[base + 2] = 0;
            return 0;
        }
        // Values below the level's column 6 threshold are dropped.
        if (candidates[base + 1] < aiSkills[playerCharacters[activePlayer] * 14 + 6]) {
            candidates[base + 2] = 0;
            return 0;
        }
        int passesKind8 = 0;
        int depth = -1;
        int sumLen = 0;
        Object[] cursor = nodeTable[candidates[base + 0]];
        branchCount = 0;
        // Each candidate is judged on its own pairs only.
        collisionCount = 0;
        // Walks from the candidate to its root. sumLen adds each leg's length, and depth ends as
        // the number of links. lc only moves onto kind-1 actors, so every other actor is paired
        // with the last kind-1 actor seen.
        while (cursor != null) {
            Actor cur = (Actor) cursor[0];
            sumLen += vecLength((int[]) cursor[2]);
            depth++;
            if (cur.category == 8) {
                passesKind8 = 1;
            }
            if (lc != null) {
                if (cur != null) {
                    if (cur.category != 1) {
                        addCollision(lc, cur);
                        cur = lc;
                    } else {
                        addCollision(cur, lc);
                    }
                }
            }
            lc = cur;
            cursor = (Object[]) cursor[3];
        }
        runRules();
        candidates[base + 2] = 16384;
        int k;
        // Bit 8 quadruples the multiplier and skips every other rule, including the bit 16
        // rejection.
        if ((flags & 8) != 0) {
            candidates[base + 2] <<= 2;
        } else {
            if ((flags & 64) != 0) {
                candidates[base + 2] >>= 1;
            }
            if ((flags & 8192) == 0 && variantType != 2) {
                candidates[base + 2] >>= 1;
            } else if ((flags & 8192) == 0 && (flags & 131072) == 0 && variantType == 2) {
                candidates[base + 2] >>= 1;
            }
            if ((flags & 262144) != 0 || (flags & 16384) != 0) {
                candidates[base + 2] >>= 1;
            }
            if ((flags & 2) != 0) {
                candidates[base + 2] >>= 1;
            }
            // Bit 16 rejects only when bit 32 is clear.
            if ((flags & 32) != 0) {
                candidates[base + 2] >>= 2;
            } else if ((flags & 16) != 0) {
                candidates[base + 2] = 0;
                return 0;
            }
        }
        if (passesKind8 != 0) {
            candidates[base + 1] = (int)((long) candidates[base + 1] * 8192L >> 14);
        }
        // Scales the value down linearly with total path length, reaching zero at 1664.0. For
        // example, sumLen 13631488 (832.0) gives a factor of 8192.
        if (sumLen > 0) {
            candidates[base + 1] = (int)((long) candidates[base + 1] * (long)(16384 - (int)(((long) sumLen << 28) / 27262976L >> 14)) >> 14);
        }
        // 2^42 / ((depth-1) << 14) >> 14 equals 16384/(depth-1), so depth 2 leaves the value
        // unchanged and depth 3 halves it.
        if (depth > 1) {
            candidates[base + 1] = (int)((long) candidates[base + 1] * (long)(int)(4398046511104L / (depth - 1 << 14) >> 14) >> 14);
        }
        int volume = candidates[base + 1];
        for (k = 2; k < 3; ++k) {
            volume = (int)((long) volume * (long) candidates[base + k] >> 14);
        }
        return volume;
    }

    /**
     * Sets the shot for candidate idx. The node must already be evaluated (os[4] set), as
     * scoreCandidate leaves it.
     */
    public static void aimAtCandidate(int idx) {
        Object[] os = nodeTable[candidates[idx * 3 + 0]];
        int[] is = (int[]) os[4];
        // With ballInHand, the aim runs from the player's current position to the parent node's
        // actor instead of along the stored leg.
        if (ballInHand) {
            Object[] os1 = (Object[]) os[3];
            if (os1 != null) {
                Actor lc = (Actor) os1[0];
                setVec(aimBuffer, lc.posX - cueBall.posX, lc.posY - cueBall.posY);
            } else {
                assignVec(aimBuffer, (int[]) os[2]);
            }
        } else {
            assignVec(aimBuffer, (int[]) os[2]);
        }
        int level = playerCharacters[activePlayer];
        int spread = aiSkills[level * 14 + 11];
        if (spread != 0) {
            // Masking keeps the random value non-negative, so the offset runs from 2 - spread up
            // to spread. For example, spread 4 gives 4 down to -2.
            int offset = spread - (rng.nextInt() & 0xFFFFFF) % ((spread << 1) - 1);
            rotateVec(aimBuffer, offset);
        }
        savedPower = jitter(is[2]);
        setVec(spinOffset, 0, 0);
        cueRaised = false;
    }

    /**
     * Returns true when the final roll is at least 1016. steps is 1 only during the probe. A
     * vertical delta over 108.0 is tried as two halves, the second only after the first passes; it
     * is then doubled back, and the probe may be left at the actor's own position.
     */
    public static boolean isPathClear(Actor lc) {
        lc.probe.stepCount = 1;
        int roll;
        if (Math.abs(lc.probe.velocity[1]) > 1769472) {
            setVec(lc.probe.velocity, lc.probe.velocity[0] >> 1, lc.probe.velocity[1] >> 1);
            roll = Actor.rollChance(Actor.rollSeed, 1024, false, true, false);
            if (roll >= 1016) {
                lc.probe.setPosition(lc.probe.posX + lc.probe.velocity[0], lc.probe.posY + lc.probe.velocity[1]);
                roll = Actor.rollChance(Actor.rollSeed, 1024, false, true, false);
                lc.probe.setPosition(lc.posX, lc.posY);
            }
            setVec(lc.probe.velocity, lc.probe.velocity[0] << 1, lc.probe.velocity[1] << 1);
        } else {
            roll = Actor.rollChance(Actor.rollSeed, 1024, false, true, false);
        }
        lc.probe.stepCount = 0;
        if (roll >= 1016) {
            return true;
        }
        return false;
    }

    /**
     * Adds bank shots: lc reaches parent's position by way of one edge point. Each success adds a
     * bank node (fixedActor) and then an lc node.
     */
    public void expandBanked(Actor lc, Object[] parent) {
        lc.probe.posX = lc.posX;
        lc.probe.posY = lc.posY;
        lc.probe.velocity[0] = 0;
        lc.probe.velocity[1] = 0;
        int[] pos = (int[]) parent[1];
        // Only targets inside the box x 18.25..99.75, y -188.75..-16.25 are tried.
        if (pos[0] >= 299008 && pos[0] <= 1634304 && pos[1] >= -3092480 && pos[1] <= -266240) {
            int[] trial = new int[2];
            // Mirror the target across each of the four table edges in turn.
            for (int i = 0; i < 4; ++i) {
                // Each mirror may add two nodes to the 60-slot table.
                if (nodeCount >= 58) {
                    lc.probe.velocity[0] = 0;
                    lc.probe.velocity[1] = 0;
                    return;
                }
                lc.probe.setPosition(lc.posX, lc.posY);
                switch (i) {
                    case 0: {
                        int dy = pos[1] - lc.probe.posY;
                        // The ratio edgeDist/span along the mirrored straight line places trial
                        // where that line meets the edge.
                        int edgeDist = 299008 - lc.probe.posX;
                        int span = edgeDist + 299008 - pos[0];
                        trial[0] = 299008;
                        trial[1] = lc.probe.posY + (int) ((long) dy * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        break;
                    }
                    case 1: {
                        int dx = pos[0] - lc.probe.posX;
                        int edgeDist = -266240 - lc.probe.posY;
                        int span = edgeDist - 266240 - pos[1];
                        trial[0] = lc.probe.posX + (int) ((long) dx * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        trial[1] = -266240;
                        break;
                    }
                    case 2: {
                        int dy = pos[1] - lc.probe.posY;
                        int edgeDist = 1634304 - lc.probe.posX;
                        int span = edgeDist + 1634304 - pos[0];
                        trial[0] = 1634304;
                        trial[1] = lc.probe.posY + (int) ((long) dy * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        break;
                    }
                    case 3: {
                        int dx = pos[0] - lc.probe.posX;
                        int edgeDist = -3092480 - lc.probe.posY;
                        int span = edgeDist + (-3092480 - pos[1]);
                        trial[0] = lc.probe.posX + (int) ((long) dx * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        trial[1] = -3092480;
                        break;
                    }
                    default:
                        break;
                }
                // For the side edges, the bank point must lie in y -96..-23 or -184..-112.
                if ((i == 0 || i == 2) && (trial[1] > -376832 || trial[1] < -1572864 && trial[1] > -1835008 || trial[1] < -3014656)) {
                    setVec(lc.probe.velocity, 0, 0);
                    continue;
                }
                // For the top and bottom edges, x must lie in 22..95.
                if ((i == 1 || i == 3) && (trial[0] < 360448 || trial[0] > 1556480)) {
                    setVec(lc.probe.velocity, 0, 0);
                    continue;
                }
                if (trial[0] >= 299008 && trial[0] <= 1634304 && trial[1] >= -3092480 && trial[1] <= -266240) {
                    setVec(lc.probe.velocity, trial[0] - lc.probe.posX, trial[1] - lc.probe.posY);
                    // Both legs must pass isPathClear: shooter to edge, then edge to target.
                    if (trial[0] <= 245760 || trial[0] >= 1687552 || trial[1] <= -3145728 || trial[1] >= -212992 || !isPathClear(lc)) continue;
                    lc.probe.setPosition(trial[0], trial[1]);
                    setVec(lc.probe.velocity, pos[0] - trial[0], pos[1] - trial[1]);
                    if (!isPathClear(lc)) continue;
                    // isPathClear may have moved the probe back to the actor, so the bank point and
                    // second leg are set again.
                    lc.probe.setPosition(trial[0], trial[1]);
                    setVec(lc.probe.velocity, pos[0] - trial[0], pos[1] - trial[1]);
                    int hit = enqueueNode(Actor.bankPoint, trial, lc.probe.velocity, null, parent);
                    lc.probe.setPosition(lc.posX, lc.posY);
                    setVec(lc.probe.velocity, trial[0] - lc.probe.posX, trial[1] - lc.probe.posY);
                    int child = enqueueNode(lc, null, lc.probe.velocity, null, nodeTable[hit]);
                    if (lc == cueBall && candidateCount < 8) {
                        int task = addCandidate(child);
                        int volume = scoreCandidate(task);
                        // A zero score removes the task and both nodes just added, which are the
                        // last two slots.
                        if (volume == 0) {
                            --candidateCount;
                            nodeCount -= 2;
                            continue;
                        }
                        if (bestScore >= volume) continue;
                        bestScore = volume;
                        bestCandidate = task;
                        continue;
                    }
                    // For other actors, node[1] becomes the point 6.5 units behind them against
                    // their direction of travel, which is the target for the next layer. If it
                    // falls off the table, both nodes are dropped.
                    int[] childPos = (int[]) nodeTable[child][1];
                    setVec(lc.probe.velocity, trial[0] - lc.probe.posX, trial[1] - lc.probe.posY);
                    lc.probe.posX = lc.posX;
                    lc.probe.posY = lc.posY;
                    assignVec(childPos, lc.probe.velocity);
                    normalizeVec(childPos);
                    scaleVec(childPos, -106496);
                    setVec(childPos, lc.probe.posX + childPos[0], lc.probe.posY + childPos[1]);
                    if (childPos[0] < 299008 || childPos[0] > 1634304 || childPos[1] < -3092480 || childPos[1] > -266240) {
                        nodeCount -= 2;
                        continue;
                    }
                    continue;
                }
                setVec(lc.probe.velocity, 0, 0);
            }
            lc.probe.posX = lc.posX;
            lc.probe.posY = lc.posY;
            setVec(lc.probe.velocity, 0, 0);
        }
    }

    /**
     * Adds a direct leg from lc to parent's position when isPathClear passes. The single new slot is
     * removed again on a zero score or an off-table approach point.
     */
    public void expandDirect(Actor lc, Object[] parent) {
        lc.probe.posX = lc.posX;
        lc.probe.posY = lc.posY;
        lc.probe.velocity[0] = 0;
        lc.probe.velocity[1] = 0;
        int[] pos = (int[]) parent[1];
        setVec(lc.probe.velocity, pos[0] - lc.probe.posX, pos[1] - lc.probe.posY);
        if (isPathClear(lc)) {
            int child = enqueueNode(lc, null, lc.probe.velocity, null, parent);
            if (lc == cueBall) {
                int task = addCandidate(child);
                int volume = scoreCandidate(task);
                if (volume == 0) {
                    --candidateCount;
                    --nodeCount;
                } else if (bestScore < volume) {
                    bestScore = volume;
                    bestCandidate = task;
                }
            } else {
                int[] childPos = (int[]) nodeTable[child][1];
                childPos[0] = lc.probe.velocity[0];
                childPos[1] = lc.probe.velocity[1];
                normalizeVec(childPos);
                scaleVec(childPos, -106496);
                childPos[0] = lc.probe.posX + childPos[0];
                childPos[1] = lc.probe.posY + childPos[1];
                if (childPos[0] < 299008 || childPos[0] > 1634304 || childPos[1] < -3092480 || childPos[1] > -266240) {
                    --nodeCount;
                }
            }
        }
        lc.probe.velocity[0] = 0;
        lc.probe.velocity[1] = 0;
    }

    /**
     * Computes value times level column 2, plus column 5 times a random fraction in [0, 1) in
     * steps of 1/1024. The result is clamped: below zero becomes 819 (about 0.05) and above 1.0
     * becomes 1.0. For example, value 16384, column 2 8192, column 5 1638 and roll 512 give 8192 +
     * 819 = 9011.
     */
    public static int jitter(int value) {
        int v = (int)((long) value * (long) aiSkills[playerCharacters[activePlayer] * 14 + 2] >> 14) + (int)((long) aiSkills[playerCharacters[activePlayer] * 14 + 5] * (long)(((rng.nextInt() & 1023) << 14) >> 10) >> 14);
        if (v < 0) {
            v = 819;
        } else if (v > 16384) {
            v = 16384;
        }
        return v;
    }

    /**
     * Builds one root per actor, with the cache preset to value 1.0, length 0 and factor 1638
     * (0.1). The shared initData is only ever read. Layer 0 spans 0..last.
     */
    public static void buildGraph() {
        int last = 0;
        int[] initData = new int[]{16384, 0, 1638, 16384};
        nodeCount = 0;
        for (Actor actor = Actor.firstPocket; actor != null; actor = actor.next) {
            last = enqueueNode(actor, actor.pos, null, initData, null);
        }
        layerRanges[0][0] = 0;
        layerRanges[0][1] = last;
    }

    /**
     * Creates roots for the first actor of groupId: its position plus four points 3.25 units
     * right, left, down and up.
     */
    public static void seedFromGroup(int groupId) {
        int found = 0;
        int[] initData = new int[]{16384, 0, 1638, 16384};
        nodeCount = 0;
        currentActor = Actor.activeBall;
        while (currentActor != null) {
            if (currentActor.number == groupId) {
                int[] probe = vec(currentActor.posX, currentActor.posY);
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0] = currentActor.posX + 53248;
                probe[1] = currentActor.posY;
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0] = currentActor.posX - 53248;
                probe[1] = currentActor.posY;
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0] = currentActor.posX;
                probe[1] = currentActor.posY + 53248;
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0] = currentActor.posX;
                probe[1] = currentActor.posY - 53248;
                found = enqueueNode(currentActor, probe, null, initData, null);
                break;
            }
            currentActor = currentActor.next;
        }
        layerRanges[0][0] = 0;
        layerRanges[0][1] = found;
    }

    /**
     * Tries the player against each node of the layer while the table and candidate list have
     * room. Bank nodes are never aimed at directly. Afterwards the phase advances.
     */
    public void expandLayer(int layer, boolean useNode) {
        if (layerRanges[layer][0] != 0) {
            for (int index = layerRanges[layer][0]; index <= layerRanges[layer][1] && nodeCount < 60 && candidateCount < 8; ++index) {
                Object[] os = nodeTable[index];
                Actor lc = (Actor) os[0];
                if (lc.category == 1) {
                    int groupId = lc.number;
                    // Kind-1 nodes whose group bit is clear in the player's playerBallMasks entry 1 are
                    // skipped.
                    if ((playerBallMasks[(activePlayer << 2) + 1] & 1 << groupId) == 0) continue;
                }
                if ((Actor) os[0] == Actor.bankPoint) continue;
                if (useNode) {
                    expandBanked(cueBall, os);
                } else {
                    expandDirect(cueBall, os);
                }
            }
        }
        ++searchPhase;
        parentStep = 0;
    }

    /**
     * Handles one parent node of layer sourceLayer per call, collecting new nodes into layer
     * newLayer. Each actor gets a skipMask bit from bit 1 up; a set bit rules the actor out until
     * the layer is finished.
     */
    public void expandRange(int newLayer, int sourceLayer, boolean useNode) {
        if (parentStep == 0) {
            layerRanges[newLayer][0] = nodeCount;
        }
        int index = parentStep + layerRanges[sourceLayer][0];
        if (layerRanges[sourceLayer][0] != 0 || sourceLayer == 0) {
            Object[] parent = nodeTable[index];
            int mask = 1;
            currentActor = Actor.activeBall;
            while (currentActor != null) {
                mask <<= 1;
                int groupId = currentActor.number;
                consider: {
                    // hintModeActive alone is enough, since && binds tighter than ||. Without it,
                    // layer 0 parents skip group-0 actors.
                    if (!currentActor.pocketed && (mask & skipMask) == 0 && currentActor != parent[0] && (sourceLayer != 0 || groupId != 0) || hintModeActive) {
                        switch (variantType) {
                            case 0:
                            case 1: {
                                Actor lc = (Actor) parent[0];
                                if (lc.category == 1) {
                                    int parentGroup = lc.number;
                                    // Modes 0 and 1 rule the actor out for the whole layer. Mode 2
                                    // below only skips it for this parent.
                                    if (groupId == 0 && (playerBallMasks[(activePlayer << 2) + 1] & 1 << parentGroup) != 0) {
                                        skipMask |= mask;
                                        break consider;
                                    }
                                }
                                if (sourceLayer == 0 && (playerBallMasks[(activePlayer << 2) + 0] & 1 << groupId) == 0) {
                                    skipMask |= mask;
                                    break consider;
                                }
                                break;
                            }
                            case 2: {
                                Actor lc = (Actor) parent[0];
                                if (lc.category == 1) {
                                    int parentGroup = lc.number;
                                    if (groupId == 0 && parentGroup != objectBall) {
                                        break consider;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Node table or candidate list is full: stop scanning.
                        if (nodeCount >= 60 || candidateCount >= 8) {
                            break;
                        }
                        if (useNode) {
                            expandBanked(currentActor, parent);
                        } else {
                            expandDirect(currentActor, parent);
                        }
                    }
                }
                currentActor = currentActor.next;
            }
        }
        // An empty new layer is stored as {0, 0}. An empty source layer finishes at once.
        if (index >= layerRanges[sourceLayer][1]) {
            if (layerRanges[newLayer][0] == nodeCount) {
                layerRanges[newLayer][0] = 0;
                layerRanges[newLayer][1] = 0;
            } else {
                layerRanges[newLayer][1] = nodeCount - 1;
            }
            ++searchPhase;
            parentStep = 0;
            skipMask = 0;
        } else {
            ++parentStep;
        }
    }

    /**
     * Phase machine on searchPhase, where steps counts units of work. expandRange phases take one
     * call per parent node. A phase whose flag is off costs no step, and searchPhase just moves on.
     * Once searchPhase passes 9 the call ends and searchPhase moves one further.
     */
    public void runSteps(int steps) {
        int pending = 0;
        int done = 0;
        while (done < steps) {
            int stepped = 0;
            // Layer 1 holds direct legs from the roots, layer 2 banked legs from the roots, layer
            // 3 direct legs from layer 1, and layer 4 banked legs from layer 1. The phases in
            // between try the player against them.
            switch (searchPhase) {
                case 0: {
                    expandRange(1, 0, false);
                    ++stepped;
                    break;
                }
                case 1: {
                    expandLayer(1, false);
                    ++stepped;
                    break;
                }
                case 2: {
                    if (!allowBankShots) break;
                    expandLayer(1, true);
                    ++stepped;
                    break;
                }
                case 3: {
                    if (!allowBankShots) break;
                    expandRange(2, 0, true);
                    ++stepped;
                    break;
                }
                case 4: {
                    if (!allowBankShots) break;
                    expandLayer(2, false);
                    ++stepped;
                    break;
                }
                case 5: {
                    if (!allowTwoLegShots) break;
                    expandRange(3, 1, false);
                    ++stepped;
                    break;
                }
                case 6: {
                    if (!allowTwoLegShots) break;
                    expandLayer(3, false);
                    ++stepped;
                    break;
                }
                case 7: {
                    if (!allowTwoLegShots || !allowBankShots) break;
                    expandLayer(3, true);
                    ++stepped;
                    break;
                }
                case 8: {
                    if (!allowTwoLegShots || !allowBankShots) break;
                    expandRange(4, 1, true);
                    ++stepped;
                    break;
                }
                case 9: {
                    if (!allowTwoLegShots || !allowBankShots) break;
                    expandLayer(4, false);
                    ++stepped;
                    break;
                }
                default:
                    break;
            }
            done += stepped;
            if (searchPhase > 9) {
                done = steps;
                ++searchPhase;
            }
            if (stepped != 0) continue;
            ++searchPhase;
        }
    }
    public static byte[] colorData;
    public static int passIndex;
    public static int pointCount;
    public static int queueMark;
    public static int lastQueued;
    public static byte attemptCount;
    public static int traceIndex;
    public int[] aiSteps = new int[8];
    public int aiStepIndex;
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static byte[] snowSize;
    private static boolean snowing = false;
    public static int variant;
    public static boolean enabled = true;
    public static boolean cueBallRescattered;
    public static int introLeftX = 40;
    public static int introRightX = -68;
    public static boolean isBreakShot;
    public static Actor cueStick;
    public static Sprite panelSprite;
    public static Sprite aimSprite;
    public static Sprite resultLabel;
    public static Sprite spinMarker;
    public static Sprite cue;
    public static Sprite pauseOverlay;
    public static Actor placementMarker;
    public static Sprite englishPanel;
    public static Sprite menuPanel;
    public static Sprite helpButton;
    public static String[] buttonLabels;
	/**
	 * Reading a static field through a null-typed expression never dereferences the reference, so
	 * this cannot throw. activePlayer still holds its default 0 here, so tableX starts at 58.
	 */
    /**
     * Static fields initialise in textual order and activePlayer is still 0 here, so this is 58.
     */
 
    /**
     * activePlayer is still 0 during static initialization, so tableX starts at 58.
     */
    public static int tableX = 58 - activePlayer * 58;
    public static int tableY;
    public static Sprite[] overlaySprites = new Sprite[6];
    public boolean repaintNeeded = false;
    public static boolean shotActive;

    /**
     * Traces the next queued entry from its actor along the stored direction.
     */
    public static void stepQueue() {
        // A start of 0 means case 3 queued nothing (it clears the range to 0,0), so there is
        // nothing to trace.
        if (layerRanges[1][0] == 0) {
            traceIndex = -1;
            return;
        }

        Object[] entry;
        if (variantType == 2) {
            // Once the index passes layerRanges[1][1], the trace is marked finished with -1.
            if (layerRanges[1][0] + traceIndex > layerRanges[1][1]) {
                traceIndex = -1;
                return;
            }
            entry = nodeTable[layerRanges[1][0] + traceIndex];

            // Not a valid target: skip
            if ((Actor) entry[0] == null || ((Actor) entry[0]).number != objectBall || traceIndex == -1) {
                // This returns without advancing traceIndex. Case 1 of dispatchAction does the
                // increment after the call.
                return;
            }
        } else {
            int index = layerRanges[1][0] + traceIndex;
            if (index > layerRanges[1][1]) {
                traceIndex = -1;
                return;
            }
            entry = nodeTable[index];
        }

        Actor actor = (Actor) entry[0];
        int[] currentDir = copyVec((int[]) entry[2]);
        normalizeVec(currentDir);
        // The negative factor reverses the stored direction. 212992 is 13 × 16384, so each trace
        // step is 13 table units long.
        scaleVec(currentDir, -212992);

        cueBall.setPosition(actor.posX, actor.posY);

        while (currentDir != null && traceIndex != -1) {
            cueBall.posX += currentDir[0];
            cueBall.posY += currentDir[1];

            // Left the table area: move on to the next entry
            if ((-cueBall.posY <= 266240) || (-cueBall.posY >= 3092480)
                    || (cueBall.posX <= 299008) || (cueBall.posX >= 1634304)) {

                traceIndex++;
                currentDir = null;
                // Recursing traces the next entry. After it returns, this loop still makes one
                // stepActor call before the null direction ends it. A run of entries that each
                // leave the area nests one call per entry.
                stepQueue();
            }

            if (!Actor.stepActor(cueBall)) {
                break;
            }
        }
    }

    /**
     * Runs one step of the state machine: phase 0 enters a state, 1 updates it, 2 leaves it.
     */
    public void dispatchAction(int action, int phase, boolean keyDown) {
        switch (action) {
            case 0:
                if (phase == 1) {
                    if (keyDown) {
                        if (canMove && breakDone) {
                            // A transition runs three steps: phase 2 on the old state, replace the
                            // top of aiSteps, then phase 0 on the new state. No case acts on
                            // phase 2, so the transitions here that skip the exit call behave the
                            // same.
                            dispatchAction(aiSteps[aiStepIndex], 2, false);
                            aiSteps[aiStepIndex] = 1;
                            dispatchAction(1, 0, false);
                            return;
                        }
                        dispatchAction(aiSteps[aiStepIndex], 2, false);
                        aiSteps[aiStepIndex] = -1;
                        dispatchAction(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    if (!canMove) {
                        setVec(aimBuffer, 0, 16384);
                        // Fields 3 and 4 of the level row are converted to hundredths by × 100 >>
                        // 14 (8192 becomes 50). The random value is taken within that span and
                        // turned back with × 16384 / 100.
                        savedPower = 16384 * (randomInt((aiSkills[playerCharacters[activePlayer] * 14 + 4] * 100 >> 14)
                                - (aiSkills[playerCharacters[activePlayer] * 14 + 3] * 100 >> 14))
                                + (aiSkills[playerCharacters[activePlayer] * 14 + 3] * 100 >> 14)) / 100;
                    } else if (!breakDone) {
                        if (variantType == 1) {
                            int[] freePos = vec(0, 0);
                            scatterBall(freePos);
                            cueBall.setPosition(freePos[0], freePos[1]);
                        } else {
                            // Each character uses a 14-int row of aiSkills, chosen by
                            // playerCharacters[activePlayer]. Fields 9 and 10 hold a fixed start
                            // position.
                            cueBall.posX = aiSkills[playerCharacters[activePlayer] * 14 + 9];
                            cueBall.posY = aiSkills[playerCharacters[activePlayer] * 14 + 10];
                        }
                        // The aim runs toward (59, -55) × 16384, that is 966656 and -901120.
                        int[] aimVec = vec(966656 - cueBall.posX, -901120 - cueBall.posY);
                        setVec(aimBuffer, aimVec[0], aimVec[1]);
                        savedPower = jitter(aiSkills[playerCharacters[activePlayer] * 14 + 1]);
                    } else if (breakDone && isBreakShot && variantType == 1 && cueBallRescattered) {
                        int[] freePos = vec(0, 0);
                        scatterBall(freePos);
                        cueBall.setPosition(freePos[0], freePos[1]);
                    }
                    buildGraph();
                    attemptCount = 0;
                    hintModeActive = false;
                    traceIndex = 0;
                    canExit = false;
                    return;
                }
                return;

            case 1:
                if (phase == 1) {
                    runSteps(2);
                    if (keyDown) {
                        if (variantType != 1 && isBreakShot) {
                            // nodeCount reaching 60 means every row of nodeTable is used. A hit
                            // limit of 2 applies when variantType is not 1 and isBreakShot is set;
                            // otherwise the limit is 10 (see the else branch). 8192 is half of
                            // 16384.
                            if (searchPhase >= 2 || bestScore >= 8192 || nodeCount >= 60 || candidateCount >= 8) {
                                // traceIndex is 0 only before the first trace, so the first
                                // trace always runs even when bestScore is already past the
                                // limit.
                                if ((traceIndex == -1 || bestScore >= 8192) && traceIndex != 0) {
                                    shotActive = false;
                                    aiSteps[aiStepIndex] = 5;
                                    dispatchAction(5, 0, false);
                                    return;
                                }
                                stepQueue();
                                if (traceIndex != -1) {
                                    traceIndex++;
                                    expandLayer(1, false);
                                }
                            }
                        } else if (searchPhase > 9 || bestScore >= 8192 || nodeCount >= 60 || candidateCount >= 8) {
                            shotActive = false;
                            aiSteps[aiStepIndex] = 5;
                            dispatchAction(5, 0, false);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shotActive = true;
                    passIndex = 0;
                    // Retry 1 forces allowTwoLegShots on and retry 2 forces allowBankShots on. Any other
                    // count takes both from fields 12 and 13 of the level row.
                    if (attemptCount == 1) {
                        allowBankShots = aiSkills[playerCharacters[activePlayer] * 14 + 12] != 0;
                        allowTwoLegShots = true;
                    } else if (attemptCount == 2) {
                        allowBankShots = true;
                        allowTwoLegShots = aiSkills[playerCharacters[activePlayer] * 14 + 13] != 0;
                    } else {
                        allowBankShots = aiSkills[playerCharacters[activePlayer] * 14 + 12] != 0;
                        allowTwoLegShots = aiSkills[playerCharacters[activePlayer] * 14 + 13] != 0;
                    }
                    candidateCount = 0;
                    // Queue indices up to layerRanges[0][1] are kept, and this pass appends
                    // after them.
                    nodeCount = layerRanges[0][1] + 1;
                    lastQueued = nodeCount;
                    searchPhase = 0;
                    pointCount = 0;
                    bestCandidate = -1;
                    bestScore = 0;
                    // Row 0 of layerRanges survives. Rows 1 to 4 are cleared for the new shot.
                    for (int i = 1; i < 5; i++) {
                        layerRanges[i][0] = 0;
                        layerRanges[i][1] = 0;
                    }
                    // The actor list must be rebuilt before Actor.head is read.
                    Actor.buildActorList();
                    currentActor = Actor.head;
                    queueMark = nodeCount;
                    return;
                }
                return;

            case 3:
                if (phase == 1) {
                    expandLayer(1, false);
                    if (keyDown) {
                        aiSteps[aiStepIndex] = 5;
                        dispatchAction(5, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    passIndex = 1;
                    candidateCount = 0;
                    nodeCount = layerRanges[0][1] + 1;
                    // This records where this pass's entries begin, before any are queued.
                    layerRanges[1][0] = nodeCount;
                    Actor.buildActorList();
                    currentActor = Actor.head;
                    if (isBreakShot) {
                        // 950272 and -2441216 are 58 and -149 times 16384. These match the (58,
                        // 149) position given to placementMarker in createSprites.
                        cueBall.posX = 950272;
                        cueBall.posY = -2441216;
                    }
                    while (currentActor != null) {
                        if (!currentActor.pocketed) {
                            int slot = currentActor.number;
                            // playerBallMasks holds four words per side: activePlayer 0 uses words
                            // 0 to 3 and activePlayer 1 uses words 4 to 7. Each bit marks one actor
                            // slot. Word 0 selects here.
                            if ((playerBallMasks[(activePlayer << 2) + 0] & 1 << slot) != 0) {
                                int[] dirVec = vec(currentActor.posX - cueBall.posX, currentActor.posY - cueBall.posY);
                                normalizeVec(dirVec);
                                // This gives a point 6.5 units (106496 = 6.5 × 16384) beyond the
                                // actor on the side facing away from the player.
                                scaleVec(dirVec, -106496);
                                dirVec[0] = currentActor.posX + dirVec[0];
                                dirVec[1] = currentActor.posY + dirVec[1];
                                int[] arrowVel = {16384, 0, 3276, 16384};
                                lastQueued = enqueueNode(currentActor, dirVec, null, arrowVel, null);
                            }
                        }
                        currentActor = currentActor.next;
                    }
                    // If nodeCount is unchanged, no entry was queued. The range is then cleared
                    // to 0,0, which stepQueue reads as empty. Otherwise [1][1] becomes the index
                    // of the last entry queued.
                    if (layerRanges[1][0] == nodeCount) {
                        layerRanges[1][0] = 0;
                        layerRanges[1][1] = 0;
                    } else {
                        layerRanges[1][1] = nodeCount - 1;
                    }
                    bestScore = 0;
                    return;
                }
                return;

            case 5:
                if (phase == 1) {
                    // case 1 phase 0 resets bestCandidate to -1, so a negative value means no actor was
                    // recorded during the shot.
                    chosenCandidate = bestCandidate;
                    if (keyDown) {
                        // Up to three retries are allowed, and only after the case 3 pass.
                        if (chosenCandidate < 0 && attemptCount < 3 && passIndex == 1) {
                            if (variantType == 2) {
                                seedFromGroup(objectBall);
                                hintModeActive = objectBall != 9;
                            }
                            attemptCount++;
                            dispatchAction(aiSteps[aiStepIndex], 2, false);
                            aiSteps[aiStepIndex] = 1;
                            dispatchAction(1, 0, false);
                            return;
                        }
                        if (chosenCandidate < 0 && passIndex != 1) {
                            if (variantType == 1 && !cueBallRescattered && breakDone && isBreakShot && variantType == 1) {
                                // Setting cueBallRescattered first makes this relocation happen at most
                                // once.
                                cueBallRescattered = true;
                                int[] randomPos = vec(0, 0);
                                scatterBall(randomPos);
                                cueBall.setPosition(randomPos[0], randomPos[1]);
                                buildGraph();
                                dispatchAction(aiSteps[aiStepIndex], 2, false);
                                aiSteps[aiStepIndex] = 1;
                                dispatchAction(1, 0, false);
                                return;
                            }
                            hintModeActive = false;
                            aiSteps[aiStepIndex] = 3;
                            dispatchAction(3, 0, false);
                            return;
                        }
                        if (hovering && chosenCandidate < 0) {
                            canExit = true;
                            dispatchAction(aiSteps[aiStepIndex], 2, false);
                            aiSteps[aiStepIndex] = -1;
                            dispatchAction(-1, 0, false);
                            return;
                        }
                        aiSteps[aiStepIndex] = 6;
                        dispatchAction(6, 0, false);
                        return;
                    }
                    return;
                }
                return;

            case 6:
                if (phase == 1) {
                    if (keyDown) {
                        dispatchAction(aiSteps[aiStepIndex], 2, false);
                        aiSteps[aiStepIndex] = -1;
                        dispatchAction(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    if (chosenCandidate < 0) {
                        currentActor = Actor.head;
                        while (currentActor != null) {
                            if (!currentActor.pocketed) {
                                int slot = currentActor.number;
                                // When variantType is 2, the second flag word of this side is used;
                                // otherwise the first. The aim goes to the first live actor whose
                                // bit is set.
                                if (variantType == 2 ? (playerBallMasks[(activePlayer << 2) + 1] & 1 << slot) != 0
                                        : (playerBallMasks[(activePlayer << 2) + 0] & 1 << slot) != 0) {
                                    int[] aimDir = vec(currentActor.posX - cueBall.posX, currentActor.posY - cueBall.posY);
                                    setVec(aimBuffer, aimDir[0], aimDir[1]);
                                    break;
                                }
                            }
                            currentActor = currentActor.next;
                        }
                        // 12288 is 0.75 × 16384.
                        savedPower = 12288;
                        return;
                    }
                    aimAtCandidate(chosenCandidate);
                    return;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Initialize the snowflake arrays.
     */
    private static void initSnowflakes() {
        if (snowX == null) {
            snowX = new int[50];
            snowY = new int[50];
            snowSpeed = new int[50];
            snowSize = new byte[50];
            random = new Random();
        }
        for (int i = 0; i < 50; i++) {
            // Java's % keeps the sign, so nextInt() % 100 lies in -99..99. That gives x in
            // -174..174 and y in -205..205, and drawSnowflakes wraps these onto the screen.
            snowX[i] = random.nextInt() % 100 * 176 / 100;
            snowY[i] = random.nextInt() % 100 * 208 / 100;
            // The speed is always 4 to 8 pixels per frame.
            snowSpeed[i] = 8 - Math.abs(random.nextInt() % 5);
            // The size is -1, 0 or 1. Any nonzero value draws a 2×2 flake, so about two thirds are
            // large.
            snowSize[i] = (byte) (random.nextInt() % 2);
        }
    }

    private static void drawSnowflakes(Graphics g) {
        // Snow is drawn only while snowing is set. The arrays are created on first use.
        if (!snowing) return;
        if (snowX == null) initSnowflakes();
        g.setClip(0, 0, 176, 208);
        // The sign flips per flake, so neighbouring flakes drift one pixel in opposite directions
        // each frame.
        int xDir = 1;
        for (int i = 0; i < 50; i++) {
            snowX[i] += xDir;
            xDir = -xDir;
            snowY[i] += snowSpeed[i];
            int x = snowX[i], y = snowY[i];
            while (x < 0) x += 176;
            while (x >= 176) x -= 176;
            while (y < 0) y += 208;
            while (y >= 208) y -= 208;
            snowX[i] = x; snowY[i] = y;
            g.setColor(16777215);
            if (snowSize[i] != 0) g.fillRect(x, y, 2, 2);
            else g.fillRect(x, y, 1, 1);
        }
    }

    public int lerp(int x, int y, int x0, int x1) {
        // Division truncates toward zero. For example, lerp(0, 100, 1, 4) is 25. x1 of 0 throws
        // ArithmeticException, and a large (y - x) * x0 can overflow int.
        return x + ((y - x) * x0 / x1);
    }

    public static void createSprites(int id) {
        int parentIndex = -1;
        int startFrame = 0;
        switch (id) {
            case 16:
                if (promptLabel == null) {
                    // Sprites behind a null check are reused across calls. Cases 17, 27, 61, 83
                    // and 92 create new objects every time.
                    promptLabel = new Sprite();
                    promptLabel.drawType = 16;
                }
                promptLabel.setLayer(-1, 1);
                promptLabel.dynamic = true;
                break;
            case 17:
                cheatIcon = new Sprite(174, 46);
                cheatIcon.setPosition(88, 42);
                break;
            case 24:
                if (cueStick == null)
                    cueStick = new Actor(512, new Sprite());
                cueStick.number = 24;
                cueStick.sprite.setState(24, 0, 0, -99, 0, 0, 3, 1, false);
                break;
            case 27:
                turnMarkers = new Sprite[2];
                for (int i = 0; i < 2; i++) {
                    turnMarkers[i] = new Sprite();
                    turnMarkers[i].setState(27, 0, 0, 0, 0, 0, 1, 1, false);
                }
                break;
            case 35:
                initFont();
                setCharMetrics(-1, 4, 16, 11);
                break;
            case 41:
                if (cue == null)
                    cue = new Sprite();
                cue.setState(41, 0, 0, -99, -99, -99, 5, 2, true);
                break;
            case 43:
                if (englishPanel == null)
                    englishPanel = new Sprite();
                englishPanel.setState(43, 6, 68, 0, -99, -99, -99, 2, true);
                buttonLabels = new String[4];
                // Variant 1 takes its four labels from the next block of string ids. The break
                // skips the default set.
                if (variant == 1) {
                    buttonLabels[0] = wrapText(getString(131117), 53);
                    buttonLabels[1] = wrapText(getString(131118), 54);
                    buttonLabels[2] = wrapText(getString(131119), 54);
                    buttonLabels[3] = getString(131120);
                    break;
                }
                buttonLabels[0] = wrapText(getString(131113), 53);
                buttonLabels[1] = wrapText(getString(131114), 54);
                buttonLabels[2] = wrapText(getString(131115), 54);
                buttonLabels[3] = getString(131116);
                break;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                initCharacterSprite(id - 46);
                break;
            case 55:
                if (menuPanel == null)
                    menuPanel = new Sprite();
                menuPanel.looping = false;
                menuPanel.setState(55, 10, 110, 0, -99, -99, 6, 2, false);
                break;
            case 58:
                {
                    int offset = 522;
                    // Each spriteTable record is 9 bytes: an int id at +0, an int size at +4 and a
                    // flags byte at +8, found at 9 × id. Here 522 = 9 × 58. Cases 59, 63, 64 and
                    // 66 follow the same rule (531, 567, 576, 594).
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (scrollUpArrow == null) {
                        scrollUpArrow = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    scrollUpArrow.setAnimation(0);
                    scrollUpArrow.setLayer(6, 2);
                    if (scrollDownArrow == null) {
                        // Both indicators load the same resource and differ only in the animation
                        // chosen.
                        scrollDownArrow = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    scrollDownArrow.setAnimation(1);
                    scrollDownArrow.setLayer(6, 2);
                    break;
                }
            case 59:
                {
                    int offset = 531;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (panelSprite == null) {
                        panelSprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    panelSprite.setState(59, 81, 51, 0, -99, -99, -99, 2, panelSprite.dynamic);
                    break;
                }
            case 60:
                if (helpButton == null)
                    helpButton = new Sprite();
                helpButton.setState(60, 0, 0, 0, 0, 0, 4, 2, true);
                break;
            case 61:
                buttonSprites = new Sprite[2];
                for (int i = 0; i < 2; i++) {
                    buttonSprites[i] = new Sprite();
                    buttonSprites[i].setState(61, 0, 0, 0, -99, -99, 1, 1, true);
                }
                // tableX is fixed when the class loads, while activePlayer is still 0. It is
                // therefore 58 unless changed elsewhere, which places the buttons at x 4 and 217.
                buttonSprites[0].setPosition(tableX - 58 + 4, tableY + 181);
                buttonSprites[1].setPosition(tableX + 159, tableY + 181);
                break;
            case 63:
                {
                    int offset = 567;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (coinSprite == null) {
                        coinSprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                        // the computer's thinking sprite, which no case makes, shares the record
                        aiThinkingSprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                        aiThinkingSprite.setLayer(-1, 2);
                    }
                    coinSprite.frame = 0;
                    coinSprite.setAnimation(0);
                    coinSprite.setPosition(73, 129);
                    coinSprite.setLayer(-1, 2);
                    coinSprite.looping = false;
                    break;
                }
            case 64:
                {
                    int offset = 576;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (moneySprite == null) {
                        moneySprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    moneySprite.frame = 0;
                    moneySprite.setAnimation(0);
                    moneySprite.setPosition(88, 79);
                    moneySprite.setLayer(-1, 2);
                    moneySprite.looping = false;
                    break;
                }
            case 66:
                {
                    int offset = 594;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (placementMarker == null) {
                        placementMarker = new Actor(512, new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags));
                    }
                    placementMarker.number = 66;
                    placementMarker.sprite.setLayer(-1, 1);
                    placementMarker.sprite.drawType = 66;
                    placementMarker.sprite.setPosition(58, 149);
                    break;
                }
            case 67:
            case 68:
            case 69:
            case 70:
            case 72:
                {
                    int offset = 9 * id;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    // Ids 67 to 72 map to overlaySprites indexes 0 to 5, the bonus levels of
                    // showShotResult. Id 71 is not listed, so index 4 (no bonus level) stays null.
                    int index = id - 67;
                    if (overlaySprites[index] == null) {
                        overlaySprites[index] = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    overlaySprites[index].setState(id, 88, 104, 0, 0, -99, -99, 2, false);
                    break;
                }
            case 73:
                if (resultLabel == null)
                    resultLabel = new Sprite(157, 75);
                resultLabel.setPosition(88, 136);
                resultLabel.setLayer(-1, 1);
                resultLabel.looping = false;
                break;
            case 76:
                if (challengeIntroSprite == null)
                    challengeIntroSprite = new Sprite(171, 68);
                challengeIntroSprite.setPosition(88, 104);
                challengeIntroSprite.setLayer(-1, 1);
                challengeIntroSprite.looping = false;
                break;
            case 77:
                if (spinMarker == null)
                    spinMarker = new Sprite(135, 73);
                spinMarker.setLayer(2, 1);
                spinMarker.dynamic = false;
                break;
            case 83:
                aimSprite = new Sprite();
                aimSprite.setState(83, 0, 0, -99, -99, -99, 0, 0, false);
                aimSprite.setLooping(true);
                break;
            case 85:
                preloadSounds();
                break;
            case 86:
                requestLoad(18);
                loadResources(-1);
                loadAiSkills();
                skipLoad(18);
                loadResources(-1);
                break;
            case 87:
                initTables();
                break;
            case 88:
                loadTables();
                break;
            case 91:
                if (resultBanner == null)
                    resultBanner = new Sprite(159, 52);
                resultBanner.setPosition(88, 104);
                resultBanner.setLayer(-1, 1);
                resultBanner.looping = false;
                break;
            case 92:
                pauseOverlay = new Sprite();
                pauseOverlay.setState(92, 0, 0, -99, -99, -99, 7, 2, false);
                break;
            default:
                break;
        }
    }

    public static void initCharacterSprite(int index) {
        int parentIndex = -1;
        int startFrame = 0;
        // Marker ids 46 to 54 map to indexes 0 to 8, the full size of characterSprites. The record
        // offset follows the 9-byte spriteTable layout. Every marker is set with state id 46,
        // whatever its index.
        int offset = 9 * (46 + index);
        int resourceSize = readInt(spriteTable, offset + 4);
        int resourceId = readInt(spriteTable, offset + 0);
        byte resourceFlags = spriteTable[offset + 8];
        if (characterSprites[index] == null) {
            characterSprites[index] = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
        }
        characterSprites[index].setState(46, 0, 0, -99, -99, -99, 1, 1, true);
        loadCharacterText(index);
    }

    public void drawIntroImages(Graphics g) {
        g.setClip(introLeftX, 92, 24, 24);
        // Centering on y 104 makes the 24-pixel images span 92 to 116, exactly the clip height.
        g.drawImage(getImage(76), introLeftX, 104, Graphics.VCENTER | Graphics.LEFT);
        g.setClip(introRightX - 24, 92, 24, 24);
        g.drawImage(getImage(78), introRightX, 104, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void writeInt(ByteArrayOutputStream baos, int i) {
        // Bytes go out low first (little-endian). 0x12345678 is written as 78 56 34 12.
        baos.write(i & 255);
        baos.write((i >> 8) & 255);
        baos.write((i >> 16) & 255);
        baos.write((i >> 24) & 255);
    }
    public static boolean noSavedProfiles;
    public static int highScoreRank = -1;
    public static String[] texts = null;
    public static int ruleChoice;
    public static String[] highScoreNames;
    public static int[][] highScores;
    public static int shotPower;
    public static boolean powerRising = true;
    /**
     * Cue pull-back start value, restored after each shot and each restart. State 19 strikes once
     * it reaches 53248.
     */
    public static int cueRetract = 131072;
    public static Sprite[] nameLabels;
    public static Sprite[] softKeyLabels = new Sprite[2];
    public static int savedLeftSoftKey = -1;
    public static int savedRightSoftKey = -1;
    public static boolean tutorialActive;
    public static boolean loadDefaultHighScores;
    public static int unlockMask = 1;
    public static int unlockedChallenges = 63;
    public static int retriesLeft;
    public static int currentBet;
    public static int[][] levelRequirements;
    public static int[][] targetsByAngle = new int[15][2];
    public static int targetCount;
    public static int targetIndex;
    public static boolean sfxEnabled = true;
    public static long lastKeyTime;
    public static int[] playerCues = new int[2];
    public static int[] softKeyIds = new int[2];
    public static int frameTicks;

    private void saveProfile(int level) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        // Record layout: the eight profileStats ints, then the text as a length byte and one byte
        // per char. loadProfile reads the ints low byte first, so writeInt must match that
        // order.
        for (i = 0; i < 8; i++) {
            writeInt(baos, profileStats[level][i]);
        }
        int k;
        for (k = 0; k < 1; k++) {
            // The length is stored in one byte and each char as its low 8 bits.
            byte length = (byte) profileNames[level][k].length();
            char[] chars = new char[length];
            profileNames[level][k].getChars(0, length, chars, 0);
            baos.write(length);
            for (int c = 0; c < chars.length; c++) {
                baos.write((byte) chars[c]);
            }
            chars = null;
        }

        // store the slot's record
        byte[] bytes = baos.toByteArray();
        // Slots 0..2 use records 1..3, high scores use record 4 and settings record 6.
        writeSave(1 + level, bytes, bytes.length);
    }

    public static void clearProfileName(int level, int slot) {
        profileNames[level][slot].delete(0, profileNames[level][slot].length());
    }

    public static boolean isProfileEmpty(int level) {
        return profileStats[level][0] == 0;
    }

    public static boolean isDone(int level) {
        return profileStats[level][0] == 3;
    }

    public static boolean isLocked(int level) {
        return profileStats[level][0] == 4;
    }

    public boolean loadProfile(int level) {
        if (!hasSave(1 + level)) {
            return false;
        }
        // read the slot's saved progress
        byte[] data = readSave(1 + level);
        int i = 0;
        for (int k = 0; k < 8; k++) {
            profileStats[level][k] = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8) + ((data[i++] & 0xFF) << 16) + ((data[i++] & 0xFF) << 24);
        }
        for (int l = 0; l < 1; l++) {
            byte length = data[i++];
            // The buffer is reused, so it is emptied before the saved text is appended.
            clearProfileName(level, l);
            for (int j = 0; j < length; j++) {
                profileNames[level][l].append((char) data[i++]);
            }
        }
        data = null;
        return true;
    }

    public static void selectSlot(int slot) {
        selectedProfile = slot;
        selectCharacter(profileStats[selectedProfile][1]);
        variantType = profileStats[selectedProfile][2];
        ruleChoice = profileStats[selectedProfile][2];
        introSeen = profileStats[selectedProfile][7] != 0;
        setSpriteLabel(nameLabels[activePlayer], profileNames[selectedProfile][0].toString());
    }

    public void resetSlotState(int slot) {
        // Field 0 is the slot state (0 idle, 3 done, 4 locked). Field 3 is the score, starting at
        // 150; field 4 is progress, halved to index levelRequirements; field 6 holds bonus bits;
        // field 7 is the intro flag.
        profileStats[slot][0] = 0;
        profileStats[slot][3] = 150;
        profileStats[slot][4] = 0;
        profileStats[slot][5] = 3;
        profileStats[slot][6] = 0;
        profileStats[slot][7] = 0;
        for (int i = 0; i < 1; i++) {
            clearProfileName(slot, i);
        }
    }

    public static void applyEffect(int slot, int mode) {
        int i;
        switch (mode) {
            case 1: {
                // Adds currentBet, column 2 of the current requirement row, and the four
                // bonusStats[1] values to the score.
                i = profileStats[slot][4] >> 1;
                profileStats[slot][3] += currentBet;
                profileStats[slot][3] += levelRequirements[i][2];
                for (int j = 0; j < 4; j++) {
                    profileStats[slot][3] += bonusStats[1][j];
                }
                break;
            }
            case 4: {
                // Applies only at gameMode 1. Bit progress/2 in field 6 marks the bonus, and
                // addHighScore counts these bits.
                if (gameMode == 1) {
                    i = profileStats[slot][4] >> 1;
                    profileStats[slot][3] += scaledRequirement(retriesLeft);
                    profileStats[slot][6] |= 1 << i;
                }
                break;
            }
        }
    }

    public static int scaledRequirement(int mode) {
        // Uses selectedProfile's progress. Mode 2 gives the full base, mode 1 half, and any other
        // mode a fifth, truncated: base 250 gives 250, 125 or 50.
        int i = profileStats[selectedProfile][4] >> 1;
        int base = levelRequirements[i][3];
        if (mode == 2) {
            return base;
        }
        if (mode == 1) {
            return base / 2;
        }
        return base / 5;
    }

    private void saveHighScores() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Each entry is written as fields 1 and 2 as ints, field 0 as one byte, then the name
        // length and one byte per char. loadHighScores reads them in this order.
        for (int i = 0; i < 5; i++) {
            writeInt(byteStream, highScores[i][1]);
            writeInt(byteStream, highScores[i][2]);
            byteStream.write(highScores[i][0]);
            char[] charArray = highScoreNames[i].toCharArray();
            byteStream.write((byte) charArray.length);
            for (int j = 0; j < charArray.length; j++) {
                byteStream.write(charArray[j]);
            }
        }
        // store the high score table
        byte[] bytes = byteStream.toByteArray();
        writeSave(4, bytes, bytes.length);
    }

    private void loadHighScores() {
        // A table already in memory is kept, so record 4 is read at most once per run.
        if (highScores != null) {
            return;
        }
        highScoreNames = new String[5];
        highScores = new int[5][3];
        // read the saved high score table, or fall back to the defaults
        if (!hasSave(4)) {
            // The defaults are not saved here; record 4 is written only when addHighScore stores a
            // score.
            setDefaultHighScores();
            return;
        }
        int i = 0; // byte data index
        byte[] record = readSave(4);
        for (int j = 0; j < 5; j++) {
            highScores[j][1] = (record[i++] & 0xFF) + ((record[i++] & 0xFF) << 8) + ((record[i++] & 0xFF) << 16) + ((record[i++] & 0xFF) << 24);
            highScores[j][2] = (record[i++] & 0xFF) + ((record[i++] & 0xFF) << 8) + ((record[i++] & 0xFF) << 16) + ((record[i++] & 0xFF) << 24);
            // Read as a signed byte, so field 0 keeps its value only within 0..127.
            highScores[j][0] = record[i++];
            byte length = record[i++];
            highScoreNames[j] = "";
            for (int k = 0; k < length; k++) {
                highScoreNames[j] = new StringBuffer().append(highScoreNames[j]).append((char) record[i++]).toString();
            }
        }
        record = null;
    }

    /**
     * highScores and highScoreNames must already be allocated, as loadHighScores does before
     * calling this.
     */
    public void setDefaultHighScores() {
        requestLoad(34);
        loadResources(-1);
        byte[] data = getBytes(34);
        int i = 0;
        // Resource 34 holds 10 bytes per entry: a string id and a score as ints, then fields 0 and
        // 2 as single bytes.
        for (int j = 0; j < 5; j++) {
            int k = readInt(data, i);
            i += 4;
            highScoreNames[j] = getString(k);
            highScores[j][1] = readInt(data, i);
            i += 4;
            highScores[j][0] = data[i++];
            highScores[j][2] = data[i++];
        }
        data = null;
    }

    public boolean addHighScore() {
        loadHighScores();
        int i;
        // The table is in descending score order; a score equal to an entry goes above it.
        for (i = 0; i < 5 && profileStats[selectedProfile][3] < highScores[i][1]; i++) {}
        if (i >= 5) {
            highScoreRank = -1;
            return false;
        }
        // Moves lower entries down one row, dropping the old fifth entry.
        for (int j = 4; j > i; j--) {
            highScoreNames[j] = highScoreNames[j - 1];
            highScores[j][1] = highScores[j - 1][1];
            highScores[j][0] = highScores[j - 1][0];
            highScores[j][2] = highScores[j - 1][2];
        }
        // Completion percentage out of 15: progress/2 plus the bonus bits set in field 6. For
        // example, progress 10 with bits 0b101 gives 100*(5+2)/15 = 46.
        int k = (100 * ((profileStats[selectedProfile][4] >> 1) + bitCount(profileStats[selectedProfile][6]))) / 15;
        highScoreNames[i] = profileNames[selectedProfile][0].toString();
        highScores[i][1] = profileStats[selectedProfile][3];
        highScores[i][0] = playerCharacters[0];
        highScores[i][2] = k;
        saveHighScores();
        highScoreRank = i;
        return true;
    }

    public void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        if (sfxEnabled) {
            i |= 1;
        }
        if (tutorialActive) {
            i |= 2;
        }
        // Flags byte with bit 0 for sound and bit 1 for the tutorial, then seven ints. readSettings
        // reads the two written as 0 into k and m and ignores them.
        baos.write((byte) i);
        writeInt(baos, unlockMask);
        writeInt(baos, 0);
        writeInt(baos, unlockedCharacters);
        writeInt(baos, unlockedChallenges);
        writeInt(baos, playerCues[0]);
        writeInt(baos, 0);
        writeInt(baos, isTutorialActive ? 1 : 0);
        byte[] byteArr5 = baos.toByteArray();
        writeSave(6, byteArr5, byteArr5.length);
    }

    private void readSettings() {
        // Without record 6 only the two flags are reset; loadDefaultHighScores is cleared only
        // when the record exists.
        if (!hasSave(6)) {
            sfxEnabled = true;
            tutorialActive = true;
            return;
        }
        loadDefaultHighScores = false;
        int j = 0;
        byte[] data = readSave(6);
        byte flags = data[j++];
        sfxEnabled = (flags & 1) != 0;
        tutorialActive = (flags & 2) != 0;
        unlockMask = 
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        int k = 
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        unlockedCharacters =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        unlockedChallenges =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        playerCues[0] =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        int l = 0;
        int m =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        int n =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        isTutorialActive = (n == 1);
        data = null;
    }

    public static void jitterActors() {
        // Follows the next chain from cueBall and stops at the first actor whose number is
        // above 15.
        for (Actor actor = cueBall; actor != null && actor.number <= 15; actor = actor.next) {
            // nextInt() & 0x28 is 0, 8, 32 or 40, and the shift pair cancels, so each step is 163
            // times that: 0, 1304, 5216 or 6520, never negative.
            actor.move(0, (int) (163L * ((rng.nextInt() & 0x28) << 14) >> 14));
            actor.move((int) (163L * ((rng.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    public static void randomizeAnimations() {
        for (Actor actor = cueBall; actor != null && actor.number <= 15; actor = actor.next) {
            // Actors with number up to 8 always get animation 2; the rest get 2 to 5 at random.
            actor.sprite.setAnimation(actor.number <= 8 ? 2 : 2 + (rng.nextInt() & 3));
        }
    }

    public static void strikeBall(Actor actor, boolean fullPower) {
        int strength = fullPower ? 16384 : savedPower;
        int[] spinVec = spinOffset;
        normalizeVec(aimBuffer);
        assignVec(actor.direction, aimBuffer);
        // 4505600 >> 14 is 275, so speed is strength * 275.
        actor.speed = (int) (strength * 4505600L >> 14);
        // A squared length of at most 262144 means the spin offset is 512 or less.
        if (cueRaised && vecLengthSquared(spinVec) <= 262144 && strength >= 12288) {
            // For a strength of 12288 to 16384 (0.75 to 1.0, with 16384 as 1.0 in the shifts here),
            // (strength-12288)/4096 runs 0..16384, so power runs 200..500. For example, strength 14336
            // gives 200 + 150 = 350 and minPower 116.
            int hp = 200 + (300 * (int) (((long) (strength - 12288) << 28) / 4096L >> 14) >> 14);
            actor.power = hp;
            actor.minPower = hp / 3;
            canContinue = true;
            return;
        }
        // moveSpinOffset clamps the spin offset to length 147456, so dividing by it maps each
        // component into -16384..16384. followSpin uses the negated y and sideSpin the x.
        int followSpin = (int) (((long) -spinVec[1] << 28) / 147456L >> 14);
        int sideSpin = (int) (((long) spinVec[0] << 28) / 147456L >> 14);
        assignVec(actor.velocity, aimBuffer);
        // 3276800 >> 14 is 200, so the scale factor is followSpin * 200.
        scaleVec(actor.velocity, (int) (followSpin * 3276800L >> 14));
        if (cueRaised) {
            int[] vec = new int[2];
            assignVec(vec, aimBuffer);
            rotateVec90(vec);
            scaleVec(vec, (int) (sideSpin * 3276800L >> 14));
            subVec(actor.velocity, vec);
            return;
        }
        scaleVec(actor.velocity, strength);
        actor.spin = (int) ((long) strength * sideSpin >> 14);
    }

    public static void rotateAim(int angle) {
        rotateVec(aimBuffer, angle);
        targetIndex = -1;
        updateAimLine();
    }

    public static void updateAimLine() {
        // Only with a lesson's hint ball: places a full-radius shot and raises the hint only when
        // the trace returns a finite distance.
        if (hintStage > 0) {
            Actor actor = actorPool[hintStage];
            strikeBall(cueBall.probe, true);
            int conn = Actor.traceDistance(Integer.MAX_VALUE, actorPool[0].probe, actor);
            hintShown = conn < Integer.MAX_VALUE;
            if (hintShown) {
                Actor pulseTarget = branchCount == 2 ? actorPool[3] : actor;
                setVec(aimBuffer, pulseTarget.posX - cueBall.posX, pulseTarget.posY - cueBall.posY);
            }
        }
    }

    public static void cycleTarget(int step) {
        if (targetCount <= 0) {
            return;
        }
        if (targetIndex < 0) {
            int angle = angleOf(aimBuffer[1], aimBuffer[0]);
            targetIndex = -1;
            // Targets are in ascending angle order, and this finds the first one at or past the
            // aim angle. If there is none, targetIndex ends at targetCount and the modulo below
            // wraps it to 0.
            while (++targetIndex < targetCount && angle > targetsByAngle[targetIndex][0]) {
            }
            // With step +1 the decrement cancels it, so the first target at or past the aim is
            // chosen; with step -1 the one before it is.
            targetIndex += step;
            if (step > 0) {
                targetIndex--;
            }
        } else {
            targetIndex += step;
        }
        // Adding targetCount keeps a step of -1 from giving a negative index; for example, -1 with
        // 4 targets becomes 3.
        targetIndex = (targetIndex + targetCount) % targetCount;
        Actor target = actorPool[targetsByAngle[targetIndex][1]];
        setVec(aimBuffer, target.posX - cueBall.posX, target.posY - cueBall.posY);
        if (hintStage > 0) {
            hintShown = actorPool[branchCount == 2 ? 3 : hintStage].number == targetsByAngle[targetIndex][1];
        }
    }

    public static void collectTargets() {
        targetCount = 0;
        targetIndex = -1;
        for (int i = 0; i < 16; i++) {
            Actor actor = actorPool[i];
            // Only actors whose pool bit is set in playerBallMasks entry activePlayer*4+1 count. The
            // player and removed actors are skipped.
            if (!actor.pocketed && actor != cueBall && (playerBallMasks[(activePlayer << 2) + 1] & 1 << actor.number) != 0) {
                int ang = angleOf(actor.posY - cueBall.posY, actor.posX - cueBall.posX);
                targetsByAngle[targetCount][1] = i;
                targetsByAngle[targetCount][0] = ang;
                targetCount++;
            }
        }
        // sort the targets by ascending angle
        for (int i2 = 0; i2 < targetCount - 1; i2++) {
            int minAng = i2;
            for (int j2 = i2 + 1; j2 < targetCount; j2++) {
                if (targetsByAngle[j2][0] < targetsByAngle[minAng][0]) {
                    minAng = j2;
                }
            }
            // swap the two entries
            int ang[] = targetsByAngle[i2];
            targetsByAngle[i2] = targetsByAngle[minAng];
            targetsByAngle[minAng] = ang;
        }
    }

    public static void moveSpinOffset(int i, int i2) {
        spinOffset[1] += i2;
        spinOffset[0] += i;
        int i3 = vecLength(spinOffset);
        // Scaling by 147456 and dividing by the old length keeps the direction while capping the
        // length; for example, (0, 200000) becomes (0, 147456).
        if (i3 > 147456) {
            scaleVec(spinOffset, 147456);
            divVec(spinOffset, i3);
        }
        englishPanel.dirty = true;
    }

    public static void resetRound() {
        prevKeyState = 0;
        cueRetract = 131072;
        if (!breakDone) {
            // On the first frame the current aim is kept; otherwise it resets to (0, 16384),
            // straight along +y.
            setVec(aimBuffer, 0, 16384);
        }
        rotateAim(0);
        setVec(spinOffset, 0, 0);
        cueRaised = false;
        savedPower = 0;
        shotPower = 0;
        powerRising = true;
        byte colorCount = 0; // matching actors found so far
        byte layerIndex = 0;
        // objectBall is left unchanged unless canMove is set and variantType is 0 or 1.
        if (canMove && (variantType == 0 || variantType == 1)) {
            for (int i = 1; i < 16; i++) {
                if (colorCount > 1) {
                    break;
                }
                // Matches against playerBallMasks entry activePlayer*4+0, whereas collectTargets uses
                // +1.
                if (!actorPool[i].pocketed && (playerBallMasks[(activePlayer << 2) + 0] & 1 << actorPool[i].number) != 0) {
                    colorCount = (byte) (colorCount + 1);
                    layerIndex = (byte) i;
                }
            }
            // A hint is set only when exactly one matching actor remains; otherwise it is 0. The
            // loop stops once two are found.
            if (colorCount == 1) {
                objectBall = layerIndex;
            } else {
                objectBall = 0;
            }
        }
    }

    public static boolean isKeyPressedOrRepeated(int keyMask) {
        // True on the frame a key in keyMask goes down, or while it stays down once 300 ms have
        // passed since lastKeyTime, which gives key repeat.
        return (keyState & ~prevKeyState & keyMask) != 0 || ((keyState & keyMask) != 0 && lastKeyTime + 300L < currentTime);
    }

    public static boolean hasSoftKey(int i) {
        // -1 marks an empty label slot; any other value is the string id shown.
        return softKeyIds[i] != -1;
    }

    public void setSoftKeys(int leftId, int rightId) {
        if (leftId != -1) {
            softKeyIds[0] = leftId;
            setSpriteLabel(softKeyLabels[0], getString(leftId));
            softKeyLabels[0].posX = 2;
            softKeyLabels[0].posY = 197;
            softKeyLabels[0].nextAnim = 0;
            softKeyLabels[0].addToList();
        } else {
            clearSoftKey(0);
        }

        if (rightId != -1) {
            softKeyIds[1] = rightId;
            setSpriteLabel(softKeyLabels[1], getString(rightId));
            // Right-aligns the second label 2 pixels from the right edge of the 176-pixel-wide
            // screen.
            softKeyLabels[1].posX = 174 - measureMaxLineWidth(getString(rightId)) - 2;
            softKeyLabels[1].posY = 197;
            softKeyLabels[1].nextAnim = 0;
            softKeyLabels[1].addToList();
        } else {
            clearSoftKey(1);
        }
    }

    public void clearSoftKey(int i) {
        if (hasSoftKey(i)) {
            softKeyLabels[i].removeFromList();
            softKeyIds[i] = -1;
        }
    }

    /**
     * Keeps the label ids so restoreSoftKeys can rebuild the same labels.
     */
    public static void saveSoftKeys() {
        savedLeftSoftKey = softKeyIds[0];
        savedRightSoftKey = softKeyIds[1];
    }

    public void restoreSoftKeys() {
        setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
    }

    public static void drawAllSlots(Graphics g, DirectGraphics dg) {
        int j = 0;
        for (int i = 0; i < 3; i++) {
            if (profileStats[i][0] == 0 || profileStats[i][0] == 1) {
                j++;
            }
        }
        // noSavedProfiles is set only when all three slots are in state 0 or 1, which shifts the frames
        // 6 pixels right.
        noSavedProfiles = (j == 3);

        for (int slot = 0; slot < 3; slot++) {
            drawProfileCard(g, dg, slot);
        }
    }

    public static void drawSlotFrame(Graphics g, DirectGraphics dg, int y, boolean small, boolean highlight) {
        g.setColor(0x000000);
        if (highlight) {
            // Brightness steps from 255 down to 15 by 16 as frameTicks counts, repeating every 16
            // ticks.
            g.setColor(scaleColor(0xFF0000, 255 - (16 * (frameTicks & 0xF))));
        }
        int x = 3 + (noSavedProfiles ? 6 : 0);
        g.setClip(0, 0, 176, 208);
        if (!small) {
            // Slot rows are 60 pixels apart starting at y 15; the inner outline is inset by 1 with
            // tighter corners.
            g.drawRoundRect(x, 15 + (y * 60), 155, 59, 16, 16);
            g.drawRoundRect(x + 1, 15 + (y * 60) + 1, 153, 57, 13, 13);
        } else {
            g.drawRoundRect(x + 156, 15 + (y * 60), 14, 59, 16, 16);
            g.drawRoundRect(x + 156 + 1, 15 + (y * 60) + 1, 12, 57, 13, 13);
        }

    }
 
    public static int[][][] stageLoadLists;
 
    public static int counter = 0;
 
    public static int state;
 
    public static int[] pair = new int[2];
 
 
 

    // -----------------------------------------------------------------------
    // Menu state
    // -----------------------------------------------------------------------

    public static String[] labels = new String[25];
 
 
    public static int blinkIndex;
 
    public static boolean drawOverlay;
 
    public static boolean clipEnabled;
 
    public static Sprite messageBody;
 
    public static int messageLineCount;
 
    public static Sprite scrollDownArrow;
 
    public static Sprite scrollUpArrow;
 
    public static String[] formatTokens = { "%a", "%p" };
  
    public static int currentColor;
 
    public static int targetColor;
 
    public static int colorB;
 
    public static String[] levelLabel = new String[2];
 
    public static boolean repaintPending;
 
    public static boolean menuBusy;
 
    public static int highScorePage;
 
    public static boolean justResumed;
 
    public static Image backImage = null;
 
    public static int queueWrite;
 
    public static int queueRead;
 
    public static int hintSlot;
 
    public int[] keyBuffer = new int[8];
 
    public int keyIndex;
 
    public static Graphics screenGraphics;
 
    public static DirectGraphics directGraphics;

    public static void drawProfileCard(Graphics g, DirectGraphics dg, int slot) {
        int pad = 3;
        int x = pad + (noSavedProfiles ? 6 : 0);
        int y = 15 + slot * 60;

        int flags = profileStats[slot][4];
        boolean isSelectedOrLocked = (flags & 0x1) != 0;
        // Bit 0 of profileStats[slot][4] is a flag and the remaining bits hold the map index, so a
        // value of 7 gives the flag set and map index 3.
        int mapIndex = flags >> 1;
        int bits = mapIndex + bitCount(profileStats[slot][6]);
        // Integer percentage out of 15: mapIndex 3 plus four bits counted from profileStats[slot][6]
        // gives 7 * 100 / 15 = 46.
        int pct = bits * 100 / 15;
        int nameIndex = mapIndex;
        // Name strings skip the entry whose index equals profileStats[slot][1]: with that value at
        // 2, map index 2 reads name 3.
        if (mapIndex >= profileStats[slot][1]) {
            nameIndex++;
        }
        int state = profileStats[slot][0];

        // States 0 and 1 return after drawing only the frame; states 2 to 4 and any other value go
        // on to draw the shared card contents below.
        switch(state) {
            case 0:
                drawRoundPanel(g, x, y, 156, 60, 0, 16777215);
                drawCenteredText(g, replaceIntPlaceholder(getString(61), slot + 1), x + 78, y + 24, 0);
                return;
            case 1:
                drawRoundPanel(g, x, y, 156, 60, 0, 16777215);
                g.setColor(3355545);
                g.setClip(x + 4, y + 4, 42, 52);
                g.drawRect(x + 4, y + 4, 41, 51);
                return;
            case 2:
                drawRoundPanel(g, x, y, 156, 60, 0, 16777215);
                if (!isSelectedOrLocked)
                    drawText(g, (new StringBuffer()).append(replaceIntPlaceholder(getString(58), mapIndex + 1)).append(": ").append(getString(131130 + nameIndex)).toString(), x + 48, y + 31, 0);
                else
                    drawText(g, replaceFirst(getString(59), "%s", getString(131130 + nameIndex)), x + 48, y + 31, 0);
                break;
            case 3:
                drawRoundPanel(g, x, y, 156, 60, 0, 8355711);
                drawText(g, getString(62), x + 48, y + 31, 0);
                break;
            case 4:
                drawRoundPanel(g, x, y, 156, 60, 0, 8355711);
                drawText(g, getString(63), x + 48, y + 31, 0);
                break;
        }

        characterSprites[profileStats[slot][1]].setFlag(false, (byte) 1);
        // drawOverlay is true only around drawParts and reset right after.
        drawOverlay = true;
        g.setClip(x + 4, y + 4, 42, 52);
        characterSprites[profileStats[slot][1]].drawParts(3, x + 4, y + 4 + 52, g, dg);
        drawOverlay = false;
        g.setColor(3355545);
        g.setClip(x + 4, y + 4, 42, 52);
        g.drawRect(x + 4, y + 4, 41, 51);
        drawText(g, profileNames[slot][0].toString(), x + 48, y + 5, 0);
        drawText(g, getString(16 + profileStats[slot][2]), x + 48, y + 18, 0);
        drawText(g, replaceIntPlaceholder(getString(131140), profileStats[slot][3]), x + 48, y + 44, 0);
        drawText(g, (new StringBuffer()).append(pct).append("%").toString(), x + 122, y + 44, 0);
        drawRoundPanel(g, x + 156, y + 0, 15, 60, 0, 16777215);
        drawTextSimple(g, getString(60), x + 160, y + 5, 0);
    }
 
    public static void drawNameEntry(Graphics g, DirectGraphics dg, int slot) {
        int pad = 3;
        int x = pad + (noSavedProfiles ? 6 : 0);
        int y = 15 + slot * 60;

        g.setColor(3355545);
        int barX = x + 48;
        int barY = y + 15;
        for (int i = 0; i < 5; i++) {
            g.setClip(barX, barY, 9, 1);
            g.drawLine(barX, barY, barX + 9 - 1, barY);
            // A character is drawn only if the text reaches that bar. The blinking character is
            // hidden one tick in eight.
            if (i < profileNames[slot][0].length() && (i != blinkIndex || (frameTicks & 0x7) != 0))
                drawCenteredText(g, (new StringBuffer()).append("").append(profileNames[slot][0].charAt(i)).toString(),
                                        barX + 9 / 2, barY - 10, 0);
            barX += 10;
        }
    }
 
    public static void drawSelectionMarker(Graphics g, DirectGraphics dg, int slot, int bar) {
        // 55 + bar * 10 is the centre of bar "bar" in drawNameEntry: 3 + 48 + 4. noSavedProfiles shifts
        // both by the same 6 pixels.
        int barX = 55 + bar * 10;
        int barY = 15 + slot * 60 + 15;

        int top = barY + 2;
        int bottom = barY - 14 + 2;
        int x = barX + (noSavedProfiles ? 6 : 0);
        g.setClip(0, 0, 176, 208);
        // Alternates colour on every tick.
        int flash = (frameTicks & 0x1) != 0 ? 3355545 : 0xFF0000;
        g.setColor(flash);
        g.drawLine(x - 1, top, x + 1, top);
        g.drawLine(x, top, x, top + 1);
        g.drawLine(x - 1, bottom, x + 1, bottom);
        g.drawLine(x, bottom, x, bottom - 1);
    }
 
    public void drawHighScores() {
        // Sets the flag and lets redrawBackground redraw the background before the rows are painted
        // over it.
        setRepaint(true);
        int y = 10;
        int idx = highScorePage * 2;
        for (int row = 1; row >= 0; row--) {
            // Keeps the top row above zero: with highScorePage 0 the rows show entries 1 and 0
            // instead of 0 and -1.
            if (idx <= 0 && row != 0) idx++;
            // Entries above 5 retry the same row with a lower index, because row++ cancels the
            // loop's row--. highScorePage 3 starts at 6 and draws 5 on top and 4 below.
            if (idx > 5) {
                idx--;
                row++;
            } else {
                screenGraphics.setClip(0, y + row * 80 + row * 10, 176, 81);
                drawHighScoreEntry(screenGraphics, 0, y + row * 80 + row * 10, 176, 80, idx--);
                // idx was already decremented by the draw call, so idx + 1 is the entry just
                // drawn.
                if (highScoreRank == idx + 1) {
                    screenGraphics.setColor(16711680);
                    screenGraphics.setClip(0, y + row * 80 + row * 10, 176, 81);
                    screenGraphics.drawRect(0, y + row * 80 + row * 10, 176 - 1, 81 - 2);
                }
            }
        }
    }
 
    public static void drawHighScoreEntry(Graphics g, int x, int y, int w, int h, int index) {
        // Four text lines share the panel height less 4: h = 80 gives 19-pixel steps, drawn from
        // the bottom up.
        int lineHeight = (h - 4) / 4;
        int bottomY = y + (h - 4);

        // Only the low 16 bits of the first score field select the cursor sprite.
        characterSprites[highScores[index][0] & 0xffff].setFlag(false, (byte) 1);
        characterSprites[highScores[index][0] & 0xffff].drawParts(0, x + 10, bottomY - 0, g, directGraphics);

        int textY = bottomY - (SpriteData.loaded[35].modules[2] & 0xff);
        drawText(g, replaceIntPlaceholder((new StringBuffer()).append(getString(124).trim()).append(" ").toString(), highScores[index][2]), x + 60, textY - 0, 0);
        textY -= lineHeight;
        drawText(g, (new StringBuffer()).append(getString(122).trim()).append(" ").append(replaceIntPlaceholder(getString(131140), highScores[index][1])).toString(), x + 60, textY - 0, 0);
        textY -= lineHeight;
        drawText(g, (new StringBuffer()).append(getString(57).trim()).append(" ").append(highScoreNames[index]).toString(), x + 60, textY - 0, 0);
        textY -= lineHeight;
        drawText(g, (new StringBuffer()).append(getString(123).trim()).append(" ").append(getString(125 + index)).toString(), x + 60, textY - 0, 0);
    }
 
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int innerColor) {
        g.setClip(x, y, w, h);
        g.setColor(16777215);
        g.drawRect(x, y, w, h - 1);
        g.setColor(innerColor);
        g.fillRect(x, y + 1, w, h - 2);
    }
 
    public static void drawRoundPanel(Graphics g, int x, int y, int w, int h, int innerColor, int borderColor) {
        g.setClip(x, y, w, h);
        g.setColor(innerColor);
        g.fillRoundRect(x, y, w - 1, h - 1, 16, 16);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w - 1, h - 1, 16, 16);
    }
 
    public static void drawLevelInfo(Graphics g) {
        
        int y = 59;
        int h = 90;
        // The panel shrinks by 20 and moves down 12 when the budget is below minBudget.
        if (profileStats[selectedProfile][3] < minBudget) {
            y += 12;
            h -= 20;
        }
        drawPanel(g, 0, y, 176, h, 0);
        drawTextLines(g, getString(131080), 176 / 2, y + 5, 0);
        int mapIndex = profileStats[selectedProfile][4] >> 1;
        // Requirement lines show only when the budget meets the map's first requirement.
        if (profileStats[selectedProfile][3] >= levelRequirements[mapIndex][0]) {
            drawTextLines(g, (new StringBuffer()).append(getString(131081)).append(replaceIntPlaceholder(getString(131140), levelRequirements[mapIndex][0])).toString(), 176 / 2, y + 38, 0);
            drawTextLines(g, (new StringBuffer()).append(getString(131082)).append(replaceIntPlaceholder(getString(131140), levelRequirements[mapIndex][1])).toString(), 176 / 2, y + 50, 0);
            drawTextLines(g, (new StringBuffer()).append(getString(131083)).append(replaceIntPlaceholder(getString(131140), profileStats[selectedProfile][3])).toString(), 176 / 2, y + 74, 0);
        }
    }
 
    public static void changeBet(int v) {
        // The tier comes from the total before adding, so 90 + 2 reaches 110 at the rate of 10.
        // From 100 on, each point is worth 25.
        if (currentBet < 100) currentBet += v * 10;
        else if (currentBet < 500) currentBet += v * 25;
        else if (currentBet < 1000) currentBet += v * 50;
        else currentBet += v * 100;
    }
 
    public void drawPlacementArea() {
        if (variantType == 1) {
                int y;
                if (kitchenOnly) {
                    y = 149;
                    screenGraphics.setClip(15 + tableX, y, 88, 192 - y + 1);
                    screenGraphics.drawLine(43 + tableX, y, 43 + 30 + tableX,
                            y);
                    screenGraphics.drawArc(43 + tableX, y - 13, 30, 30, 180, 360);
                } else {
                    y = 13;
                    screenGraphics.setClip(15 + tableX, y, 88, 192 - y + 1);
                    screenGraphics.drawRect(15 + tableX, y, 88 - 1, 192 - y);
                }

            } else {
                int y;
                y = kitchenOnly ? 149 : 14;
                screenGraphics.setClip(15 + tableX, y, 88, 192 - y + 2);
                screenGraphics.drawRect(15 + tableX, y, 88 - 1, 192 - y + 1);
            }
    }

    public void fadeColor() {
        if (currentColor == targetColor) {
            // Once the fade arrives, the goal flips between colorA and colorB, so the colour
            // pulses back and forth.
            currentColor = currentColor == colorA ? colorB : colorA;
        } else {
            int[] current = { (currentColor & 16711680) >> 16, (currentColor & '\uff00') >> 8, currentColor & 255 };
            int[] target = { (targetColor & 16711680) >> 16, (targetColor & '\uff00') >> 8, targetColor & 255 };

            // move each channel of targetColor about halfway toward currentColor
            for (int i = 0; i < 3; ++i) {
                // The shift binds looser than the subtraction, so this halves the whole
                // difference. The extra 1 keeps a difference of 1 moving, and the step never
                // overshoots: from 0 toward 10 the channel goes 6, 9, 10.
                if (target[i] < current[i]) target[i] += (current[i] - target[i] >> 1) + 1;
                else if (target[i] > current[i]) target[i] -= (target[i] - current[i] >> 1) + 1;
            }

            targetColor = target[0] << 16 | target[1] << 8 | target[2];
        }

                screenGraphics.setColor(targetColor);
                drawPlacementArea();

    }

    public void drawBackImage() {
                Sprite.drawEdges();
                screenGraphics.setClip(tableX, tableY, 103 + tableX + 15,
                        208 + tableY);
                screenGraphics.drawImage(backImage, tableX, tableY, Graphics.TOP | Graphics.LEFT);
            }

    public void drawBackground(Graphics g) {
        drawIcon(42, 0, 0);
        
        // The diagonals cover a 208-pixel square every 2 pixels, first from the top-left corner
        // and then from the far corner. The screen clip trims the part beyond 176.
        int max = Math.max(176, 208);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-7692835);

                for (int i = 0; i <= max; i += 2) {
                    screenGraphics.drawLine(0, i, i, 0);
                }

                for (int i = max; i >= 0; i -= 2) {
                    screenGraphics.drawLine(max, i, i, max);
                }
    }

    public void setRepaint(boolean pending) {
        repaintPending = pending;
        redrawBackground();
    }

    public void redrawBackground() {

        // Only branches that redraw set this back to true.
        justResumed = false;

        switch (keyBuffer[keyIndex]) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                if (gameMode == 6 || keyBuffer[keyIndex] != 38 || menuId == 6) {
                    // keyIndex == 0 is tested first so keyBuffer[keyIndex - 1] is never read at
                    // index -1. The && binds tighter than ||.
                    if (keyIndex == 0
                            || keyBuffer[keyIndex - 1] == 53 && (gameMode == 1
                                    || gameMode == 2)) {
                        justResumed = true;
                        repaintPending = false;
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawBackground(screenGraphics);
                    } else if (!menuBusy && keyBuffer[keyIndex - 1] != 53) {
                        justResumed = true;
                        repaintPending = false;
                        drawBackImage();
                    } else {
                        justResumed = true;
                        repaintPending = false;
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawBackground(screenGraphics);
                    }
                } else {
                    justResumed = true;
                    repaintPending = false;
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawBackground(screenGraphics);
                }

                break;
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73:
                if (repaintPending) {
                    justResumed = true;
                    repaintPending = false;
                    if (clipEnabled) {
                        screenGraphics.setClip(clipRect[0], clipRect[1],
                                clipRect[2], clipRect[3]);
                    } else {
                        screenGraphics.setClip(0, 0, 176, 208);
                    }

                    drawBackground(screenGraphics);
                }
                break;
            // Falls through into case 37 after setting snowing. Neither case sets justResumed.
            case 74:
                snowing = true;
            case 37:
                repaintPending = false;
                if (clipEnabled) {
                    screenGraphics.setClip(clipRect[0], clipRect[1],
                            clipRect[2], clipRect[3]);
                } else {
                    screenGraphics.setClip(0, 0, 176, 208);
                }

                drawIcon(42, 0, 0);
                break;
            default:
                if (repaintPending) {
                    justResumed = true;
                    repaintPending = false;
                    drawBackImage();
                }
                break;
        }

    }

    public static void drawTiles(Graphics g) {
        int x = 0;

            // Draws 10-pixel columns at x = 0, 10, ... 170, each clipped to its own column.
            while (true) {
                if (x >= 176) {
                    return;
                }

                x += 10;
                g.setClip(x - 10, 60, 10, 92);
                g.drawImage(getImage(77), x - 10, 60, Graphics.TOP | Graphics.LEFT);
            }

    }
 
    public static void drawEnglishPanel(Graphics g, int x, int y) {
        g.setClip(x, y, 163, 72);
        g.setColor(7902195);
        g.drawRect(x + 1, y + 1, 163 - 3, 72 - 3);
        g.setColor(16775679);
        g.drawRect(x, y, 163 - 1, 72 - 1);
        g.setColor(0);
        g.setClip(x + 2, y + 2, 163 - 4, 72 - 4);
        g.fillRect(x + 2, y + 2, 163 - 1, 72 - 1);
        // Point 81,36 is the middle of the 163 x 72 dialog.
        g.drawImage(getImage(badgeImages[0]), 81 + x, 36 + y, Graphics.VCENTER | Graphics.HCENTER);
        drawCrosshair(g, 81 + x, 36 + y);
        // The shift divides the position by 16384, so 32768 places the dot 2 pixels from the
        // centre.
        int offsetX = spinOffset[0] >> 14;
        int offsetY = spinOffset[1] >> 14;
        g.setColor(31886);
        g.fillArc(81 + x - 2 + offsetX, 36 + y - 2 + offsetY, 5, 5, 0, 360);
                spinMarker.setAnimation(cueRaised ? 1 : 0);
                drawOverlay = true;
                int part = SpriteData.loaded[spinMarker.drawType].animFrames[spinMarker.animIndex][1
                        + spinMarker.frame] & 255;
                spinMarker.drawParts(part, 81 + x + offsetX, 36 + y + offsetY, g,
                        null);
                drawOverlay = false;
                drawText(g, buttonLabels[0], 8 + x, 10 + y, 0);
                drawText(g, cueRaised ? buttonLabels[2] : buttonLabels[1], 163
                        - 5 - 8 - 49 + x, 10 + y, 0);
                drawCenteredText(g, buttonLabels[3], 81 + x, 56 + y, 0);

    }

    public static void showActors() {
        Actor actor = actorListHead;
        while (actor != null) {
            if (!actor.pocketed) {
                // Sprites with drawType 0 are put on layer 1 before being added.
                if (actor.sprite.drawType == 0) {
                    actor.sprite.setLayer(1, -1);
                }

                actor.sprite.addToList();
            }
            actor = actor.next;
        }
    }

    public static void hideActors() {
        // Removes every actor's sprite, including inactive ones.
        Actor actor = actorListHead;
        while (actor != null) {
            actor.sprite.removeFromList();
            actor = actor.next;
        }
    }

    public static void stepActors() {
        Actor actor = actorListHead;
        while (actor != null) {
            if (!actor.pocketed) {
                actor.step();
            }

            actor = actor.next;
        }
    }

    public static Sprite allocSprite(String label) {
            for (int i = 0; i < 25; i++) {
                // drawType -1 marks a free slot. -2 claims it until the caller sets a real type,
                // and animIndex records the slot so freeSprite can clear its label.
                if (animations[i].drawType == -1) {
                    labels[i] = label;
                    Sprite sprite = animations[i];
                    animations[i].drawType = -2;
                    sprite.animIndex = i;
                    animations[i].nextAnim = 0;
                    return animations[i];
                }
            }
            // With every slot in use, the last one is handed out again.
            return animations[24];
    }

    public static void setSpriteLabel(Sprite sprite, String label) {
            if (sprite != null) {
            labels[sprite.animIndex] = label;
        }
    }

    public static void freeSprite(Sprite sprite) {
        sprite.removeFromList();
        labels[sprite.animIndex] = null;
        sprite.drawType = -1;
        sprite.nextAnim = 0;
        sprite.frame = 0;
    }

    /**
     * Only messageBody goes back to the pool; the other sprites are just taken off the draw list so
     * they can be added again.
     */
    public static void clearSprites() {
        scrollUpArrow.removeFromList();
        scrollDownArrow.removeFromList();
        freeSprite(messageBody);
        menuPanel.removeFromList();
    }

    public void openDialog(String messageText, int period) {

        String[] args = new String[2];
        // messageText is compared by reference with the fetched string. For that message the
        // players are swapped only while the names are filled in, and swapped back before the
        // names are used below.
        if (variantType == 0 && messageText == getString(65591)) {
            activePlayer = 1 - activePlayer;
        }

        if (activePlayer == 0) {
            args[0] = gameMode == 1 ? profileNames[selectedProfile][0].toString() : levelLabel[activePlayer];
            args[1] = levelLabel[1 - activePlayer];
        } else {
            args[0] = levelLabel[activePlayer];
            args[1] = gameMode == 1 ? profileNames[selectedProfile][0].toString() : levelLabel[1 - activePlayer];
        }

        if (variantType == 0 && messageText == getString(65591)) {
            activePlayer = 1 - activePlayer;
        }
        String formatted = replaceTokens(messageText, formatTokens, args);

        String wrapped = wrapText(formatted, 112);
        messageBody = allocSprite(wrapped);
        messageBody.drawType = 79;
        messageBody.nextAnim = 0;
        messageBody.setLayer(6, 2);
        messageBody.dynamic = true;
        messageLineCount = countLines(wrapped);
        messageBody.addToList();
        menuPanel.frame = 122;
        menuPanel.animIndex = 64;
        menuPanel.looping = false;
        menuPanel.dynamic = true;
        menuPanel.addToList();
        // The lower marker appears only when the text runs past one page of four lines.
        if (messageLineCount > 4) {
            scrollDownArrow.addToList();
        }

        if (hintSlot >= 0) {
            switch (queuedSides[hintSlot]) {
                case 0:
                    messageBody.frame = 0;
                    menuPanel.looping = true;
                    // Scroll height for up to four visible lines: 3 lines with a 12-pixel font
                    // header give 3 * (12 + 8) + 10 = 70.
                    menuPanel.animIndex = ((messageLineCount < 4 ? messageLineCount
                            : 4) * ((SpriteData.loaded[35].modules[2] & 255) + 8))
                            + 10;
                    break;
                default:
                    messageBody.frame = 1;
            }
        }

    }

    public static void queueMessage(int id, int side) {
        enqueueLabel(getString(id), side);
    }

    /**
     * Ring of four slots. Equal read and write positions mean empty, so at most three pending
     * entries can be told apart.
     */
    public static void enqueueLabel(String label, int side) {
        queuedLabels[queueWrite] = label;
        queuedSides[queueWrite] = side;
        queueWrite = queueWrite + 1;
        if (queueWrite >= 4) {
            queueWrite = 0;
        }
    }

    /**
     * Returns the slot index, not the label. The caller reads queuedLabels and queuedSides at that
     * index.
     */
    public static int pollQueue() {
        if (isQueueEmpty()) {
            return -1;
        } else {
            int index = queueRead;
            queueRead = queueRead + 1;
            if (queueRead >= 4) {
                queueRead = 0;
            }

            return index;
        }
    }

    public static boolean isQueueEmpty() {
        return queueWrite == queueRead;
    }

    public static void clearQueue() {
        // Discards pending entries by moving the write position. The slots keep their old
        // contents.
        queueWrite = queueRead;
    }

 
    public static void nextDialogPage() {
            if (messageBody.nextAnim < messageLineCount - 1) {
                // Pages through the text four lines at a time. scrollUpArrow appears after the first
                // page, and the lower marker is removed once the last page starts.
                messageBody.nextAnim += 4;
                if (messageBody.nextAnim == 4) {
                    scrollUpArrow.addToList();
                }

                if (messageBody.nextAnim >= messageLineCount - 4) {
                    scrollDownArrow.removeFromList();
                }
            }

            layoutDialog();
    }

    // -----------------------------------------------------------------------
    // Resource data
    // -----------------------------------------------------------------------

    // -----------------------------------------------------------------------
    // Gameplay / high-level state
    // -----------------------------------------------------------------------

    /** Number of remaining frames in which every menu item is redrawn. */
    public static int redrawCount;
    public static boolean keepMenu;
    public static boolean menuNeedsRebuild;
    public static int confirmId;
    public static Sprite toggleSprite;
    public static Sprite[] menuItems = new Sprite[12];
    public static int currentScreen;

    /** Number of menu item sprites allocated for the current screen. */
    public static int itemSpriteCount;

    /** Number of selectable menu items in the current screen. */
    public static int menuItemCount;
    public static boolean hasCursor;
    public static int scrollDelta;
    public static boolean[] slotEnabled = new boolean[16];
    public static int[] slotLevels = new int[16];
    public static int[] slotTypes = new int[16];
    public static int[] savedPairA = new int[2];
    public static int[] savedPairB = new int[2];
    public static int savedCount;
    public static boolean savedSound;
    public static int[] keyMasks = new int[33];

    /** Advances the fade animation by one step, then calls layoutDialog(). */
    public static void previousDialogPage() {

        // Fade animation advance
        if (messageBody.nextAnim > 0) {
            // scrollUpArrow is removed only when nextAnim reaches exactly 0, so the fade must start
            // at a multiple of 4. Once nextAnim is 4 or more below messageLineCount, scrollDownArrow is
            // re-added on every step.
            messageBody.nextAnim -= 4;
            if (messageBody.nextAnim == 0) scrollUpArrow.removeFromList();
            if (messageBody.nextAnim <= messageLineCount - 4) scrollDownArrow.addToList();
        }

        layoutDialog();
    }

    // -----------------------------------------------------------------------
    // Screen transitions — layout helpers
    // -----------------------------------------------------------------------

    /** Positions and shows the title-bar sprite for the current screen. */
    public static void layoutMenuPanel(Graphics g, int count, int firstItemIdx,
                                      boolean itemVisible, boolean scrollFlag, boolean centred) {

        // Calculate height from the row count and the wrapped text of the last row
        int totalHeight = 8 + count * (6 + 8) + 8;
        if (itemVisible) {
            int numLines = countLines(wrapText(getString(firstItemIdx + count - 1), 140));
            // The last row's label may wrap. Each wrapped line adds 6 pixels, plus one more 6 for
            // spacing.
            totalHeight += (numLines + 1) * 6;
        }

        menuPanel.posX = 0;

        if (currentScreen == 3) {
            menuPanel.posX = 25;

        } else if (currentScreen == 0) {
            totalHeight += 14;
            if (confirmId == 31 || confirmId == 32
                || confirmId == 42 || confirmId == 43) {
                totalHeight += 14;
            }

        } else if (currentScreen == 11) {
            totalHeight -= 5;
        }

        // Vertical placement
        if (!centred) {
            menuPanel.posY = 47;
        } else {
            menuPanel.posY = 99 - (totalHeight >> 1);
        }

        menuPanel.frame      = 176;
        menuPanel.animIndex  = totalHeight;
        menuPanel.looping    = false;

        menuPanel.setLayer(-1, 2);
        menuPanel.addToList();
    }

    // -----------------------------------------------------------------------
    // Menu entry builders
    // -----------------------------------------------------------------------

    /**
     * Creates menu item sprites for {@code count} rows.
     * If {@code hasSuffix} is true the last item is placed centred at the
     * top of the title bar and the other rows start below it.
     */
    public static void buildMenuItems(int count, int firstItemIdx, boolean hasSuffix,
                                      boolean wrapText, int firstItemY) {

        int maxWidth = 0;
        int measureCount = hasSuffix ? count - 1 : count;
        for (int i = 0; i < measureCount; i++) {
            int w = measureMaxLineWidth(getString(firstItemIdx + i));
            if (w > maxWidth) maxWidth = w;
        }

        // This centres the widest label on x 88, less the banner's offset. For example, a widest
        // label of 60 with banner posX 0 gives x 58. The suffix row is left out because it is
        // centred on its own.
        int x = 88 - menuPanel.posX - (maxWidth >> 1);
        // A firstItemY of -1 means rows start from the banner top. A suffix row takes the first
        // line and pushes the other rows 20 pixels down.
        int yRow = (firstItemY == -1)
            ? (hasSuffix ? menuPanel.posY + 8 + 20 : menuPanel.posY + 8)
            : (hasSuffix ? firstItemY            + 8 + 20 : firstItemY            + 8);

        for (int i = 0; i < count; i++) {
            if (wrapText) {
                menuItems[i] = allocSprite(
                    wrapText(getString(firstItemIdx + i), 140));
            } else {
                menuItems[i] = allocSprite(null);
            }
            menuItems[i].setState(39, x, yRow + i * (6 + 8),
                                   -99, -99, 0, 6, 2, true);
            menuItems[i].addToList();
        }

        if (hasSuffix) {
            menuItems[count - 1].posX = 88;
            menuItems[count - 1].posY = menuPanel.posY + 8;
            menuItems[count - 1].nextAnim |= 1;
        }

        // This is recorded so that hideMenus frees exactly the sprites allocated here.
        itemSpriteCount = count;

        // Rows starting at index 25 get no cue on screen, although hasCursor is still set.
        if (firstItemIdx != 25) {
            cue.posX = menuItems[0].posX - 6 - 2;
            cue.posY = menuItems[0].posY + 1;
            cue.addToList();
        }

        cue.dynamic = true;
        hasCursor   = true;
    }

    /** Variant without title bar, positions all items at absolute Y=156. */
    public static void buildPlainMenu(int count, int firstItemIdx, boolean wrapText) {
        int y = 156;
        for (int i = 0; i < count; i++) {
            if (wrapText) {
                menuItems[i] = allocSprite(getString(firstItemIdx + i));
            } else {
                menuItems[i] = allocSprite(null);
            }
            menuItems[i].setState(39, 88, y,
                                   i == 5 ? 1 : 0, -99, 1, 6, 2, false);
        }
        // Only the first item is shown. Because hasCursor is false, moveSelection swaps which item
        // is on the list.
        menuItems[0].addToList();
        itemSpriteCount  = count;
        hasCursor  = false;
    }

    /** Draws an image at the given position. */
    public static void drawIcon(int resourceId, int x, int y) {
        Image img = getImage(resourceId);
        screenGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // -----------------------------------------------------------------------
    // setScreen() — central screen-enter logic
    // -----------------------------------------------------------------------

    /** Transitions to the given screen ID, building menus and resetting state. */
    public void setScreen(int screenId) {
        blinkIndex    = 0;
        currentScreen = screenId;
        menuPanel.dynamic = true;

        switch (screenId) {

            case 0: {
                int numItems = 1;
                switch (confirmId) {
                    case 23: {
                        String text = replaceIntPlaceholder(
                            getString(23), scaledRequirement(retriesLeft));
                        layoutMenuPanel(screenGraphics, 1, 23, true, false, true);
                        buildMenuItems(1, 23, false, false, -1);
                        menuItemCount = 0;
                        setSpriteLabel(menuItems[0], wrapText(text, 140));
                        menuPanel.animIndex += 15;
                    } break;
                    case 25:
                        if (gameMode == 1 && menuState != 3
                            && matchType != 4 && matchType != 5) {
                            numItems = 3;
                            layoutMenuPanel(screenGraphics, numItems, 25, false, false, true);
                            buildMenuItems(numItems, 25, false, false, -1);
                            setSpriteLabel(menuItems[0],
                                wrapText(getString(25), 140));
                            setSpriteLabel(menuItems[2],
                                replaceIntPlaceholder(getString(26),
                                    profileStats[selectedProfile][5]));
                        } else {
                            layoutMenuPanel(screenGraphics, 1, 25, true, false, true);
                            buildMenuItems(1, 25, false, false, -1);
                            menuItemCount = 0;
                            if (matchType == 4 && gameMode == 1) {
                                String text = wrapText(replaceIntPlaceholder(
                                    getString(24), scaledRequirement(retriesLeft - 1)), 140);
                                int numLines = countLines(text);
                                if (numLines > 3) {
                                    // Too many lines: rebuild the layout with extra rows
                                    hideMenus();
                                    numItems = 1 + (numLines - 3);
                                    layoutMenuPanel(screenGraphics, numItems, 25, true,
                                        false, true);
                                    buildMenuItems(numItems, 25, false, false, -1);
                                    menuItemCount = 0;
                                }
                                setSpriteLabel(menuItems[0], text);
                                menuPanel.animIndex += 0;
                            } else {
                                setSpriteLabel(menuItems[0],
                                    wrapText(getString(25), 140));
                                // This cancels the shared += 15 below, so the plain message keeps
                                // the height layoutMenuPanel gave it. The other two layouts end up
                                // 15 taller.
                                menuPanel.animIndex -= 15;
                            }
                        }
                        menuPanel.animIndex += 15;
                        break;
                    default:
                        layoutMenuPanel(screenGraphics, 1, confirmId, true, false, true);
                        buildMenuItems(1, confirmId, false, false, -1);
                        menuItemCount = 0;
                        setSpriteLabel(menuItems[0],
                            wrapText(getString(confirmId), 140));
                        break;
                }

                // numItems must match the number of rows built above, since only those slots were
                // freshly allocated. The rows are recentred on x 88.
                for (int i = 0; i < numItems; i++) {
                    menuItems[i].nextAnim = 1;
                    menuItems[i].posX     = 88;
                    menuItems[i].dynamic  = true;
                }
                menuPanel.looping = true;
            } break;

            case 1:
                layoutMenuPanel(screenGraphics, 7, 34, true, true, true);
                buildMenuItems(7, 34, true, true, -1);
                menuItemCount = 6;
                menuNeedsRebuild = false;

                for (int i = 0; i < 7; i++) {
                    menuItems[i].dynamic = true;
                }
                break;

            case 3: {
                layoutMenuPanel(screenGraphics, 4, 0, true, false, true);
                buildMenuItems(8, 0, true, false, -1);
                menuItemCount = 3;

                int x2 = 0;
                int row = 0;
                for (int i = 0; i < 8; i++) {
                    if (i < 3) {
                        setSpriteLabel(menuItems[i], getString(row + i));
                        // Track the rightmost label so toggle columns can align
                        int rightEdge = menuItems[i].posX
                                        + measureText(getString(row + i)) + 15;
                        if (rightEdge > x2) x2 = rightEdge;
                    }
                    menuItems[i].dynamic = true;
                }

                // A toggleSprite that exists and is not looping forces effects off before the
                // toggle labels are chosen.
                if (toggleSprite != null && !toggleSprite.looping) {
                    sfxEnabled = false;
                }

                // ON/OFF labels of the two toggles
                setSpriteLabel(menuItems[3],
                    getString(musicOn ? 131075 : 131076));
                setSpriteLabel(menuItems[4],
                    getString(sfxEnabled ? 131075 : 131076));

                // Toggle column: aligned right of the labels, on the same rows
                for (int i = 0; i < 3; i++) {
                    menuItems[3 + i].posX = x2;
                    menuItems[3 + i].posY = menuItems[i].posY;
                }

                menuItems[3].drawType = 90;
                menuItems[4].drawType = 90;

                menuItems[3].posX = x2 + 7;
                menuItems[4].posX = x2 + 7;
                menuItems[3].nextAnim |= 1;
                menuItems[4].nextAnim |= 1;

                menuItems[5].drawType = 81;

                setSpriteLabel(menuItems[7], getString(4));

                menuPanel.posX  = 0;
                menuPanel.dirty = true;
                menuItems[4].looping = false;
            } break;

            case 4:
                layoutMenuPanel(screenGraphics, 4, 46, true, true, true);
                buildMenuItems(4, 46, true, true, -1);
                menuItemCount = 3;
                menuPanel.dirty = true;
                break;

            case 6:
                // Eleven items, labels 5 to 15: item 10 (label 15) is the tutorial lesson list.
                buildPlainMenu(11, 5, true);
                menuItemCount = 11;
                // The full 176×208 clip keeps the background drawn next from being cut by a clip
                // left over from earlier drawing.
                screenGraphics.setClip(0, 0, 176, 208);
                drawIcon(42, 0, 0);
                keepMenu = false;
                break;

            case 7:
                layoutMenuPanel(screenGraphics, 4, 16, true, true, true);
                buildMenuItems(4, 16, true, true, -1);
                menuItemCount = 3;
                break;

            case 8:
                layoutMenuPanel(screenGraphics, 6, 67, true, true, true);
                buildMenuItems(6, 67, true, true, -1);
                for (int i = 0; i < 6; i++) {
                    menuItems[i].dynamic = true;
                }
                menuItemCount = 5;
                break;

            case 9:
                layoutMenuPanel(screenGraphics, 3, 20, true, true, true);
                buildMenuItems(3, 20, true, true, -1);
                menuItemCount = 2;
                break;

            case 10:
                layoutMenuPanel(screenGraphics, 7, 73, true, true, true);
                buildMenuItems(7, 73, true, false, -1);
                menuPanel.posX  -= 6;
                menuPanel.frame += 12;

                for (int i = 0; i < 7; i++) {
                    menuItems[i].dynamic = true;
                    if (i < 6) setSpriteLabel(menuItems[i], getString(73 + i));
                    menuItems[i].posX -= 6;
                }
                // buildMenuItems placed the cue from the unshifted first item, so it is realigned
                // after the 6-pixel shift.
                cue.posX = menuItems[0].posX - 6 - 2;
                setSpriteLabel(menuItems[6], getString(88));
                menuItemCount = 6;
                break;

            case 11:
                layoutMenuPanel(screenGraphics, 2, 0, false, true, true);
                buildMenuItems(2, 0x060000, false, true, -1);
                menuItemCount = 2;
                break;

            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Cleanup
    // -----------------------------------------------------------------------

    /** Hides all active menu items for the current screen and frees their sprites. */
    public static void hideMenus() {
        if (currentScreen == 1) {
            menuNeedsRebuild = true;
        } else if (currentScreen == 6) {
            keepMenu = true;
        }

        // itemSpriteCount is the count the last builder allocated, so exactly those sprites are freed.
        for (int i = 0; i < itemSpriteCount; i++) {
            menuItems[i].dynamic = false;
            freeSprite(menuItems[i]);
        }

        // hasCursor is set only by buildMenuItems, and setScreen always pairs that with
        // layoutMenuPanel showing the banner. Plain menus leave it false.
        if (hasCursor) menuPanel.removeFromList();
        if (currentScreen != 0) cue.removeFromList();
    }

    // -----------------------------------------------------------------------
    // Input handling
    // -----------------------------------------------------------------------

    /** Moves the selection within the current menu according to the navigation keys.
     *  @return the direction that was applied, 0 if no navigation key was pressed. */
    public int moveSelection(boolean wrapOnEdge, boolean horizontalMode) {
        int dir = 1;
        if (keyBuffer[keyIndex] == 37) dir = 0;

        // directionFromKeys gives -1 for its first key and +1 for its second. The two axes are
        // summed, so navDelta lies in -2..2, and opposite presses on the two axes cancel.
        int navDelta = directionFromKeys(keyMasks[2], keyMasks[3]);
        if (!horizontalMode) {
            navDelta += directionFromKeys(keyMasks[4], keyMasks[5]);
        }

        // A pending redrawCount takes this path even when no key is pressed, repositioning the cue
        // and repainting.
        if (navDelta != 0 || redrawCount > 0) {
            if (hasCursor || redrawCount > 0) {
                if (keyBuffer[keyIndex] != 37) {
                    cue.drawBand(screenGraphics, 0, 0);
                }
                menuItems[blinkIndex].dirty = true;
                // Adding menuItemCount before % keeps the index non-negative. For example, index 0
                // with delta -1 over 6 items gives 5.
                blinkIndex = (blinkIndex + navDelta + menuItemCount) % menuItemCount;
                cue.posX    = menuItems[blinkIndex].posX - 6 - 2;
                cue.posY    = menuItems[blinkIndex].posY + 1;
                cue.dirty   = true;

                // Each call uses up one frame of forced full redraw, marking every selectable item
                // dirty.
                if (redrawCount > 0) {
                    redrawCount--;
                    for (int i = 0; i < menuItemCount; i++) {
                        menuItems[i].dirty = true;
                    }
                } else {
                    menuItems[blinkIndex].dirty = true;
                }

            } else if (navDelta != 0) {
                // Without wrapOnEdge only the selected item is on the list. The old one is taken
                // off and the new one is put on.
                if (!wrapOnEdge) {
                    menuItems[blinkIndex].removeFromList();
                    blinkIndex = (blinkIndex + navDelta + menuItemCount) % menuItemCount;
                    menuItems[blinkIndex].addToList();

                } else if (navDelta < 0) {
                    // In carousel mode the item two places back is listed before the selection
                    // moves by one, so the neighbour beyond the new selection is already present
                    // while scrollDelta drives the 15-pixel shift. For example, from index 0 of
                    // 10, item 8 is added and the selection becomes 9.
                    scrollDelta = -15;
                    menuItems[(blinkIndex - 2 + menuItemCount) % menuItemCount].addToList();
                    blinkIndex = (blinkIndex - 1 + menuItemCount) % menuItemCount;

                } else if (navDelta > 0) {
                    scrollDelta = 15;
                    menuItems[(blinkIndex + 2 + menuItemCount) % menuItemCount].addToList();
                    blinkIndex = (blinkIndex + 1 + menuItemCount) % menuItemCount;
                }
            }
        }
        return navDelta;
    }

    // -----------------------------------------------------------------------
    // Sprite label management
    // -----------------------------------------------------------------------

    /** Scrolls menu labels up (forward rotation). */
    public static void shiftLabelsForward(int bottomLabelIdx) {
        // Ascending order reads item i+1's label before item i+1 is itself relabelled. The new
        // bottom label comes from the string table.
        for (int i = 0; i < menuItemCount - 1; i++) {
            setSpriteLabel(menuItems[i], labels[menuItems[i + 1].animIndex]);
        }
        setSpriteLabel(menuItems[menuItemCount - 1], getString(bottomLabelIdx));
    }

    /** Scrolls menu labels down (backward rotation). */
    public static void shiftLabelsBack(int topLabelIdx) {
        // Descending order here for the same reason: item i-1 is read before it is relabelled.
        for (int i = menuItemCount - 1; i > 0; i--) {
            setSpriteLabel(menuItems[i], labels[menuItems[i - 1].animIndex]);
        }
        setSpriteLabel(menuItems[0], getString(topLabelIdx));
    }

    // -----------------------------------------------------------------------
    // Key polling
    // -----------------------------------------------------------------------

    public int directionFromKeys(int prevKey, int nextKey) {
        if (isKeyPressedOrRepeated(prevKey)) return -1;
        if (isKeyPressedOrRepeated(nextKey)) return  1;
        return 0;
    }

    // -----------------------------------------------------------------------
    // State snapshot (undo / restore)
    // -----------------------------------------------------------------------

    /** Snapshots the actor pool and the camera/aim state so they can be restored later. */
    public void saveState() {
        for (int i = 0; i < 16; i++) {
            // All 16 actorPool and ballSnapshots entries must be non-null. The pocketed, level and
            // type fields are also kept in separate arrays.
            ballSnapshots[i].copyFrom(actorPool[i]);
            slotEnabled[i] = actorPool[i].pocketed;
            slotLevels[i]  = actorPool[i].level;
            slotTypes[i]   = actorPool[i].state;
        }

        savedCount = savedPower;
        assignVec(savedPairA, spinOffset);
        savedSound = cueRaised;
        assignVec(savedPairB, aimBuffer);

        if (initialized) initialized = false;
    }

    // -----------------------------------------------------------------------
    // Line drawing
    // -----------------------------------------------------------------------

    /** Draws a line pixel by pixel in alternating coloured segments.
     *  stripeSpec holds (length, colour) pairs; a length of 0 stands for the
     *  line's end coordinate. In infiniteMode the segment lengths are measured
     *  along the line direction and drawing stops when the pairs run out;
     *  otherwise the pairs repeat. */
    public static void drawStripedLine(Graphics g,
                                       int x0, int y0, int x1, int y1,
                                       int[] stripeSpec, boolean infiniteMode) {

        // Direction vector scaled by 2^14, normalised to unit length
        int[] dir = copyVec(vec((x1 - x0) << 14, (y1 - y0) << 14));
        normalizeVec(dir);

        boolean steep = false;
        int dy8 = y1 - y0;
        int dx8 = x1 - x0;

        // Step along the longer axis
        if (Math.abs(dy8) > Math.abs(dx8)) {
            int tmp = dy8; dy8 = dx8; dx8 = tmp;
            steep   = true;
        }

        boolean horizontal = false;
        // Slope scaled by 2^8
        int slope;
        // This is only reached when both endpoints coincide. The last branch then runs its loop
        // once and draws a single pixel.
        if (dx8 == 0) {
            slope = 0;
        } else {
            // This is the minor-axis change per major-axis step, in 1/256 pixel. For example, a
            // rise of 3 over a run of 10 gives 768 / 10 = 76, truncated. The swap above keeps
            // |slope| at most 256.
            slope = (dy8 << 8) / dx8;
        }
        if (slope >> 8 == 0) {
            horizontal = true;
        }

        int pass = 0;
        int idx  = 0;

        // Start with the first segment colour
        g.setColor(stripeSpec[idx + 1]);
        int[] dirCopy = copyVec(dir);

        if (steep) {
            if (dx8 > 0) {
                // After the swap, dx8 holds y1 - y0, so end is y1. The loop walks rows while pos8
                // tracks the column.
                int end = dx8 + y0;
                int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                // In infiniteMode the segment's extent in rows is the scaled direction's y
                // component >> 14. A result of zero or less is forced to one row (16384 is 1 <<
                // 14), so every segment covers at least one pixel.
                scaleVec(dirCopy, len << 14);
                if ((dirCopy[1] >> 14) <= 0) {
                    dirCopy[0] = 0; dirCopy[1] = 16384;
                }
                // Fixed point with 8 fraction bits, starting half a pixel in so that pos8 >> 8
                // rounds to the nearest column instead of truncating.
                int pos8 = 128 + (x0 << 8);
                for (; y0 <= end; y0++) {
                    if (infiniteMode) {
                        if (pass >= (dirCopy[1] >> 14)) {
                            pass = 0; idx += 2;
                            dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                            // In infiniteMode, running out of (length, colour) pairs ends the line
                            // early. A trailing odd element is never used.
                            if (idx + 2 > stripeSpec.length) return;
                            len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                            scaleVec(dirCopy, len << 14);
                            if ((dirCopy[1] >> 14) <= 0) {
                                dirCopy[0] = 0; dirCopy[1] = 16384;
                            }
                            g.setColor(stripeSpec[idx + 1]);
                        }
                    } else if (pass >= len) {
                        pass = 0; idx += 2;
                        // Outside infiniteMode the pattern wraps back to the first pair, so the
                        // stripes repeat up to the end point.
                        if (idx + 2 > stripeSpec.length) idx = 0;
                        len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                        g.setColor(stripeSpec[idx + 1]);
                    }
                    g.drawLine(pos8 >> 8, y0, pos8 >> 8, y0);
                    pos8 += slope;
                    // For every slope this code can see (|slope| is at most 256 after the axis
                    // swap) the increment is exactly 1, so pass counts pixels stepped along the
                    // major axis. For example, slope 76 gives 0 + 1, slope -76 gives |-1| + 0 and
                    // slope 256 gives 1 + 0.
                    pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
                }
                return;
            }
            int end = dx8 + y0;
            int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
            scaleVec(dirCopy, len << 14);
            // When moving toward smaller y the component is negative, so the minimum is forced to
            // -1 row and the check compares its magnitude.
            if ((dirCopy[1] >> 14) >= 0) {
                dirCopy[0] = 0; dirCopy[1] = -16384;
            }
            int pos8 = 128 + (x0 << 8);
            for (; y0 >= end; y0--) {
                if (infiniteMode) {
                    if (pass >= Math.abs(dirCopy[1] >> 14)) {
                        pass = 0; idx += 2;
                        dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                        if (idx + 2 > stripeSpec.length) return;
                        len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                        scaleVec(dirCopy, len << 14);
                        if ((dirCopy[1] >> 14) >= 0) {
                            dirCopy[0] = 0; dirCopy[1] = -16384;
                        }
                        g.setColor(stripeSpec[idx + 1]);
                    }
                } else if (pass >= len) {
                    pass = 0; idx += 2;
                    if (idx + 2 > stripeSpec.length) idx = 0;
                    len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                    g.setColor(stripeSpec[idx + 1]);
                }
                g.drawLine(pos8 >> 8, y0, pos8 >> 8, y0);
                // Here dx8 is negative, which flips the sign of slope. Subtracting it moves the
                // column the right way as y decreases.
                pos8 -= slope;
                pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
            }
            return;
        }

        if (dx8 > 0) {
            int end = dx8 + x0;
            int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
            scaleVec(dirCopy, len << 14);
            if ((dirCopy[0] >> 14) <= 0) {
                dirCopy[0] = 16384; dirCopy[1] = 0;
            }
            int pos8 = 128 + (y0 << 8);
            for (; x0 <= end; x0++) {
                if (infiniteMode) {
                    if (pass >= (dirCopy[0] >> 14)) {
                        pass = 0; idx += 2;
                        dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                        if (idx + 2 > stripeSpec.length) return;
                        len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                        scaleVec(dirCopy, len << 14);
                        if ((dirCopy[0] >> 14) <= 0) {
                            dirCopy[0] = 16384; dirCopy[1] = 0;
                        }
                        g.setColor(stripeSpec[idx + 1]);
                    }
                } else if (pass >= len) {
                    pass = 0; idx += 2;
                    if (idx + 2 > stripeSpec.length) idx = 0;
                    len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                    g.setColor(stripeSpec[idx + 1]);
                }
                g.drawLine(x0, pos8 >> 8, x0, pos8 >> 8);
                pos8 += slope;
                pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
            }
            return;
        }

        // This covers leftward and zero-length lines: x0 counts down to x1.
        int end = dx8 + x0;
        int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
        scaleVec(dirCopy, len << 14);
        if ((dirCopy[0] >> 14) >= 0) {
            dirCopy[0] = -16384; dirCopy[1] = 0;
        }
        int pos8 = 128 + (y0 << 8);
        for (; x0 >= end; x0--) {
            if (infiniteMode) {
                if (pass >= Math.abs(dirCopy[0] >> 14)) {
                    pass = 0; idx += 2;
                    dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                    if (idx + 2 > stripeSpec.length) return;
                    len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                    scaleVec(dirCopy, len << 14);
                    if ((dirCopy[0] >> 14) >= 0) {
                        dirCopy[0] = -16384; dirCopy[1] = 0;
                    }
                    g.setColor(stripeSpec[idx + 1]);
                }
            } else if (pass >= len) {
                pass = 0; idx += 2;
                if (idx + 2 > stripeSpec.length) idx = 0;
                len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                g.setColor(stripeSpec[idx + 1]);
            }
            g.drawLine(x0, pos8 >> 8, x0, pos8 >> 8);
            pos8 -= slope;
            pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
        }
    }
    public static int collisionTypeA;
    public int[] ruleStack = new int[8];
    public int ruleTop;
    public static int cursor = 0;
    public static int[] origin = vec(0, 0);
    public static int turnCount;
    public static byte[] rackData;
    public static boolean shotTaken;
    public static boolean aiThinking;
    public static boolean aimAssist;
    public static int shotTimer;
    public static int shotPhase;
    public static boolean collisionSounds;
    public static Sprite cueSprite;
    public static Sprite[] characterSprites = new Sprite[9];
    public static String[] characterTexts;
    public static Sprite[] confirmOptions = new Sprite[3];
    public static Actor[][] collisions = new Actor[75][2];
    public static int collisionCount;
    public static int allowedKeys;
    public static int missCount;
    public static int hintStage;
    public static boolean hintShown;
    public static boolean rematch;
    public static boolean practiceMode;
    // Bit i set: character i is unlocked.
    public static int unlockedCharacters = 7;
    public static int unlockFlags = 63;
    public static int storyScene;
    public static boolean matchOver;
    public static String[] playerNames = new String[2];
    public static boolean ballHitSound;
    public static boolean quickGame;
    public static boolean resumeMatch;
    public static boolean challengeMode;
    public static boolean foulCalled;
    public static boolean freeBall;
    public static boolean cutscene;
    public static int shotFlags;
    public static int contactMask;
    public static int cushionMask;
    public static boolean tableReady;
    public static Sprite overlaySprite;
    public static boolean overlayActive;
    public static int[] playerPalettes = new int[2];
    public static int viewSide;
    public static boolean barsVisible;
    public static boolean[] playerReady = new boolean[2];
    public static int dialogIndex;
    public static long deadline;

    // Takes the next pair from the collision list, or clears the current pair when none is left.
    public static void nextCollision() {
        // Once the list is used up, the ids read -1 and the types read 0, so callers see no pair.
        if (collisionIndex >= collisionCount) {
            collisionNumberA = -1;
            collisionNumberB = -1;
            collisionTypeB = 0;
            collisionTypeA = 0;
            actors = null;
            return;
        }
        collisionTypeB = collisions[collisionIndex][1].category;
        collisionTypeA = collisions[collisionIndex][0].category;
        collisionNumberA = collisions[collisionIndex][0].number;
        collisionNumberB = collisions[collisionIndex][1].number;
        actors = collisions[collisionIndex++];
    }

    /**
     * With two players, this and previousTurn both swap 0 and 1; previousPlayer keeps the old
     * value.
     */
    public static void nextPlayer() {
        previousPlayer = activePlayer;
        if (++activePlayer > 1) {
            activePlayer = 0;
        }
    }

    public static void previousTurn() {
        previousPlayer = activePlayer;
        if (--activePlayer < 0) {
            activePlayer = 1;
        }
    }

    /**
     * Every pair is logged, even when first has no probe; the shot masks and sounds below apply
     * only when first.probe is set.
     */
    public static void handleCollision(Actor first, Actor second) {
        addCollision(first, second);
        if (first.probe == null) {
            return;
        }
        switch (second.category) {
            case 1:
                {
                    int idA = first.number;
                    int idB = second.number;
                    // When first.number's bit is set in cushionMask, the bit spreads to
                    // second.number, and the other way round, so a ball struck by one that has
                    // touched a type 8, 16, 32 or 64 actor counts as having done so too.
                    int bitA = cushionMask >> idA & 1;
                    if (bitA != 0) {
                        cushionMask |= bitA << idB;
                    } else {
                        int bitB = cushionMask >> idB & 1;
                        if (bitB != 0) {
                            cushionMask |= bitB << idA;
                        }
                    }
                    // Number 0 never enters contactMask; the pair is marked only when neither
                    // number is 0.
                    if (idA != 0 && idB != 0) {
                        contactMask |= 1 << idB;
                        contactMask |= 1 << idA;
                    }
                    break;
                }
            case 2:
                {
                    int id = first.number;
                    // Unless variantType is 2, a type 2 hit counts only for numbers whose bit is set
                    // in the current player's first mask entry, playerBallMasks[activePlayer *
                    // 4].
                    if (variantType != 2 && (playerBallMasks[(activePlayer << 2) + 0] & 1 << id) == 0) {
                        break;
                    }
                    collisionHits++;
                    if (id != 0 && (cushionMask & 1 << id) != 0) {
                        pocketedAfterCushion = true;
                    }
                    if (id != 0 && (contactMask & 1 << id) != 0) {
                        pocketedAfterContact = true;
                    }
                    break;
                }
            case 8:
            case 16:
            case 32:
            case 64:
                {
                    int id = first.number;
                    cushionMask |= 1 << id;
                    break;
                }
            default:
                break;
        }
        if (!collisionSounds) {
            return;
        }
        switch (second.category) {
            case 1:
                if (ballHitSound) {
                    playSound(12, false, 1);
                }
                break;
            case 2:
                {
                    playSound(13, true, 1);
                    break;
                }
            // Types 128 and 256 play the same sound.
            case 128:
                {
                    playSound(10, true, 1);
                    break;
                }
            case 256:
                {
                    playSound(10, true, 1);
                    break;
                }
            default:
                break;
        }
    }

    public static void addCollision(Actor first, Actor second) {
        // The list holds 75 pairs, the size of collisions; further pairs are dropped with a
        // warning, not stored.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // Skip a pair identical to the last one added.
        if (collisionCount > 0 && first == collisions[collisionCount - 1][0] && second == collisions[collisionCount - 1][1]) {
            return;
        }
        collisions[collisionCount][0] = first;
        collisions[collisionCount][1] = second;
        collisionCount++;
    }

    public static void resetShotStats() {
        shotFlags = 0;
        pocketedAfterCushion = false;
        pocketedAfterContact = false;
        contactMask = 0;
        cushionMask = 0;
        collisionHits = 0;
    }

    public static void setCharacterPoses(int heightCurrent, int heightOther) {
        Sprite current = characterSprites[playerCharacters[activePlayer]];
        current.animIndex = heightCurrent;
        current.dirty = true;
        Sprite other = characterSprites[playerCharacters[1 - activePlayer]];
        other.animIndex = heightOther;
        other.dirty = true;
    }

    public static void startMatch() {
        // resumeMatch keeps the current layout for one start only and is cleared here.
        if (!resumeMatch) {
            viewSide = 1;
            activePlayer = 0;
            tableX = 0;
            tableY = 0;
            applyLayout();
        } else {
            resumeMatch = false;
        }
        resetMatch();
        playerReady[0] = false;
        playerReady[1] = false;
        barsVisible = false;
        foulStreak[0] = 0;
        foulStreak[1] = 0;
        ballInHand = false;
        foulCalled = false;
        freeBall = false;
        // Mode 56 is the one set by startTraining; there the english locks, aim, hint and streak
        // values set before the start are kept.
        if (menuState != 56) {
            englishLocked = false;
            aimAssist = false;
            englishToggleLocked = false;
            hintShown = false;
            hintStage = 0;
            shotStreak = 0;
        }
        for (int i1 = 0; i1 < 4; i1++) {
            bonusStats[0][i1] = 0;
            bonusStats[1][i1] = 0;
        }
        resetBallMotion();
        setCharacterPoses(0, 0);
        // Same shot power as the field's initial value, so every match starts alike.
        cueRetract = 131072;
        setVec(aimBuffer, 0, 16384);
        setShotPhase(0);
        resetRound();
        gameResult = 0;
        resetShotStats();
        tableReady = true;
        buttonSprites[0].setPosition(tableX - 58 + 4, tableY + 181);
        buttonSprites[1].setPosition(tableX + 159, tableY + 181);
        turnMarkers[0].setPosition(48, 34);
        turnMarkers[1].setPosition(122, 34);
        buttonSprites[0].frame = 0;
        buttonSprites[1].frame = 0;
        shotTaken = false;
        matchOver = false;
        shotTimer = 0;
        shotPhase = 0;
        setBallSpritesState(true, true, true, false);
    }

    public static void startTraining() {
        resetMatch();
        // Lesson (lessonIndex) 0 locks the english panel, lessons 0 and 1 its toggle.
        englishLocked = lessonIndex < 1;
        englishToggleLocked = lessonIndex < 2;
        playerBallMasks[1] = 8;
        switch (lessonIndex) {
            // Case 1 falls through to case 0, so lessonIndex 1 gets mask 10 and also hintStage 3.
            case 1:
                playerBallMasks[1] = 10;
            case 0:
                hintStage = 3;
                break;
            case 2:
            case 3:
                hintStage = 9;
                break;
            case 4:
                allowedKeys = keyMasks[1] | keyMasks[7] | keyMasks[15] | keyMasks[16];
                hintStage = 2;
                playerBallMasks[1] = -1;
                break;
            default:
                break;
        }
        tutorialMessage = 0;
        missCount = 0;
        ballHitSound = true;
        variantType = 21;
        matchType = 5;
        menuState = 56;
        controllers[0] = -1;
        controllers[1] = 0;
        activePlayer = 0;
        previousPlayer = 1;
        rematch = false;
        practiceMode = false;
        shotTaken = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void startQuickGame(boolean twoOpponents) {
        statusText = "init quick game";
        resetMatch();
        matchType = 0;
        variantType = 0;
        turnCount = 0;
        quickGame = true;
        // Slot 1 is filled first, so selectCharacter below writes the opponent's slot.
        activePlayer = 1;
        int count = bitCount(unlockedCharacters);
        // The shift reads 1 << (count + 5). If that flag bit is clear and count is at most 9, the
        // last unlocked index, count - 1, is taken; otherwise the choice is random.
        int character = count <= 9 && (unlockFlags & 1 << count - 1 + 6) == 0 ? count - 1 : randomInt(count - 1);
        controllers[1] = 0;
        selectCharacter(character);
        int countAfter = bitCount(unlockedCharacters);
        if (twoOpponents) {
            activePlayer = 0;
            // Offsets the first pick by one plus a random amount and wraps at countAfter. With
            // character 2, countAfter 4 and a random 1: (2 + 1 + 1) % 4 = 0.
            int otherCharacter = (character + randomInt(countAfter - 1) + 1) % countAfter;
            controllers[0] = -1;
            selectCharacter(otherCharacter);
        } else {
            int otherCharacter = playerCharacters[0];
        }
        activePlayer = 0;
        previousPlayer = 1;
        nextState = 4;
        shotTaken = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void prepareRematch() {
        challengeMode = false;
        // A second player who is not at -1 is made current; otherwise the layout goes back to
        // offset 58 with player 0 current.
        if (controllers[1] != -1) {
            activePlayer = 1;
            previousPlayer = 0;
        } else {
            viewSide = 0;
            activePlayer = 0;
            tableX = 58;
            tableY = 0;
            applyLayout();
        }
        resumeMatch = true;
    }

    public static void startStoryMatch() {
        if (!resumeMatch) {
            viewSide = 1;
            activePlayer = 0;
            tableX = 0;
            tableY = 0;
            applyLayout();
        } else {
            resumeMatch = false;
        }
        resetMatch();
        // Profile entry 4 packs a cutscene flag in bit 0 and the opponent index in the bits above
        // it.
        int withCutscene = (profileStats[selectedProfile][4] & 1) != 0 ? 1 : 0;
        int opponent = profileStats[selectedProfile][4] >> 1;
        // The old opponent's sprite is hidden before slot 1 is given a new character.
        if (characterSprites[playerCharacters[1]] != null) {
            characterSprites[playerCharacters[1]].removeFromList();
        }
        playerCharacters[1] = opponent;
        // The opponent index skips the player's own character. With player 2 and index 2, the
        // opponent is 3; with index 1, it stays 1.
        if (opponent >= playerCharacters[0]) {
            playerCharacters[1]++;
        }
        activePlayer = 1;
        previousPlayer = 0;
        selectCharacter(playerCharacters[1]);
        if (withCutscene != 0) {
            activePlayer = 0;
            previousPlayer = 1;
            storyScene = 6 + playerCharacters[1];
            variantType = 3;
            cutscene = true;
            nextState = 63;
        } else {
            matchType = 1;
            variantType = profileStats[selectedProfile][2];
            foulStreak[0] = 0;
            foulStreak[1] = 0;
            nextState = 60;
        }
        shotTaken = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void cleanupMatch() {
        shotsLeft = 1;
        GloftMDPLC.engine.saveState();
        // Each reference is checked for null because this can run before the HUD sprites exist.
        if (buttonSprites != null) {
            if (buttonSprites[0] != null) {
                buttonSprites[0].removeFromList();
            }
            if (buttonSprites[1] != null) {
                buttonSprites[1].removeFromList();
            }
        }
        if (cueStick != null && cueStick.sprite != null) {
            cueStick.sprite.removeFromList();
            if (overlayActive) {
                cueStick.sprite.dynamic = false;
            }
        }
        if (cueSprite != null) {
            cueSprite.removeFromList();
            if (overlayActive) {
                cueSprite.dynamic = false;
            }
        }
        hideActors();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].removeFromList();
            }
            if (nameLabels[1] != null) {
                nameLabels[1].removeFromList();
            }
        }
        if (characterSprites != null) {
            for (int i1 = 0; i1 < characterSprites.length; i1++) {
                if (characterSprites[i1] != null) {
                    characterSprites[i1].removeFromList();
                }
            }
        }
        if (overlayActive) {
            if (overlaySprite != null) {
                overlaySprite.removeFromList();
            }
            overlayActive = false;
        }
        releaseResources();
        cueRetract = 131072;
        aiThinking = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void drawBallNumbers(Graphics graphics) {
        // The walk begins after cueBall and stops at the first actor numbered above
        // 15.
        for (Actor ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.pocketed) {
                drawText(graphics, Integer.toString(ball.number), ball.sprite.posX, ball.sprite.posY - 3, 0);
            }
        }
    }

    public static void drawColorBox(Graphics graphics, int x, int y, int color) {
        // The clip is one pixel wider and taller than the fill, because drawRect of width 14 and
        // height 10 touches 15 by 11 pixels.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    public static void hideBalls(Actor start) {
        for (Actor ball = start; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.pocketed) {
                ball.sprite.removeFromList();
            }
        }
    }

    public static void showBalls(Actor start) {
        for (Actor ball = start; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.pocketed) {
                ball.sprite.addToList();
            }
        }
    }

    // Balls 1 to 7 get one image, the others except the 8 ball another.
    public static void setTwoColorBalls() {
        for (Actor ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
            // Ball 8 keeps its image.
            if (ball.number != 8) {
                if (ball.number >= 1 && ball.number < 8) {
                    ball.sprite.image = getImage(100);
                } else {
                    ball.sprite.image = getImage(99);
                }
            }
        }
        // 65278 is 0xFEFE: bits 1 to 7 and 9 to 15 are set, and bits 0 and 8 clear. Entries 0, 1,
        // 4 and 5 are the first two of each player's four.
        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        tableOpen = true;
    }

    public static void loadRackImages() {
        int ballOrdinal = 1;
        for (Actor ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
            // Ball i reads its image id as an int at offset 9 * i + 4; ball 1 reads offset 13,
            // ball 2 offset 22. Records sit nine bytes apart.
            ball.sprite.image = getImage(readInt(rackData, 9 * ballOrdinal + 4));
            ballOrdinal++;
        }
        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        tableOpen = true;
    }

    public void runRules() {
        ruleTop = 0;
        ruleStack[0] = 0;
        handleRuleState(0, 0, false);
        // Runs until the entry at the top of ruleStack is -1, taking the next collision pair on
        // each pass.
        while (ruleStack[ruleTop] != -1) {
            handleRuleState(ruleStack[ruleTop], 1, true);
            nextCollision();
        }
    }

    public static byte lowestBallOnTable() {
        // Returns 15 when no listed ball up to 15 is left on the table; otherwise the smallest
        // such number.
        byte lowest = 15;
        for (Actor ball = cueBall.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (ball.number <= lowest && !ball.pocketed) {
                lowest = (byte) ball.number;
            }
        }
        return lowest;
    }

    public static void drawCrosshair(Graphics graphics, int x, int y) {
        // Red: a center mark and four small marks six pixels out on each axis.
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }

    public static void layoutHud() {
        // Player 0 items sit 58 pixels left of tableX. At offset 58 the portrait is at x 2; at
        // offset 0 it is at x -56.
        characterSprites[playerCharacters[0]].setPosition(tableX + 2 - 58, tableY + 178 - 11);
        characterSprites[playerCharacters[1]].setPosition(tableX + 174, tableY + 178 - 11);
        boolean mirrored = true;
        characterSprites[playerCharacters[0]].setFlag(false, (byte) 1);
        // Only player 1's portrait is mirrored.
        characterSprites[playerCharacters[1]].setFlag(mirrored, (byte) 1);
        turnMarkers[0].setPosition(48, 34);
        turnMarkers[1].setPosition(122, 34);
        buttonSprites[0].setPosition(tableX - 58 + 4, tableY + 181);
        buttonSprites[1].setPosition(tableX + 159, tableY + 181);
        nameLabels[0].setPosition(tableX + 3 - 58, tableY + 180 - 11);
        nameLabels[1].setPosition(tableX + 133, tableY + 180 - 11);
        cueStick.step();
    }

    public static void showHud() {
        characterSprites[playerCharacters[0]].addToList();
        characterSprites[playerCharacters[1]].addToList();
        turnMarkers[activePlayer].addToList();
        // The bars show only while the balls have not been reloaded and barsVisible is set; in
        // matchType 4 the left bar is kept.
        if (!tableOpen && barsVisible) {
            buttonSprites[0].looping = false;
            buttonSprites[1].looping = false;
            buttonSprites[0].addToList();
            buttonSprites[1].addToList();
        } else {
            if (matchType != 4) {
                buttonSprites[0].removeFromList();
            }
            buttonSprites[1].removeFromList();
        }
        nameLabels[0].addToList();
        nameLabels[1].addToList();
        layoutHud();
    }

    public static void hideHud() {
        characterSprites[playerCharacters[0]].removeFromList();
        characterSprites[playerCharacters[1]].removeFromList();
        if (turnMarkers != null) {
            turnMarkers[0].removeFromList();
            turnMarkers[1].removeFromList();
        }
        if (buttonSprites != null) {
            if (matchType != 4 && !isCpuTurn()) {
                buttonSprites[0].removeFromList();
            }
            buttonSprites[1].removeFromList();
        }
        if (nameLabels != null) {
            nameLabels[0].removeFromList();
            nameLabels[1].removeFromList();
        }
    }

    // Positions the text panel, its text and the scroll arrows for the current dialog layout.
    public static void layoutDialog() {
        if (dialogIndex >= 0) {
            // At most four lines show. With 6 lines and nextAnim 3, 3 lines show.
            int visibleLines = messageBody.nextAnim <= messageLineCount - 4 ? 4 : messageLineCount - messageBody.nextAnim;
            // The metric byte is masked so it reads as 0 to 255.
            int textHeight = visibleLines * (SpriteData.loaded[35].modules[2] & 0xff);
            int spacing = (visibleLines - 1) * 4;
            switch (queuedSides[dialogIndex]) {
                case 0:
                    menuPanel.setPosition(27, 72);
                    // The subtraction binds before the shift, so the text is centered in the
                    // panel. Three lines of height 10 give 30 + 8 = 38; a 64 pixel panel leaves
                    // 26, and the text starts 13 down.
                    messageBody.setPosition(88, menuPanel.posY + (menuPanel.animIndex - (textHeight + spacing) >> 1));
                    scrollUpArrow.setPosition(88, menuPanel.posY + 1);
                    scrollDownArrow.setPosition(88, menuPanel.posY + menuPanel.animIndex - 1);
                    break;
                case 1:
                    menuPanel.setPosition(10 + tableX, 110 + tableY);
                    messageBody.setPosition(71 + tableX, menuPanel.posY + (menuPanel.animIndex - (textHeight + spacing) >> 1) + 0);
                    scrollUpArrow.setPosition(71 + tableX, menuPanel.posY + 1);
                    scrollDownArrow.setPosition(71 + tableX, menuPanel.posY + 64 - 1);
                    break;
                case 2:
                    menuPanel.setPosition(-10 + tableX, 110 + tableY);
                    messageBody.setPosition(51 + tableX, menuPanel.posY + (menuPanel.animIndex - (textHeight + spacing) >> 1) + 0);
                    scrollUpArrow.setPosition(51 + tableX, menuPanel.posY + 1);
                    scrollDownArrow.setPosition(51 + tableX, menuPanel.posY + 64 - 1);
                    break;
                default:
                    break;
            }
        }
    }

    public static void loadCharacterText(int character) {
        if (characterTexts == null) {
            // Made on first use, with one slot for each of the nine characters.
            characterTexts = new String[9];
        }
        characterTexts[character] = getString(327680 + character);
    }

    public static void selectCharacter(int character) {
        playerCharacters[activePlayer] = character;
        // Player 0 keeps its palette; other slots use character + 1.
        playerPalettes[activePlayer] = activePlayer == 0 ? playerPalettes[0] : character + 1;
        Sprite.loadCuePatterns(playerPalettes[activePlayer]);
        playerNames[activePlayer] = getString(131130 + character);
        // When gameMode is 1, player 0's label shows the profile name, not the character name.
        if (gameMode == 1 && activePlayer == 0) {
            setSpriteLabel(nameLabels[activePlayer], profileNames[selectedProfile][0].toString());
        } else {
            setSpriteLabel(nameLabels[activePlayer], playerNames[activePlayer]);
        }
    }

    public static boolean isCharacterSelectable(int character) {
        if (activePlayer == 0) {
            return isCharacterUnlocked(character);
        }
        // Player 1 may not take player 0's character.
        return isCharacterUnlocked(character) && character != playerCharacters[0];
    }

    public static boolean isCharacterUnlocked(int character) {
        return (unlockedCharacters & 1 << character) != 0;
    }

    public static void startTimer(long duration) {
        deadline = currentTime + duration;
    }

    public static boolean timerExpired() {
        // Strictly before: at currentTime equal to deadline the timer has not yet expired. After
        // clearTimer it expires as soon as currentTime is above 0.
        return deadline < currentTime;
    }

    public static void clearTimer() {
        deadline = 0L;
    }

    // Counts the entries that read -1 in steps of four bytes.
    public static int countSeparators(byte[] data) {
        int separators = 0;
        int entries = 0;
        // Entries are four bytes apart and each is read as a whole int, so the data length must be a
        // multiple of four.
        for (int offset = 0; offset < data.length - 1; offset += 4) {
            if (readInt(data, offset) == -1) {
                separators++;
            }
            entries++;
        }
        return separators;
    }

    // Number of entries in the given record, records being separated by -1 entries.
    public static int recordLength(byte[] data, int record) {
        int separators = 0;
        int length = 0;
        int entries = 0;
        // Stops once the separator after the wanted record has been read. For entries 5, 7, -1, 3,
        // -1, record 0 gives 2 and record 1 gives 1. Past the last separator, the count of the
        // trailing entries is returned.
        for (int offset = 0; offset < data.length - 1 && separators <= record; offset += 4) {
            if (readInt(data, offset) == -1) {
                if (++separators <= record) {
                    length = 0;
                }
            } else {
                length++;
            }
            entries++;
        }
        return length;
    }
    public static int phase;
    public static int scrollFrames;
    public static int menuId;
    /**
     * Nine entries indexed by playerCharacters[1], added to a message base id to pick that
     * opponent's line. Any character index used here must stay within 0..8.
     */
    public static int[] opponentMessageOffsets = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
    public static boolean needsRedraw;
    public static Sprite arrow;
    public static Sprite menuBar;
    public static boolean menuFirstFrame;
    public static boolean menuShown;
    public static int[] menuRect = new int[4];
    public static int menuAnim;
    public static int arrowPhase;
    public static int listTop;
    public static int arrowBaseX;
    public static int blinkColorOn;
    public static int blinkColorOff;
    public static int listedChallengeCount;
    public static int cursorPos;
    public static int previousCursorPos;
    public static int[] challengeLevelIds;
    public static byte[] listedChallenges;
    public static boolean tutorial;
    public static int fontWidth;
    public static int nextCredit;
    public static boolean roundStarted;

    public static void assignGroups(int first, int second) {
        tableOpen = false;
        roundStarted = true;
        playerReady[0] = true;
        playerReady[1] = true;
        // playerBallMasks holds four ints per player at (player << 2) + k, so first and second must be
        // 0 or 1.
        playerBallMasks[(first << 2) + 0] = 254;
        playerBallMasks[(second << 2) + 0] = 65024;
        playerBallMasks[(first << 2) + 1] = 254;
        playerBallMasks[(second << 2) + 1] = 65024;
        buttonSprites[first].frame = 3;
        buttonSprites[second].frame = 11;
        if (variantType == 1) {
            // In game mode 1 the two players get modes 1 and 3 in place of 3 and 11.
            buttonSprites[first].frame = 1;
            buttonSprites[second].frame = 3;
        }
        buttonSprites[0].looping = false;
        buttonSprites[1].looping = false;
        buttonSprites[0].addToList();
        buttonSprites[1].addToList();
    }

    public void buildMenus() {
        for (int i = 0; i < 25; i++) {
            animations[i] = new Sprite();
            animations[i].drawType = -1;
        }
        if (nameLabels == null) {
            nameLabels = new Sprite[2];
        }
        if (nameLabels == null) {
            nameLabels = new Sprite[2];
        }
        for (int i = 0; i < 2; i++) {
            nameLabels[i] = allocSprite("");
            nameLabels[i].setState(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int i = 0; i < 2; i++) {
            softKeyLabels[i] = allocSprite("");
            softKeyLabels[i].setState(39, 0, 197, -99, -99, 0, 8, 2, false);
            confirmOptions[i] = allocSprite("");
            confirmOptions[i].setState(39, confirmOptions[i].posX, 197, -99, -99, 0, 8, 2, confirmOptions[i].dynamic);
            confirmOptions[i] = allocSprite("");
        }
        confirmOptions[2] = allocSprite("");
        confirmOptions[2].setState(39, 86, 197, -99, -99, 0, 8, 2, confirmOptions[0].dynamic);
    }

    public static void scatterBall(int[] position) {
        int spread = randomInt(15);
        // The vertical offset shrinks as the sideways spread grows.
        int offsetY = -randomInt(15 - spread);
        // Shift binds looser than +, so this is (±spread + 59) << 14, a whole-pixel value turned
        // into fixed point. For example, spread 4 on the negative side with offsetY -3 gives x =
        // 55 << 14 and y = -152 << 14.
        setVec(position, (randomInt(2) < 1 ? -spread : spread) + 59 << 14, offsetY - 149 << 14);
    }

    /**
     * The table is read only when id is null, otherwise the given array is returned as is. Four
     * bytes make one int, and leftover bytes past a multiple of 4 are ignored.
     */
    public static int[] loadIntTable(int[] table, int resourceId) {
        if (table == null) {
            requestLoad(resourceId);
            loadResources(-1);
            byte[] bytes = getBytes(resourceId);
            table = new int[bytes.length >> 2];
            int pos = 0;
            for (int i = 0; i < table.length; i++) {
                table[i] = readInt(bytes, pos);
                pos += 4;
            }
            skipLoad(resourceId);
            loadResources(-1);
        }
        return table;
    }

    public static void loadTables() {
        if (variant == 1) {
            // The array is new, so every slot is null and each table is read again on every call.
            lessonSetup = new int[5][];
            lessonSetup[0] = loadIntTable(lessonSetup[0], 36);
            lessonSetup[1] = loadIntTable(lessonSetup[1], 33);
            lessonSetup[2] = loadIntTable(lessonSetup[2], 30);
            lessonSetup[3] = loadIntTable(lessonSetup[3], 38);
            lessonSetup[4] = loadIntTable(lessonSetup[4], 27);
        } else {
            lessonSetup = new int[5][];
            lessonSetup[0] = loadIntTable(lessonSetup[0], 39);
            lessonSetup[1] = loadIntTable(lessonSetup[1], 35);
            lessonSetup[2] = loadIntTable(lessonSetup[2], 31);
            lessonSetup[3] = loadIntTable(lessonSetup[3], 37);
            lessonSetup[4] = loadIntTable(lessonSetup[4], 28);
        }
        // This is 768 in 14-bit fixed point.
        fontWidth = 12582912;
        challengeLevelIds = loadIntTable(challengeLevelIds, 40);

        if (listedChallenges == null) {
            // One byte per challengeLevelIds entry. It is allocated only once, so a later challengeLevelIds of a
            // different length does not resize it.
            listedChallenges = new byte[challengeLevelIds.length];
        }

        if (levelRequirements == null) {
            requestLoad(23);
            loadResources(-1);
            byte[] _b = getBytes(23);
            // 8 rows of 4 ints at 4 bytes each, so 128 bytes are read from file 23.
            levelRequirements = new int[8][4];
            int pos = 0;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    levelRequirements[i][j] = readInt(_b, pos);
                    pos += 4;
                }
            }
            skipLoad(23);
            loadResources(-1);
        }
    }

    public void updateCursor() {
        previousCursorPos = cursorPos;
        // cursorPos is the position in the whole list, clamped to 0..listedChallengeCount-1. blinkIndex is the
        // highlighted row among 6 visible rows, clamped to 0..5. previousCursorPos keeps the position
        // from before the move.
        if (isKeyPressedOrRepeated(keyMasks[3] | keyMasks[5])) {
            blinkIndex++;
            cursorPos++;
            if (cursorPos != previousCursorPos && blinkIndex > 5 && cursorPos >= 6 && cursorPos < listedChallengeCount) {
                // Moving past the last visible row scrolls the labels instead of the highlight.
                shiftLabelsForward(73 + listedChallenges[cursorPos]);
                setRepaint(true);
            }
            if (blinkIndex >= 6) {
                --blinkIndex;
            }
            if (cursorPos >= listedChallengeCount) {
                --cursorPos;
            }
            if (cursorPos >= 6 && !scrollUpArrow.isListed()) {
                scrollUpArrow.addToList();
            }
            if (cursorPos >= listedChallengeCount - 1 && scrollDownArrow.isListed()) {
                scrollDownArrow.removeFromList();
            }
            // The cue sits 8 px left of the highlighted item and 1 px below it.
            cue.posX = menuItems[blinkIndex].posX - 6 - 2;
            cue.posY = menuItems[blinkIndex].posY + 1;
            justResumed = true;
        } else if (isKeyPressedOrRepeated(keyMasks[2] | keyMasks[4])) {
            blinkIndex--;
            cursorPos--;
            if (cursorPos != previousCursorPos && blinkIndex < 0 && cursorPos >= 0) {
                shiftLabelsBack(73 + listedChallenges[cursorPos]);
                setRepaint(true);
            }
            if (blinkIndex < 0) {
                ++blinkIndex;
            }
            if (cursorPos < 0) {
                ++cursorPos;
            }
            if (cursorPos <= 0 && scrollUpArrow.isListed()) {
                scrollUpArrow.removeFromList();
            }
            if (cursorPos < listedChallengeCount - 6 && !scrollDownArrow.isListed()) {
                scrollDownArrow.addToList();
            }
            cue.posX = menuItems[blinkIndex].posX - 6 - 2;
            cue.posY = menuItems[blinkIndex].posY + 1;
            justResumed = true;
        }
    }

    public void updateMenu() {
        if (menuFirstFrame || keepMenu) {
            if (menuFirstFrame) {
                resumeMenuMusic(0);
            }
            if (cheatsEnabled && !cheatIcon.isListed()) {
                cheatIcon.addToList();
            }
            setScreen(6);
            blinkIndex = menuId;
            menuItems[0].removeFromList();
            // This centres a height, read as an unsigned byte, inside the 45-pixel band that
            // starts at y 129. A height of 15 gives 129 + (30 >> 1) = 144.
            listTop = 129 + (45 - (SpriteData.loaded[35].modules[2] & 0xff) >> 1);
            int itemY = listTop;
            int widest = 0;
            int i = 0;
            int slot = blinkIndex;
            // lay the items out in a ring starting at the selected one
            while (i < itemSpriteCount) {
                if (slot >= itemSpriteCount) {
                    slot = 0;
                }
                menuItems[slot].posY = itemY;
                menuItems[slot].dynamic = true;
                // Items go downward from the selected one, 15 px apart. After half the ring,
                // placement jumps above the list. With 6 items and listTop 144, rows land at 144,
                // 159, 174, then 99, 114, 129.
                if (i == (itemSpriteCount >> 1) - 1 + 0) {
                    itemY = listTop - (itemSpriteCount >> 1) * 15;
                } else {
                    itemY += 15;
                }
                int width = measureText(labels[menuItems[i].animIndex]);
                if (width > widest) {
                    widest = width;
                }
                i++;
                slot++;
            }
            arrow.posX = 88 - (widest >> 1) - 15;
            arrow.posY = 151;
            arrowBaseX = arrow.posX;
        }
        // Adding menuItemCount before % keeps the index non-negative, because Java's % returns -1 for
        // -1 % n.
        menuItems[(blinkIndex + 1 + menuItemCount) % menuItemCount].addToList();
        menuItems[blinkIndex].addToList();
        menuItems[(blinkIndex - 1 + menuItemCount) % menuItemCount].addToList();
        if (menuFirstFrame) {
            menuAnim = 0;
            Sprite.loadCuePatterns(0);
            menuRect[0] = 0;
            menuRect[1] = 129;
            menuRect[2] = 176;
            menuRect[3] = 45;
            menuFirstFrame = false;
            arrowPhase = 0;
            arrow.addToList();
            scrollUpArrow.setPosition(88, menuRect[1] - 2);
            scrollUpArrow.addToList();
            scrollDownArrow.setPosition(88, menuRect[1] + menuRect[3] + 0);
            scrollDownArrow.addToList();
            setSoftKeys(-1, 131090);
        } else {
            menuShown = true;
        }
        int step = 0;
        int selectPressed = 0;
        // Masking out prevKeyState counts only a press that is new this frame, not a held key.
        if ((keyState & ~prevKeyState & keyMasks[6]) != 0) {
            selectPressed = 1;
        }
        if (scrollOffset == 0 && menuAnim < 2 && selectPressed == 0) {
            menuBar.dirty = true;
            menuItems[(blinkIndex + 2 + menuItemCount) % menuItemCount].removeFromList();
            menuItems[(blinkIndex - 2 + menuItemCount) % menuItemCount].removeFromList();
            moveSelection(true, false);
        } else if (scrollOffset < 0 && menuAnim < 2) {
            step = 3;
        } else if (scrollOffset > 0 && menuAnim < 2) {
            step = -3;
        }
        scrollOffset += step;
        if (step != 0 || scrollFrames > 0) {
            if (scrollFrames > 0) {
                scrollFrames--;
            }
            menuAnim = 1;
            menuBar.dirty = true;
            // Items that leave the band [top, bottom) re-enter at the other end, so the ring keeps
            // its spacing. With 6 items and listTop 144, top is 99, bottom is 189 and the wrap
            // distance is 90.
            int top = listTop - (itemSpriteCount >> 1) * 15;
            int bottom = listTop + (itemSpriteCount >> 1) * 15;
            for (int k = 0; k < itemSpriteCount; k++) {
                menuItems[k].posY += step;
                if (menuItems[k].posY >= bottom) {
                    menuItems[k].posY -= bottom - top;
                } else if (menuItems[k].posY < top) {
                    menuItems[k].posY += bottom - top;
                }
                menuItems[k].dirty = true;
            }
            setRepaint(true);
        }
        if (scrollOffset == 0 && menuAnim == 1) {
            menuAnim = 0;
        }
        // menuAnim states: 0 is idle, 1 is scrolling, 2 is an arrow sweep, 3 slides the arrow to
        // the label, 4 slides the chosen item off to the right, and 5 ends.
        if (menuAnim == 0) {
            if ((keyState & ~prevKeyState & keyMasks[6]) == 0 && !demoRequested) {
                if (menuItems[blinkIndex].posX > 88) {
                    menuAnim = 4;
                }
            } else {
                menuAnim = 3;
            }
        }
        if (menuAnim != 0 && menuAnim != 1) {
            if (menuAnim == 2) {
                arrowPhase += 12;
                int lastPhase = arrowPhase;
                if (arrowPhase >= 184 && arrowPhase <= 200) {
                    menuAnim = 3;
                    arrowPhase = arrow.posX;
                }
                arrow.dirty = true;
            } else if (menuAnim == 3) {
                arrow.posX += 12;
                // The label is centred on posX, so the arrow stops at the label's left edge.
                if (arrow.posX >= menuItems[blinkIndex].posX - (measureText(labels[menuItems[blinkIndex].animIndex]) >> 1)) {
                    arrow.posX = menuItems[blinkIndex].posX - (measureText(labels[menuItems[blinkIndex].animIndex]) >> 1);
                    menuAnim = 4;
                    if (blinkIndex == 0) {
                        playSound(11, true, 1);
                    }
                }
                menuItems[(blinkIndex + 1 + menuItemCount) % menuItemCount].dirty = true;
                menuItems[blinkIndex].dirty = true;
                menuItems[(blinkIndex - 1 + menuItemCount) % menuItemCount].dirty = true;
                setRepaint(true);
            } else if (menuAnim == 4) {
                menuItems[blinkIndex].posX += 16;
                // Screen centre plus the full 176-pixel width puts the item past the right edge.
                if (menuItems[blinkIndex].posX - 88 > 176) {
                    menuAnim = 5;
                }
                menuItems[(blinkIndex + 1 + menuItemCount) % menuItemCount].dirty = true;
                menuItems[blinkIndex].dirty = true;
                menuItems[(blinkIndex - 1 + menuItemCount) % menuItemCount].dirty = true;
                cue.posX += 16;
                setRepaint(true);
            }
        } else {
            arrowPhase += 6;
        }
        if (menuAnim <= 2) {
            // arrowPhase wraps by 256 so it stays within 1..256.
            if (arrowPhase > 256) {
                arrowPhase -= 256;
            }
            // sideways wobble of the arrow
            int wobble = sineTable(arrowPhase) * 10 >> 14;
            arrow.posX = arrowBaseX + wobble;
        }
    }

    public void startGame() {
        phase = 0;
        variantType = ruleChoice;
        menuState = 4;
        if (variantType == 0) {
            loadRackImages();
            restoreLevel(109);
        } else if (variantType == 1) {
            loadRackImages();
            restoreLevel(109);
            setTwoColorBalls();
        } else if (variantType == 2) {
            loadRackImages();
            restoreLevel(115);
        }
        startMatch();
        tutorial = false;
        hintShown = false;
        resetBallMotion();
        if (menuId == 1) {
            // This counter is decremented but never goes below 0. selectedProfile must be 0..2.
            if (profileStats[selectedProfile][5] > 0) {
                profileStats[selectedProfile][5]--;
            } else {
                profileStats[selectedProfile][5] = 0;
            }
        }
        if (variantType == 2) {
            roundStarted = true;
            tableOpen = false;
            objectBall = 1;
            playerBallMasks[(activePlayer << 2) + 1] = 1 << objectBall;
            // Shift binds looser than -, so this is (1 - activePlayer) << 2, the other player's
            // block. Both players get 1 << 1 = 2.
            playerBallMasks[(1 - activePlayer << 2) + 1] = 1 << objectBall;
            buttonSprites[0].frame = (short) objectBall;
            buttonSprites[1].frame = (short) objectBall;
            if (variant == 1) {
                queueMessage(65574, 0);
            } else {
                queueMessage(65566, 0);
            }
        } else {
            objectBall = 0;
        }
        resetRound();
        needsRedraw = true;
        setRepaint(true);
        startRound();
        if (menuId == 0) {
            // playerCharacters[1] must index opponentMessageOffsets, 0..8. Index 1 gives 917504 - 196608 =
            // 720896.
            queueMessage(917504 + opponentMessageOffsets[playerCharacters[1]], 1);
        }
    }

    public void initCredits() {
        // The split lines are built once and reused on later calls.
        if (textPages == null) {
            String text = wrapText(helpText, 132);
            lineCount = countLines(text);
            textPages = new String[lineCount];
            int start = 0;
            int marker = -1;
            for (int k = 0; k < lineCount; k++) {
                // Lines break at whichever of char 124 or char 127 comes first. With neither
                // present, the rest of the text is the last line. For example, "A|B" gives "A" and
                // "B".
                int barIndex = text.indexOf(124, start);
                int breakIndex = text.indexOf(127, start);
                int end;
                if (barIndex != -1 && breakIndex != -1) {
                    end = Math.min(barIndex, breakIndex);
                } else {
                    end = Math.max(barIndex, breakIndex);
                }
                if (end == -1) {
                    end = text.length();
                }
                textPages[k] = text.substring(start, end);
                start = end + 1;
            }
        }
        textSpriteCount = Math.min(lineCount, 6);
        nextCredit = 0;
        int y = 153;
        // Up to 6 lines are shown, 20 px apart, starting at y 153.
        for (int k = 0; k < textSpriteCount; k++) {
            menuItems[k] = allocSprite(textPages[nextCredit]);
            menuItems[k].setState(39, 88, y, -99, -99, 1, 8, 1, false);
            menuItems[k].addToList();
            y += 20;
            nextCredit++;
        }
    }

    /**
     * Returns how many of the shown lines are still at or below y 34 this frame. The count starts
     * again from textSpriteCount on every call.
     */
    public int scrollCredits() {
        int speed = 2;
        int remaining = textSpriteCount;
        for (int k = 0; k < textSpriteCount; k++) {
            menuItems[k].posY -= speed;
            if (menuItems[k].posY < 34) {
                if (nextCredit < lineCount) {
                    setSpriteLabel(menuItems[k], textPages[nextCredit++]);
                    // A line that passes y 34 is recycled 120 px lower, which is 6 rows of 20 px,
                    // carrying the next text.
                    menuItems[k].posY += 120;
                } else {
                    freeSprite(menuItems[k]);
                    remaining--;
                }
            }
        }
        return remaining;
    }

    public void updatePowerMeter() {
        // The step grows with the power, from 491 when it is at 0 to 1474 + 491 = 1965 near 16384,
        // so it moves faster near the top. The power stays within 0..16384, which is 0 to 1.0 in
        // 14-bit fixed point.
        int step = (int) (shotPower * 1474L >> 14) + 491;
        if (powerRising) {
            shotPower += step;
            if (shotPower > 16384) {
                shotPower = 16384;
                powerRising = false;
            }
        } else {
            shotPower -= step;
            if (shotPower < 0) {
                shotPower = 0;
                powerRising = true;
            }
        }
    }

    public static void drawBallMarker(Graphics graphics, int index) {
        if (targetColor == currentColor) {
            // Once the colour arrives, the target flips between the two blink colours, so the
            // marker keeps fading back and forth.
            targetColor = targetColor == blinkColorOn ? blinkColorOff : blinkColorOn;
        } else {
            int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
            // move each channel halfway towards the target colour
            for (int k = 0; k < 3; k++) {
                if (current[k] < target[k]) {
                    // Moving half the gap plus one never overshoots, because a gap d ≥ 1 gives a
                    // step of d/2 + 1 ≤ d. It also still closes a gap of 1. For example, a channel
                    // going from 255 to 0 passes 127, 63, 31, 15, 7, 3, 1 and then reaches 0.
                    current[k] += (target[k] - current[k] >> 1) + 1;
                } else if (current[k] > target[k]) {
                    current[k] -= (current[k] - target[k] >> 1) + 1;
                }
            }
            currentColor = current[0] << 16 | current[1] << 8 | current[2];
        }
        graphics.setColor(currentColor);
        // The clip is reset to the full 176x208 screen so a clip left over from earlier drawing
        // cannot cut the marker.
        graphics.setClip(0, 0, 176, 208);
        int size = 6;
        // This draws a 6-pixel circle centred on the ball sprite's position.
        graphics.drawArc(actorPool[index].sprite.posX - 3, actorPool[index].sprite.posY - 3, size, size, 0, 360);
    }

    public void setupVersus() {
        // A second player id other than -1 selects versus mode 1 with no side offset.
        if (controllers[1] != -1) {
            viewSide = 1;
            activePlayer = 0;
            tableX = 0;
            tableY = 0;
        } else {
            viewSide = 0;
            activePlayer = 0;
            tableX = 58;
            tableY = 0;
        }
        nameLabels[0].setState(39, 45, 138, -99, -99, -99, -99, 2, false);
        nameLabels[0].addToList();
        // Right-aligned text: screen width 176, minus text width, minus 5 and 40 px of margin.
        nameLabels[1].setState(39, 176 - measureMaxLineWidth(playerNames[1]) - 5 - 40, 138, -99, -99, -99, -99, 2, false);
        nameLabels[1].addToList();
        String leftTitle = getString(131121);
        menuItems[0] = allocSprite(leftTitle);
        menuItems[0].setState(39, 45, 64, -99, -99, -99, -99, 2, false);
        menuItems[0].addToList();
        String rightTitle = getString(controllers[1] == -1 ? 131122 : 131123);
        menuItems[1] = allocSprite(rightTitle);
        menuItems[1].setState(39, 176 - measureMaxLineWidth(rightTitle) - 5 - 40, 64, -99, -99, -99, -99, 2, false);
        menuItems[1].addToList();
        resultLabel.setLayer(0, 0);
        resultLabel.addToList();
        int left = playerCharacters[0];
        // Portraits start off-screen at x -40 and 216. The right one is mirrored to face left.
        characterSprites[left].setState(-99, -40, 136, -99, 0, -99, -99, 2, false);
        characterSprites[left].setFlag(false, (byte) 1);
        characterSprites[left].addToList();
        int right = playerCharacters[1];
        characterSprites[right].setState(-99, 216, 136, -99, 0, -99, -99, 2, false);
        characterSprites[right].setFlag(true, (byte) 1);
        characterSprites[right].addToList();
    }

    public static void createMenuBar() {
        menuBar = new Sprite();
        menuBar.setState(82, 0, 0, -99, -99, -99, 7, 2, true);
        // This is the same band updateMenu uses: full width, 45 px tall, starting at y 129.
        menuRect[0] = 0;
        menuRect[1] = 129;
        menuRect[2] = 176;
        menuRect[3] = 45;
        menuBar.addToList();
    }

    public static void createArrow() {
        arrow = new Sprite();
        arrow.setState(24, 40, 151, -99, -99, 0, 6, 2, false);
    }

    public void setupDialog() {
        menuItemCount = 2;
        blinkIndex = 0;
        if (confirmId != 25 && confirmId != 29) {
            if (confirmId == 23) {
                blinkIndex = 0;
            }
        } else if (menuId == 0 || menuId == 10 || menuId == 3 || menuId == 1 || matchType == 4 || matchType == 5 || menuState == 3) {
            blinkIndex = 0;
        }
        int firstText;
        int secondText;
        if (confirmId == 42) {
            firstText = 131099;
            secondText = 131100;
        } else if (confirmId == 44) {
            firstText = 131101;
            secondText = 131102;
        } else {
            firstText = 131092;
            secondText = 131091;
        }
        int shift = 0;
        int extraRow = 0;
        // These dialogs get a third option row, so menuItemCount becomes 3 and the other rows move up
        // 11 px.
        if (confirmId == 31 || confirmId == 32 || confirmId == 42 || confirmId == 43) {
            menuItemCount = 3;
            setSpriteLabel(confirmOptions[2], getString(45));
            confirmOptions[2].setState(39, 86, menuPanel.posY + menuPanel.animIndex - 11 - 3 - 2, -99, -99, 1, 8, 2, true);
            confirmOptions[2].addToList();
            extraRow = 11;
            shift = 0;
        }
        setSpriteLabel(confirmOptions[1], getString(firstText));
        // Rows are placed upward from the dialog's bottom edge (posY + animIndex), 11 px apart.
        confirmOptions[1].setState(39, 86, menuPanel.posY + menuPanel.animIndex - 11 - 3 - extraRow - 2 + shift, -99, -99, 1, 8, 2, true);
        confirmOptions[1].addToList();
        setSpriteLabel(confirmOptions[0], getString(secondText));
        confirmOptions[0].setState(39, 86, menuPanel.posY + menuPanel.animIndex - 22 - 3 - extraRow + 0 - 2 + shift, -99, -99, 1, 8, 2, true);
        confirmOptions[0].addToList();
        // The cue follows the row picked by blinkIndex.
        cue.posY = confirmOptions[blinkIndex].posY + 1;
        cue.dynamic = true;
        cue.addToList();
    }

	public static boolean menuDirty;
	public static boolean menuMusicPending;
	public static boolean isCueAnimating;
	public static boolean hasSaved;
	public static final String[] adImages = {"/module_ad_kingkong.png", "/module_ad_realfootball.png",
			"/module_ad_solitare.png", "/arcade.png", "/screen_gameloft.png"};
	// one per loadMode (0 start-up, 1 table, 2 tournament)
	public static boolean[] stageCached = new boolean[3];
	public static int loadMode;
	public static int loadStepTotal;
	public static int subIndex;
	public static int bytesRead;
	public static int partIndex;
	public static int loadPhase;
	public static boolean deleteMode;
	public static boolean isStarted;
	public static Sprite challengeIntroSprite;
	public static Sprite resultBanner;
	public static Sprite promptLabel;
	public static int[][] lessonSetup;
	public static boolean restarting;
	public static Sprite shotResultOverlay;
	public static int waitDelay;
	public static Sprite coinSprite;
	public static Sprite moneySprite;
	public static int leftTitleX;
	public static int rightTitleX;
	public static String statusPrefix;
	public static boolean[] alertFlags = new boolean[2];
	
	public void updateYesNoSelection() {
		int upPressed = (confirmId == 42) ? 131099 : ((confirmId == 44) ? 131101
				: 131092);
		int downPressed = (confirmId == 42) ? 131100
				: ((confirmId == 44) ? 131102 : 131091);
		int step = 0;
		// Only bits set in keyState and clear in prevKeyState count, so a bit set in both never
		// moves the selection.
		if ((((keyState & (~prevKeyState))) & (keyMasks[3] | keyMasks[5])) != 0)
			step = 1;
		else if ((((keyState & (~prevKeyState))) & (keyMasks[2] | keyMasks[4])) != 0)
			step = -1;
		if (step != 0) {
			cue.drawBand(screenGraphics, 0, 0);
			confirmOptions[blinkIndex].dirty = true;
			// Adding menuItemCount before the modulo keeps the result non-negative when stepping back
			// from 0: (0 - 1 + 9) % 9 = 8. menuItemCount must be positive.
			blinkIndex = (blinkIndex + step + menuItemCount) % menuItemCount;
			cue.posY = confirmOptions[blinkIndex].posY + 1;
			cue.dirty = true;
			confirmOptions[blinkIndex].dirty = true;
		}
	}
	
	public static void resetBallMotion() {
		if (actorPool != null) {
			// Only the array is null-checked; all 16 entries must exist.
			for (int i = 0; i < 16; i++) {
				actorPool[i].phase = 0;
				setVec(actorPool[i].velocity, 0, 0);
				setVec(actorPool[i].direction, 0, 0);
				actorPool[i].spin = 0;
				actorPool[i].rollAngle = 0;
				actorPool[i].rollSpeed = 0;
			}
		}
	}

	public static void buildCharacterSelect() {
		menuItemCount = 9;
		blinkIndex = 0;
		// Stops at the first enabled slot, starting from 0.
		while (!isCharacterSelectable(blinkIndex) && blinkIndex < 9)
			blinkIndex++;
		promptLabel.setPosition(7, 50);
		promptLabel.addToList();
		for (int i = 8; i >= 0; i--) {
			characterSprites[i].setPosition(115, 115);
			// Disabled slots show animation 4. Only the selected cursor item is listed below.
			characterSprites[i].animIndex = isCharacterSelectable(i) ? 0 : 4;
			characterSprites[i].setFlag(false, (byte) 1);
		}
		characterSprites[blinkIndex].addToList();
		if (controllers[activePlayer] == -1) {
			if (matchType == 2) {
				menuItems[1] = allocSprite(new StringBuffer()
						.append(getString(activePlayer == 0
								? 131121 : 131122))
						.append("|").append(getString(52))
						.toString());
				menuItems[1].setPosition(88, 5);
			} else {
				menuItems[1] = allocSprite(getString(52));
				menuItems[1].setPosition(88, 15);
			}
		} else {
			menuItems[1] = allocSprite(getString(53));
			menuItems[1].setPosition(88, 15);
		}
		menuItems[1].nextAnim = 1;
		// Per-slot strings use consecutive ids: slot 3 uses 327683 here and 327694 for the score
		// text.
		menuItems[0] = allocSprite(getString(327680 + blinkIndex));
		menuItems[0].setPosition(18, 108);
		menuItems[2] = allocSprite(getString(54));
		menuItems[2].setPosition(10, 36);
		menuItems[3] = allocSprite(getString(55));
		menuItems[3].setPosition(10, 160);
		String scoreTitle = getString(327690);
		String scoreText = getString(327691 + blinkIndex);
		menuItems[4] = allocSprite(scoreTitle);
		// Right-aligns at x = 157: text 40 pixels wide starts at 117. The score value sits one
		// lineHeight lower.
		menuItems[4].setPosition(157 - measureText(scoreTitle), 118);
		menuItems[5] = allocSprite(scoreText);
		menuItems[5].setPosition(157 - measureText(scoreText), 118 + lineHeight);
		for (int i = 0; i < 6; i++) {
			menuItems[i].drawType = 39;
			menuItems[i].dynamic = true;
			menuItems[i].addToList();
		}
	}
	
	public void resetGameState() {
		isCueAnimating = false;
		placementMarker.sprite.addToList();
		placementMarker.sprite.dynamic = false;
		setSoftKeys(-1, 131094);
		cueStick.sprite.animIndex = 0;
		cueBall.offTable = false;
		cueBall.pocket = null;
		cueBall.settled = false;
		cueBall.rollAngle = 0;
		cueBall.rollSpeed = 0;
		cueBall.sprite.setAnimation(2);
		cueBall.sprite.setLayer(2, -1);
		cueBall.sprite.addToList();
		cueBall.state = 3;
		// A placement requested before a break (a re-rack) hides the cue stick until state 8
		// ends, and keeps the ball in the kitchen. The position below applies only when
		// nothing has been saved.
		if (placeRequested && !breakDone) {
			cueStick.sprite.removeFromList();
			kitchenOnly = true;
			setRepaint(true);
		} else if (!hasSaved) {
			cueBall.posX = 950272;
			cueBall.posY = -2441216;
		}
	}
	
	public static void rebuildMenuItems() {
		for (int i = 0; i < menuLabels.length; i++)
			if (menuLabels[i] != null) {
				menuItems[i] = allocSprite(menuLabels[i]);
				// Rows are 20 pixels apart from y = 131, so entry 2 sits at 171. Null labels leave
				// their menuItems entry unchanged.
				menuItems[i].setState(39, 88, 131 + i * 20, -99, -99, 1, -99,
						-99, true);
				menuItems[i].addToList();
			}
	}

	public void showShotResult() {
		if (bonusLevel != -1) {
			shotResultOverlay = overlaySprites[bonusLevel];
			shotResultOverlay.setAnimation(bonusAnim);
			shotResultOverlay.setLooping(bonusShown);
			shotResultOverlay.addToList();
		}
		waitDelay = 1500;
		rebuildMenuItems();
		int leftBar = 0;
		int rightBar = 0;
		// Bonus levels 4 and -1 leave both bars at 0 and play no sound.
		switch (bonusLevel) {
			case 0 :
			case 1 :
				leftBar = 2;
				playSound(8, true, 1);
				break;
			case 2 :
			case 3 :
				leftBar = 2;
				playSound(6, true, 1);
				break;
			case 5 :
				rightBar = 1;
				playSound(7, true, 1);
				break;
		}
		setCharacterPoses(leftBar, rightBar);
	}
	
	public static void showEnglishControls() {
		moveSpinOffset(0, 0);
		englishPanel.addToList();
		cueStick.sprite.dynamic = true;
		overlayActive = true;
		fromEnglish = true;
		// Messages are queued only in menu state 56 before game over, and only for tutorialMessage 1
		// at difficulty 1 or 2.
		if (menuState == 56 && !cueRaised) {
			if (lessonIndex == 1) {
				if (tutorialMessage == 1)
					queueMessage(65547,
							englishPanel.isListed() ? 2 : 1);
			} else if (lessonIndex == 2)
				if (tutorialMessage == 1) {
					if (variant == 1)
						queueMessage(65571, englishPanel.isListed()
								? 2
								: 1);
					else
						queueMessage(65552,
								englishPanel.isListed() ? 2 : 1);
				}
		}
	}

	public static void showVictory() {
		showHud();
		hideActors();
		cueStick.sprite.removeFromList();
		allowTwoLegShots = false;
		startTimer(10000L);
		resultBanner.addToList();
		resultBanner.setAnimation(2);
	}
	
	public void loadLesson() {
		activePlayer = 0;
		// Player 0 keeps its own selection unless gameMode is 10 or it chose 4. Player 1 always
		// gets 4, and activePlayer is left at 1.
		if (gameMode != 10 && playerCharacters[0] != 4)
			selectCharacter(playerCharacters[0]);
		else
			selectCharacter(0);
		activePlayer = 1;
		selectCharacter(4);
		characterSprites[playerCharacters[1]].animIndex = 0;
		loadRackImages();
		restoreLevel(lessonSetup[lessonIndex][0]);
		startTraining();
		resetLevel();
		showHud();
		setRepaint(true);
		queueMessage(67 + lessonIndex, 0);
		if (!tutorialActive)
			setSoftKeys(131089, 131094);
		else {
			setSoftKeys(-1, 131094);
			if (lessonIndex == 0)
				queueMessage(65539, 1);
		}
		queueMessage(lessonSetup[lessonIndex][1], 1);
	}

	public void loadChallenge() {
		variantType = 3;
		matchType = 4;
		menuState = 5;
		activePlayer = 0;
		previousPlayer = 1;
		loadRackImages();
		restoreLevel(challengeLevelIds[selectedLevel]);
		resetLevel();
		// The decremented count is stored back into the slot's stats only for gameMode 1.
		retriesLeft--;
		if (gameMode == 1)
			profileStats[selectedProfile][5] = retriesLeft;
		challengeIntroPending = true;
		showActors();
		showHud();
		breakDone = true;
		if (selectedLevel == 9) {
			isStarted = true;
			ballPlaced = false;
			kitchenOnly = false;
		} else {
			isStarted = false;
			ballPlaced = true;
			if (selectedLevel == 14 && matchType == 4
					&& selectedLevel == 14) {
				// Center the gap between actors 0 and 3 around a fixed width
				int gap = 106496 - (actorPool[3].posY - actorPool[0].posY);
				actorPool[3].posY += gap >> 1;
				actorPool[0].posY -= gap >> 1;
			}
		}
		Sprite.loadCuePatterns(playerCues[0]);
		setRepaint(true);
		if (!fadeActive) {
			applyLevelSettings();
			flags = 0;
			// Leaves only bit 8192 set in flags.
			flags |= 8192;
		}
		fadeActive = false;
		// The badge is listed once; a badge already listed keeps its frame.
		if (isValidLevel() && !buttonSprites[0].isListed()) {
			buttonSprites[0].looping = true;
			buttonSprites[0].frame = (short) countdown;
			buttonSprites[0].addToList();
		}
		// One-shot: the flag is cleared so message 119 is queued only once, and not when
		// menuId is 3.
		if (loadDefaultHighScores && menuId != 3) {
			loadDefaultHighScores = false;
			queueMessage(119, 0);
		}
		// retriesLeft was already decremented above, so these checks see the new value. Level 3
		// with retriesLeft 2 queues 76 and 92; retriesLeft 6 queues 107.
		if (retriesLeft == 2) {
			if (selectedLevel <= 14) {
				if (gameMode == 3)
					queueMessage(73 + selectedLevel, 0);
				queueMessage(89 + selectedLevel, 1);
			}
		} else if (retriesLeft % 3 == 0)
			queueMessage(104 + selectedLevel, 1);
	}
	
	public static void runLoadStep() {
		// Phases run 0 to 4, one step per call. Phase 3 stops when loadResources returns -1, then
		// adds the pending count. Phase 4 feeds parts until subIndex reaches 5, then marks the
		// stage cached.
		switch (loadPhase) {
			case 0 : {
				int loaded = loadResources(500);
				if (loaded == -1)
					loadPhase++;
				else
					counter += loaded;
				break;
			}
			case 1 :
				initResources();
				loadPhase++;
				break;
			case 2 :
				loadStage(loadMode);
				loadPhase++;
				break;
			case 3 : {
				int loaded = loadResources(500);
				if (loaded == -1) {
					counter += getPendingCount();
					subIndex = 3;
					partIndex = 0;
					loadPhase++;
				} else
					counter += loaded;
				break;
			}
			case 4 :
				if (!isLoaded(loadMode)) {
					switch (subIndex) {
						case 3 :
							loadStageEntry(subIndex, loadMode, partIndex);
							break;
						case 4 :
							if (hasStageEntry(subIndex, loadMode, partIndex))
								createSprites(stageLoadLists[subIndex][loadMode][partIndex]);
							break;
						default :
							requestStageEntry(subIndex, loadMode, partIndex);
					}
					partIndex++;
					counter++;
					if (!hasStageEntry(subIndex, loadMode, partIndex)) {
						subIndex++;
						// Adds partIndex - 1 for the group just finished, before partIndex is
						// reset.
						bytesRead += partIndex - 1;
						partIndex = 0;
					}
					if (!isLoaded(loadMode)) {
						if (subIndex == 5) {
							loadPhase++;
							stageCached[loadMode] = true;
						}
						break;
					}
					loadPhase++;
				}
				break;
		}
		if (loadPhase >= 3) {
			// Progress bar
			int barWidth = 58 * counter / loadStepTotal;
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.setColor(16724787);
			screenGraphics.drawRect(58, 147, 60, 8);
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(59, 148, barWidth, 7);
		}
	}
	
	public static void updateProfileSelection() {
		int previousIndex = blinkIndex;
		boolean previousActive = deleteMode;
		if (isKeyPressedOrRepeated(keyMasks[2])) {
			blinkIndex--;
			if (blinkIndex < 0)
				blinkIndex = 2;
			deleteMode = false;
		} else if (isKeyPressedOrRepeated(keyMasks[3])) {
			blinkIndex++;
			if (blinkIndex > 2)
				blinkIndex = 0;
			deleteMode = false;
		} else if ((keyState & (~prevKeyState) & keyMasks[4]) != 0
				&& deleteMode)
			deleteMode = false;
		else if ((keyState & (~prevKeyState) & keyMasks[5]) != 0)
			if (!isProfileEmpty(blinkIndex) && !deleteMode)
				deleteMode = true;
		if ((isDone(blinkIndex) || isLocked(blinkIndex))
				&& !deleteMode)
			deleteMode = true;
		// Runs after the solved/done check, so a locked item always ends up inactive, even if
		// solved.
		if (deleteMode && isProfileEmpty(blinkIndex))
			deleteMode = false;
		// Only the card that was left needs repainting. The current slot frame is redrawn on every
		// call.
		if (blinkIndex != previousIndex || deleteMode != previousActive)
			drawProfileCard(screenGraphics, directGraphics, previousIndex);
		drawSlotFrame(screenGraphics, directGraphics, blinkIndex,
				deleteMode, true);
	}

	public static void updateOptionsButtons() {
		// Each record takes 24 bytes of colorData, so slot 2 reads from offset 48.
		int offset = previewCue * 24;
		int value = readInt(colorData, offset);
		menuItems[5].frame = 0;
		menuItems[3].looping = false;
		menuItems[4].looping = false;
		if (blinkIndex == 0)
			menuItems[3].looping = true;
		else if (blinkIndex == 1)
			menuItems[4].looping = true;
		else if (blinkIndex == 2)
			menuItems[5].frame = 1;
		menuItems[5].dirty = true;
		menuItems[4].dirty = true;
		menuItems[3].dirty = true;
		menuItems[5].nextAnim = value;
		// Shift binds tighter than &, so this tests bit previewCue of unlockMask. With unlockMask
		// at its initial 1, slot 0 is clear and slot 2 (1 << 2 = 4) is set to loop.
		menuItems[5].looping = (1 << previewCue & unlockMask) == 0;
	}

	public static void showPendingAlerts() {
		// && binds tighter than ||. Player 0's flag is always honoured, but player 1's only when
		// matchType is 2.
		if (matchType == 2 && alertFlags[activePlayer] || activePlayer == 0
				&& alertFlags[0]) {
			alertFlags[activePlayer] = false;
			switch (buttonSprites[activePlayer].frame) {
				case 1 :
					queueMessage(65611, 0);
					break;
				case 3 :
					queueMessage(variantType == 1 ? 65610
							: 65613, 0);
					break;
				case 11 :
					queueMessage(65612, 0);
					break;
			}
		}
	}

	/**
	 * Must run before any input handling. Until then every mask is 0 and no key test can succeed.
	 * Indices 2 to 5 drive the menu navigation in this class.
	 */
	public static void initKeyMasks() {
		if (variant == 1) {
			keyMasks[0] = 2100224;
			keyMasks[1] = 32768;
			keyMasks[2] = 131072;
			keyMasks[3] = 1048576;
			keyMasks[4] = 262146;
			keyMasks[5] = 524289;
			keyMasks[6] = 2132992;
			keyMasks[7] = 16384;
			keyMasks[8] = 131072;
			keyMasks[9] = 1048576;
			keyMasks[10] = 262146;
			keyMasks[11] = 524289;
			keyMasks[12] = 1310722;
			keyMasks[13] = 655361;
			keyMasks[14] = 128;
			keyMasks[15] = 8;
			keyMasks[16] = 256;
			keyMasks[17] = 516;
			keyMasks[18] = 16;
			keyMasks[19] = 131080;
			keyMasks[20] = 1048832;
			keyMasks[21] = 262146;
			keyMasks[22] = 524289;
			keyMasks[23] = 96;
			keyMasks[24] = 32;
			keyMasks[25] = 4;
			keyMasks[26] = 256;
			keyMasks[27] = 8;
			keyMasks[28] = 512;
			keyMasks[29] = 4;
			keyMasks[30] = 256;
			keyMasks[31] = 8;
			keyMasks[32] = 512;
		} else {
			keyMasks[0] = 2097184;
			keyMasks[1] = 32768;
			keyMasks[2] = 131076;
			keyMasks[3] = 1048832;
			keyMasks[4] = 262160;
			keyMasks[5] = 524352;
			keyMasks[6] = 2129952;
			keyMasks[7] = 16384;
			keyMasks[8] = 131076;
			keyMasks[9] = 1048832;
			keyMasks[10] = 262160;
			keyMasks[11] = 524352;
			keyMasks[12] = 1310992;
			keyMasks[13] = 655428;
			keyMasks[14] = 1024;
			keyMasks[15] = 2;
			keyMasks[16] = 8;
			keyMasks[17] = 1;
			keyMasks[18] = 512;
			keyMasks[19] = 131076;
			keyMasks[20] = 1048832;
			keyMasks[21] = 262160;
			keyMasks[22] = 524352;
			keyMasks[23] = 2048;
			keyMasks[24] = 32;
			keyMasks[25] = 2;
			keyMasks[26] = 512;
			keyMasks[27] = 128;
			keyMasks[28] = 8;
			keyMasks[29] = 2;
			keyMasks[30] = 512;
			keyMasks[31] = 128;
			keyMasks[32] = 8;
		}
	}

	private void leaveTextScreen() {
		switch (textMode) {
			case 0 :
				loadDefaultHighScores = true;
				restarting = true;
				selectCharacter(playerCharacters[0]);
				startStoryMatch();
				introTimer = 60;
				loadMode = 1;
				swapState(2);
				break;
			case 1 :
				// A successful high-score entry goes to menu 68 with a message. Otherwise it goes
				// to 52.
				if (addHighScore()) {
					queueMessage(65617, 0);
					swapState(68);
				} else
					swapState(52);
				break;
			default :
				popState();
		}
	}

	private void prepareTextScreen() {
		switch (textMode) {
			case 0 :
				statusPrefix = " ";
				helpText = replaceIntPlaceholder(getString(65536),
						5000);
				introSeen = true;
				profileStats[selectedProfile][7] = 1;
				saveProfile(selectedProfile);
				break;
			case 1 :
				statusPrefix = " ";
				helpText = replaceIntPlaceholder(getString(65537),
						5000);
				releaseResources();
				playEffect(4, true, 1);
				break;
			case 2 :
				statusPrefix = " ";
				requestLoad(4);
				loadResources(-1);
				helpText = getString(262144);
				helpText = replaceFirst(helpText, "%s",
						((MIDlet) GloftMDPLC.instance)
								.getAppProperty("MIDlet-Version"));
				break;
			default :
				break;
		}
	}
	
	public static String extractTimeFormat(String text) {
		if (text == null)
			return "";
		// Returns "" for null text.
		String token = new StringBuffer().append('%').append('t').toString();
		String result = "";
		int length = text.length();
		// A missing '|' makes lastIndexOf return -1, which indexOf treats as 0, so the whole text
		// is searched. The result is one "%t" per occurrence after the last '|': "a%t|b%t%t" gives
		// "%t%t".
		for (int index = text.indexOf(token, text.lastIndexOf('|', length)); index != -1
				&& index <= length; index = text.indexOf(token, index + 1))
			result = new StringBuffer().append(result).append(token).toString();
		return result;
	}

	public static void setBallSpritesState(boolean dynamic, boolean includeFirst,
			boolean dirtyFlag, boolean removeFromList) {
		// includeFirst false leaves actorPool[0] untouched.
		for (int i = includeFirst ? 0 : 1; i < 16; i++) {
			actorPool[i].sprite.dynamic = dynamic;
			actorPool[i].sprite.dirty = dirtyFlag;
			if (removeFromList)
				actorPool[i].sprite.removeFromList();
		}
	}
	
	public void resumeMenuMusic(int soundId) {
		// Clearing menuMusicPending first makes this fire at most once per activation.
		if (menuMusicPending && getPlayingSoundId() != 0) {
			menuMusicPending = false;
			playEffect(soundId, true, 1);
		}
	}

	// Once per frame of the play-shot state, before the simulation step. For the frames of a
	// hard break (breakEffect) the table and the back buffer shake by 3 pixels.
	public static void updateShot() {
		// The first frame of a shot starts the collision sounds' delay and an empty collision log.
		if (shotCounter == 0) {
			shotStartTime = currentTime;
			collisionCount = 0;
		}
		shotCounter++;
		int offset = tableX;
		int slide = imageX;
		int leftEdge = 58;
		int rightEdge = 0;
		if (breakEffect > 0) {
			if (activePlayer == 0) {
				// Each call moves 3 pixels toward the player's edge. The exact edge value is set
				// only when breakEffect reaches 0.
				if (offset >= leftEdge)
					offset -= 3;
				else
					offset += 3;
				if (slide >= 0)
					slide -= 3;
				else
					slide += 3;
			} else {
				if (offset <= rightEdge)
					offset += 3;
				else
					offset -= 3;
				if (slide <= 0)
					slide += 3;
				else
					slide -= 3;
			}
			breakEffect--;
		} else if (breakEffect == 0) {
			breakEffect--;
			slide = 0;
			offset = activePlayer == 0 ? leftEdge : rightEdge;
		}
		tableX = offset;
		imageX = slide;
	}

	public void updateVisibility() {
		// Uses the last entry written to keyBuffer, so keyIndex must be at least 1.
		switch (keyBuffer[keyIndex - 1]) {
			case 7 :
				resultBanner.dynamic = false;
				break;
			case 55 :
				shotResultOverlay.dynamic = false;
				rebuildMenuItems();
				break;
			case 57 :
				moneySprite.dynamic = false;
				break;
			case 60 : {
				nameLabels[0].dynamic = false;
				nameLabels[1].dynamic = false;
				resultLabel.dynamic = false;
				String firstName = getString(131121);
				menuItems[0] = allocSprite(firstName);
				menuItems[0].setState(39, leftTitleX, 64, -99, -99, -99, -99, 2,
						false);
				menuItems[0].addToList();
				// The second name's string id depends on whether controller 1 is -1.
				String secondName = getString(controllers[1] == -1
						? 131122
						: 131123);
				menuItems[1] = allocSprite(secondName);
				menuItems[1].setState(39, rightTitleX, 64, -99, -99, -99, -99, 2,
						false);
				menuItems[1].addToList();
				break;
			}
			case 61 :
				resultBanner.dynamic = false;
				break;
			case 63 :
				challengeIntroSprite.dynamic = false;
				break;
			case 72 :
				coinSprite.dynamic = false;
				break;
		}
	}
    private static Image[] bufferImages = {null, null};
    private static boolean startingGame = false;
    public static boolean poweringUp;
    public static int autoScrollFrames;
    public static boolean gameActive;
    public static boolean shotEndMenu;
    public static byte textMode;
    public static byte breakEffect;
    public static boolean[] eightBallMessagePending = new boolean[2];
    public static boolean challengeProgress;
    /**
     * -1 means no new high score; it is set back to -1 when the high-score screen is left.
     */
    public static int newScoreRank = -1;
    public static int previewCue;
    public static boolean hardShot;
    public static boolean versusRedraw;
    public static boolean shotMenuOpened;
    public static boolean powerMenuOpened;
    public static boolean pauseRequested;
    public static boolean powerDownMenuOpened;
    public static boolean aiMenuOpened;
    public static boolean scratchMenuOpened;
    public static boolean lagSuspended;
    public static boolean aimSuspended;
    public static boolean ballPanelOpen;
    public static boolean placementMenuOpened;
    public static boolean aiThinkingWasVisible;
    public static boolean englishWasVisible;
    /**
     * Starts true so the first aim frame recomputes the aim line.
     */
    public static boolean aimDirty = true;
    /**
     * Its length sets the step counts of the splash (78) and preload (79) states.
     */
    public static final int[] preloadResources = {45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11, 8, 10, 13,
            7, 12, 9, 15};
    /**
     * Indexed by adIndex 0..4. adTexts, adUrls and adAvailable are also five long and use the same
     * index.
     */
    public static final String[] adImagePaths = {"/module_ad_kingkong.png", "/module_ad_realfootball.png",
            "/module_ad_solitare.png", "/arcade.png", "/screen_gameloft.png"};
    private static int preloadStep = 0;
    private static int splashTick = 0;
    public static boolean preloadDone = false;
    public static String[] adUrls = null;
    public static String selectedUrl = null;
    private static int adScroll = 0;
    public static boolean moreGamesFirstVisit = true;
    public static byte coinChoice;
    public static int[] savedCueBallPos = vec(0, 0);
    public static boolean ballPlaced;
    public static boolean legalHit;
    public static int linesPerPage;
    public static int pageCount;
    public static int currentPage;
    public static boolean introRevealed;
    /**
     * introRightX starts at -68, rises 9 per frame for 12 frames to 40, then falls 3 per frame. At
     * introFrame 29 it is 40 - 17 * 3 = -11.
     */
    public static int introWidth = 40;
    public static boolean introSeen;
    public static boolean placeRequested;
    public static boolean shotConfirmed;
    public static boolean englishLocked;
    public static boolean englishToggleLocked;
    public static boolean selectionConfirmed;
    public static long shotStartTime;
    public static Actor placingBall;
    public static Sprite cheatIcon;
    public static Sprite profileTitle;
    public static Sprite scratchLabel;
    public static Sprite aiThinkingSprite;
    public static Sprite menuLogo;

    // phase 0 enters a state, phase 1 updates it, phase 2 leaves it
    public void handleState(int state, int phase, boolean useInputQueue) {
        // A transition call (pushState, popState, swapState, replaceState) is normally followed
        // straight away by return, so the rest of the phase does not run. When useInputQueue is
        // false, a state only animates and draws. Overlay states such as aim, power and play-shot
        // call the state below them this way every frame, so the table keeps updating while only
        // the top state reads keys and moves the stack. In a few places a state is placed on the
        // stack by hand, and its phase 0 is then called directly.
        switch (state) {
            case 0:
                if (phase == 1) {
                    statusText = "game prelude";
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    // From frame 13 the logo is drawn every frame and stays on.
                    if (introFrame == 13) {
                        introRevealed = true;
                    }
                    if (introRevealed) {
                        introWidth += 10;
                        // The reveal clip widens 9 px per frame: 61 px at introFrame 13 and 124 px
                        // at 20. The logo centred at x 88 shows through it.
                        screenGraphics.setClip(0, 104 - getImage(65).getHeight(), 40 + (introFrame - 12) * 9 + 12, 104 + getImage(65).getHeight());
                        screenGraphics.drawImage(getImage(65), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    drawIntroImages(screenGraphics);
                    if (introFrame < 12) {
                        introRightX += 9;
                    } else {
                        introRightX -= 3;
                    }
                    introFrame++;
                    // After 29 frames it loads with loadMode 0, which never skips the loading
                    // screen, and then enters state 1.
                    if (useInputQueue && introFrame >= 29) {
                        loadMode = 0;
                        nextState = 1;
                        swapState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // The platform property may be absent. null becomes "" so startsWith can be
                    // called.
                    String property = System.getProperty("microedition.platform");
                    if (property == null) {
                        property = "";
                    }
                    // variant 1 selects alternative texts for the controls help and the
                    // press-key prompt.
                    if (property.startsWith("Nokia3650")) {
                        variant = 1;
                    } else if (property.startsWith("Nokia6600")) {
                        variant = 2;
                    } else {
                        variant = 0;
                    }
                    cursorPhase = 7;
                    ballColors = loadIntTable(ballColors, 29);
                    requestLoad(76);
                    requestLoad(78);
                    badgeImages = loadIntTable(badgeImages, 32);
                    requestLoad(65);
                    requestLoad(16);
                    // The string tables, the preload list and the images that nothing else
                    // requests stay loaded for the whole run.
                    for (int id = 0; id < 16; id++) {
                        requestLoad(id);
                    }
                    for (int index = 0; index < preloadResources.length; index++) {
                        requestLoad(preloadResources[index]);
                    }
                    requestLoad(42);
                    requestLoad(43);
                    requestLoad(44);
                    requestLoad(62);
                    requestLoad(77);
                    requestLoad(99);
                    requestLoad(100);
                    // Loads the intro assets requested above before the first intro frame.
                    loadResources(-1);
                    // The font must be set up before any text is measured.
                    initFont();
                    menuMusicPending = true;
                    return;
                }
                if (phase == 2) {
                    // Leaving the intro builds the tables and menus, drops intro-only assets 76
                    // and 65, and queues the menu assets.
                    initTables();
                    initKeyMasks();
                    buildMenus();
                    skipLoad(76);
                    skipLoad(65);
                    requestLoad(19);
                    requestLoad(21);
                    requestLoad(26);
                    requestLoad(24);
                    requestLoad(132);
                    // -1 tells the next loading screen to start at step 0. Any other value starts
                    // it at step 2.
                    loadPhase = -1;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    statusText = "has sound";
                    // Any of the four direction keys toggles music, and the marker moves to line 2
                    // when off and line 1 when on.
                    if ((keyState & ~prevKeyState & (keyMasks[3] | keyMasks[5] | keyMasks[2] | keyMasks[4])) != 0) {
                        musicOn = !musicOn;
                        cue.drawBand(screenGraphics, 0, 0);
                        if (!musicOn) {
                            cue.posY = menuItems[2].posY + 1;
                        } else {
                            cue.posY = menuItems[1].posY + 1;
                        }
                        cue.dirty = true;
                        menuItems[1].dirty = true;
                        menuItems[2].dirty = true;
                    }
                    if (useInputQueue && ((keyState & ~prevKeyState & keyMasks[6]) != 0 || demoRequested)) {
                        swapState(74);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startupFlag = false;
                    Sprite.loadCuePatterns(playerCues[activePlayer]);
                    createMusicMenu();
                    musicOn = true;
                    requestLoad(79);
                    loadResources(-1);
                    readSettings();
                    resetGameState();
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    setSoftKeys(-1, 131090);
                    paused = true;
                    return;
                }
                if (phase == 2) {
                    // The music choice also sets the sound effects setting.
                    effectsOn = musicOn;
                    clearSoftKey(1);
                    freeSprite(menuItems[0]);
                    freeSprite(menuItems[1]);
                    freeSprite(menuItems[2]);
                    cue.removeFromList();
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    statusText = "Loading";
                    System.out.println(new StringBuffer().append("LOADING ").append(loadPhase).toString());
                    // One loading step per frame. Loading moves on to nextState once loadPhase
                    // reaches 5.
                    runLoadStep();
                    if (useInputQueue && loadPhase >= 5) {
                        swapState(nextState);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, -1);
                    // loadMode 1 sets up a table: sounds stop and the table is prepared before
                    // loading.
                    if (loadMode == 1) {
                        stopAllSounds();
                        stopSound(0);
                        menuMusicPending = true;
                        prepareTable(tableIndex);
                    }
                    // If the content for loadMode is already loaded, and loadMode is not 0, the
                    // screen is skipped and the rest of this enter phase does not run.
                    if (isLoaded(loadMode) && loadMode != 0) {
                        swapState(nextState);
                        return;
                    }
                    if (loadPhase == -1) {
                        loadPhase = 0;
                    } else {
                        loadPhase = 2;
                    }
                    loading = true;
                    return;
                }
                if (phase == 2) {
                    if (loadMode == 1) {
                        gameActive = true;
                    }
                    loading = false;
                    interrupted = false;
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    statusText = "game lag";
                    // lagSuspended is set just before a shot state is pushed, so the soft keys are
                    // restored once on the first frame back here.
                    if (lagSuspended) {
                        lagSuspended = false;
                        setSoftKeys(-1, 131094);
                    }
                    stepActors();
                    cueStick.step();
                    // Checks run in a fixed order: pending dialogs, then panning to the active
                    // side, then the next shot step.
                    if (useInputQueue) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // Without a confirmed shot, a human waits for power (16) and an AI plans
                        // its shot (44). A confirmed shot goes to power-down (19).
                        if (!shotConfirmed) {
                            resetRound();
                            if (controllers[activePlayer] == -1) {
                                lagSuspended = true;
                                pushState(16);
                                return;
                            }
                            lagSuspended = true;
                            pushState(44);
                            return;
                        }
                        lagSuspended = true;
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    fromEnglish = false;
                    lagSuspended = false;
                    tableDirty = true;
                    aimSprite.removeFromList();
                    turnMarkers[previousPlayer].removeFromList();
                    // menuState 3 marks the lag. States 6 and 22 read it.
                    menuState = 3;
                    restoreLevel(131);
                    setupLag();
                    rackBalls();
                    setVec(spinOffset, 0, 0);
                    cueRaised = false;
                    canMove = false;
                    isBreakShot = true;
                    eightBall.setPosition(0, 0);
                    setRepaint(true);
                    cueStick.sprite.addToList();
                    cueStick.sprite.animIndex = 1;
                    cueStick.step();
                    shotCounter = 0;
                    setSoftKeys(-1, 131094);
                    savedPower = 0;
                    shotPower = 0;
                    setCharacterPoses(0, 0);
                    // The opponent's opening line is queued only when player 1 is AI-controlled.
                    if (controllers[1] != -1) {
                        queueMessage(917504 + opponentMessageOffsets[playerCharacters[1]], 1);
                    }
                    // gameMode 2 takes its matchType from player 1: 3 against the AI, 2 for two
                    // humans.
                    if (gameMode == 2) {
                        matchType = controllers[1] != -1 ? 3 : 2;
                    }
                    return;
                }
                if (phase == 2) {
                    cueStick.sprite.removeFromList();
                    aimSprite.removeFromList();
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    statusText = "game normal";
                    stepActors();
                    if (useInputQueue) {
                        if (!demoRunning && !isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // Puts back one pocketed ball per frame, highest number first. Its bit is
                        // cleared and state 58 is pushed, so the next update picks the next ball.
                        // Ball 0 is never handled here.
                        if (!demoRunning && hasPending) {
                            // put the highest pocketed ball back on a free spot of the spot line
                            int[] oldPos = new int[2];
                            int step = 106496;
                            for (int index = 15; index > 0; index--) {
                                if ((pocketedMask >> index & 1) != 0) {
                                    Actor ball = actorPool[index];
                                    int startY = -901120;
                                    setVec(oldPos, ball.posX, ball.posY);
                                    ball.posX = 966656;
                                    ball.posY = startY;
                                    // The ball is walked along a fixed x in steps of 106496 until
                                    // it no longer overlaps. From -901120 the steps run -794624,
                                    // -688128, .., -262144. That last value is at least -266240,
                                    // so the ball jumps to -1007616, the step turns negative, and
                                    // the search continues the other way.
                                    while (Actor.isOverlapping(ball)) {
                                        ball.posY += step;
                                        if (ball.posY >= -266240) {
                                            ball.posY = -1007616;
                                            step = -step;
                                        }
                                    }
                                    int finalY = ball.posY;
                                    ball.offTable = false;
                                    ball.settled = false;
                                    ball.pocket = null;
                                    ball.state = 3;
                                    ball.sprite.setAnimation(2);
                                    // The found spot is stored in savedPos and the ball is put
                                    // back where it was pocketed. State 58 then runs with this
                                    // ball as placingBall.
                                    setVec(ball.pos, ball.posX, ball.posY);
                                    ball.setPosition(oldPos[0], oldPos[1]);
                                    placingBall = ball;
                                    // nextState -1 makes state 58 pop back here when placement is
                                    // done, instead of pushing a follow-up state.
                                    nextState = -1;
                                    pocketedMask &= ~(1 << index);
                                    pushState(58);
                                    return;
                                }
                            }
                            // The loop finished without a return, so no pocketed bits are left.
                            // Reset the actors and stop respawning.
                            Actor.resetAll();
                            Object o = null;
                            hasPending = false;
                        }
                        // A placement request outside the break becomes ball-in-hand, which the
                        // next check turns into a placement.
                        if (placeRequested && !isBreakShot) {
                            placingBall = cueBall;
                            nextState = controllers[activePlayer] == -1 ? 8 : 43;
                            ballInHand = true;
                        }
                        if (ballInHand && !ballPlaced) {
                            resetRound();
                            placingBall = cueBall;
                            nextState = controllers[activePlayer] == -1 ? 8 : 43;
                            if (nextState == 43) {
                                // An AI placement pushes 43 by hand and runs only its enter phase
                                // here. State 43 searches for a free spot itself.
                                keyIndex++;
                                keyBuffer[keyIndex] = 43;
                                handleState(43, 0, false);
                                return;
                            }
                            // A human starts from the same fixed spot the AI uses on the break.
                            // After placement, state 58 pushes nextState 8 for free positioning.
                            setVec(cueBall.pos, 950272, -2441216);
                            pushState(58);
                            return;
                        }
                        // Without a confirmed shot, a human aims (9) and an AI plans (44).
                        // Otherwise power-down (19) follows and collision sounds are on.
                        if (!shotConfirmed) {
                            collisionSounds = false;
                            resetRound();
                            if (controllers[activePlayer] == -1) {
                                pushState(9);
                                return;
                            }
                            pushState(44);
                            return;
                        }
                        collisionSounds = true;
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    ballPlaced = false;
                    startGame();
                    return;
                }
                if (phase == 2) {
                    hideHud();
                    cleanupMatch();
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    statusText = "game challenge";
                    stepActors();
                    if (useInputQueue) {
                        // Interruptions open the pause screen, except while confirm 23 (the
                        // challenge intro question) is current.
                        if (interrupted && confirmId != 23) {
                            pushState(75);
                            return;
                        }
                        if (!isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        // The challenge intro question is asked once, when the challenge starts.
                        if (challengeIntroPending) {
                            challengeIntroPending = false;
                            confirmId = 23;
                            pushState(28);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        if (hasPending) {
                            int[] oldPos = new int[2];
                            int step = 106496;
                            for (int index = 15; index > 0; index--) {
                                if ((pocketedMask >> index & 1) != 0) {
                                    Actor ball = actorPool[index];
                                    int startY = -901120;
                                    setVec(oldPos, ball.posX, ball.posY);
                                    ball.posX = 966656;
                                    ball.posY = startY;
                                    while (Actor.isOverlapping(ball)) {
                                        ball.posY += step;
                                        if (ball.posY >= -266240) {
                                            ball.posY = -1007616;
                                            step = -step;
                                        }
                                    }
                                    int finalY = ball.posY;
                                    ball.offTable = false;
                                    ball.settled = false;
                                    ball.pocket = null;
                                    ball.state = 3;
                                    ball.sprite.setAnimation(2);
                                    setVec(ball.pos, ball.posX, ball.posY);
                                    ball.setPosition(oldPos[0], oldPos[1]);
                                    placingBall = ball;
                                    nextState = -1;
                                    pocketedMask &= ~(1 << index);
                                    pushState(58);
                                    return;
                                }
                            }
                            Actor.resetAll();
                            Object o = null;
                            hasPending = false;
                        }
                        if (ballInHand && !ballPlaced) {
                            placingBall = cueBall;
                            // Challenges are always played by a human: placement is followed by
                            // free positioning in state 8.
                            nextState = 8;
                            pushState(58);
                            return;
                        }
                        // Collision sounds are on only after a confirmed shot.
                        collisionSounds = shotConfirmed;
                        if (!shotConfirmed) {
                            resetRound();
                            pushState(9);
                            return;
                        }
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadChallenge();
                    return;
                }
                if (phase == 2) {
                    hideHud();
                    if (buttonSprites[0].isListed()) {
                        buttonSprites[0].removeFromList();
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    statusText = "game_end";
                    if (useInputQueue) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        // menuState 3 is the lag. Result 1 starts the normal game, and result 2
                        // plays the defeat music and asks confirm 25. Any other result re-racks
                        // and repeats the lag, or the coin toss for ruleChoice 1.
                        if (menuState == 3) {
                            redrawAll = true;
                            if (gameResult == 1) {
                                replaceState(4);
                                return;
                            }
                            if (gameResult == 2) {
                                stopAllSounds();
                                playEffect(3, true, 1);
                                confirmId = 25;
                                pushState(28);
                                return;
                            }
                            resetMatch();
                            swapState(ruleChoice == 1 ? 72 : 3);
                            return;
                        }
                        if (menuState == 56) {
                            popState();
                            return;
                        }
                        // replace the state under the top of the stack with the result screen
                        if (matchType != 1) {
                            // A side-0 win goes to victory, except in two-player versus. There,
                            // victory goes to whichever side is on view; any other outcome leads
                            // to the defeat screen.
                            if (winnerSide == 0 && matchType != 2) {
                                handleState(keyBuffer[keyIndex], 2, false);
                                keyBuffer[keyIndex--] = -1;
                                handleState(keyBuffer[keyIndex], 2, false);
                                keyBuffer[keyIndex] = 7;
                                handleState(7, 0, false);
                                return;
                            }
                            if (winnerSide == viewSide && matchType == 2) {
                                handleState(keyBuffer[keyIndex], 2, false);
                                keyBuffer[keyIndex--] = -1;
                                handleState(keyBuffer[keyIndex], 2, false);
                                keyBuffer[keyIndex] = 7;
                                handleState(7, 0, false);
                                return;
                            }
                            handleState(keyBuffer[keyIndex], 2, false);
                            keyBuffer[keyIndex--] = -1;
                            handleState(keyBuffer[keyIndex], 2, false);
                            keyBuffer[keyIndex] = 61;
                            handleState(61, 0, false);
                            return;
                        }
                        // In the tournament the money animation (57) runs first and returns here
                        // with paymentDone set.
                        if (!paymentDone) {
                            pushState(57);
                            return;
                        }
                        if (winnerSide == 0) {
                            swapState(7);
                            return;
                        }
                        handleState(keyBuffer[keyIndex], 2, false);
                        keyBuffer[keyIndex--] = -1;
                        handleState(keyBuffer[keyIndex], 2, false);
                        keyBuffer[keyIndex] = 61;
                        handleState(61, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    cueStick.sprite.animIndex = 1;
                    // gameResult is relative to the player whose turn it is. The result is 1 for a
                    // win by activePlayer and 2 for a loss. Side 0 therefore wins when player 0 is
                    // active with result 1, or when player 1 is active with result 2.
                    if (activePlayer == 0 && gameResult == 1 || activePlayer == 1 && gameResult == 2) {
                        winnerSide = 0;
                    } else {
                        winnerSide = 1;
                    }
                    // Win and loss lines come from the opponent only after the lag, for matchTypes
                    // 0 and 1 (and 4 below).
                    if (menuState != 3 && (matchType == 1 || matchType == 0)) {
                        if (winnerSide == 0) {
                            queueMessage(917506 + opponentMessageOffsets[playerCharacters[1]], 1);
                        } else {
                            queueMessage(917505 + opponentMessageOffsets[playerCharacters[1]], 1);
                        }
                    }
                    if (menuState != 3 && matchType == 4) {
                        if (winnerSide == 0) {
                            queueMessage(917507 + opponentMessageOffsets[playerCharacters[1]], 1);
                        } else {
                            queueMessage(917508 + opponentMessageOffsets[playerCharacters[1]], 1);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    setCharacterPoses(0, 0);
                    cueStick.sprite.removeFromList();
                    hideCharacters();
                    // The tutorial keeps its match set up when the end state is left.
                    if (matchType != 5) {
                        cleanupMatch();
                    }
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    statusText = "game victor";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (useInputQueue && ((keyState & ~prevKeyState) != 0 || timerExpired())) {
                        applyEffect(selectedProfile, matchType);
                        switch (matchType) {
                            case 0:
                                resultBanner.removeFromList();
                                if (unlockCharacter(playerCharacters[1], false)) {
                                    saveSettings();
                                    swapState(64);
                                    return;
                                }
                                confirmId = 29;
                                pushState(28);
                                return;
                            case 1:
                                resultBanner.removeFromList();
                                // Tournament progress: entry 4 >> 1 is the level, so each level
                                // spans two increments. A counter of 15 is still level 7, and 16
                                // reaches level 8, which unlocks the tournament end once.
                                if (++profileStats[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                    hideHud();
                                    profileStats[selectedProfile][0] = 4;
                                    tournamentUnlocked = true;
                                    textMode = 1;
                                    confirmToContinue = true;
                                    saveProfile(selectedProfile);
                                    saveSettings();
                                    nextState = 66;
                                    replaceState(2);
                                    return;
                                }
                                // Retries are refilled to 3 and stored in profile entry 5.
                                retriesLeft = 3;
                                profileStats[selectedProfile][5] = retriesLeft;
                                startStoryMatch();
                                // The cash screen is shown once. After that, a tournament win
                                // continues in the common code after the switch.
                                if (!cashShown) {
                                    cashShown = true;
                                    swapState(67);
                                    return;
                                }
                                break;
                            case 2:
                            case 3:
                                resultBanner.removeFromList();
                                confirmId = 29;
                                pushState(28);
                                return;
                            case 4:
                                break;
                            case 5:
                                resultBanner.removeFromList();
                                replaceState(37);
                                return;
                            default:
                                return;
                        }
                        // Reached by matchType 4, and by matchType 1 once the cash screen has been
                        // shown.
                        retriesLeft = 3;
                        resultBanner.removeFromList();
                        if (gameMode == 1) {
                            if (++profileStats[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                // Undoes the increment made in the test above, so the counter
                                // keeps its old value on this path.
                                profileStats[selectedProfile][4]--;
                                hideHud();
                                profileStats[selectedProfile][0] = 4;
                                tournamentUnlocked = true;
                                textMode = 1;
                                confirmToContinue = true;
                                saveProfile(selectedProfile);
                                saveSettings();
                                nextState = 66;
                                replaceState(2);
                                return;
                            }
                            profileStats[selectedProfile][5] = 3;
                            startStoryMatch();
                            loadMode = 1;
                            replaceState(2);
                            return;
                        }
                        // Moves on to the next challenge only if its bit in unlockedChallenges is
                        // set. Otherwise the index is restored and the challenge list opens.
                        if ((unlockedChallenges & 1 << ++selectedLevel) == 0) {
                            selectedLevel--;
                            menuId = 3;
                            replaceState(38);
                            return;
                        }
                        variantType = 3;
                        nextState = 5;
                        loadMode = 1;
                        // Challenges 6 and up give player 1 character selectedLevel - 6. Player 0
                        // uses character 4 in challenge 6 and character 0 otherwise.
                        if (selectedLevel >= 6) {
                            activePlayer = 1;
                            characterSprites[playerCharacters[activePlayer]].removeFromList();
                            selectCharacter(selectedLevel - 6);
                        }
                        activePlayer = 0;
                        previousPlayer = 1;
                        characterSprites[playerCharacters[activePlayer]].removeFromList();
                        selectCharacter(selectedLevel == 6 ? 4 : 0);
                        replaceState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    setSoftKeys(-1, 131093);
                    stopAllSounds();
                    playEffect(2, true, 1);
                    showVictory();
                    return;
                }
                if (phase == 2) {
                    if (gameMode == 1) {
                        saveProfile(selectedProfile);
                        saveSettings();
                    }
                    hideHud();
                    clearTimer();
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    statusText = "Scratch";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // The scratch label blinks on bit 3 of the frame counter, 8 frames shown and 8
                    // hidden.
                    if ((frameTicks & 8) != 0) {
                        scratchLabel.addToList();
                    } else {
                        scratchLabel.removeFromList();
                    }
                    // First frame back from the in-game menu: the frozen sprites are released
                    // again.
                    if (scratchMenuOpened) {
                        scratchMenuOpened = false;
                        cueBall.sprite.dynamic = false;
                        placementMarker.sprite.dynamic = false;
                    }
                    // Pending dialogs come before placement, except in the demo.
                    if (!demoRunning && !isQueueEmpty()) {
                        scratchLabel.removeFromList();
                        pushState(40);
                        return;
                    }
                    stepActors();
                    fadeColor();
                    // Held movement speeds up by 4096 per frame up to 65536, so from 16384 the cap
                    // is reached after 12 frames. Releasing resets the speed to 16384.
                    if (moveBallByKeys()) {
                        moveSpeed = Math.min(moveSpeed + 4096, 65536);
                    } else {
                        moveSpeed = 16384;
                    }
                    cueBall.step();
                    placementMarker.step();
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            scratchMenuOpened = true;
                            cueBall.sprite.dynamic = true;
                            placementMarker.sprite.dynamic = true;
                            scratchLabel.removeFromList();
                            pushState(26);
                            return;
                        }
                        // Read as (new press of keyMasks[0] and no overlap) or demoRunning. The
                        // demo places the ball at once, even where it overlaps.
                        if ((keyState & ~prevKeyState & keyMasks[0]) != 0 && !Actor.isOverlapping(cueBall) || demoRunning) {
                            placementMarker.sprite.setAnimation(0);
                            playSound(10, false, 1);
                            ballPlaced = true;
                            aimDirty = true;
                            popState();
                            return;
                        }
                        // keyMasks[18] is read as held, not newly pressed, and is ignored under
                        // rules 1.
                        if (variantType != 1 && (keyState & keyMasks[18]) != 0) {
                            scratchLabel.removeFromList();
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    resetGameState();
                    scratchLabel = allocSprite(wrapText(getString(131074), 88));
                    scratchLabel.setState(39, 58 + tableX, 170 + tableY, -99, -99, 1, 8, 2, false);
                    return;
                }
                if (phase == 2) {
                    scratchMenuOpened = false;
                    freeSprite(scratchLabel);
                    cueBall.sprite.setLayer(1, -1);
                    cueStick.step();
                    if (placeRequested) {
                        placeRequested = false;
                        setRepaint(true);
                        cueStick.sprite.addToList();
                    }
                    // A settled marker lets state 58, which pushed this state, pop on its next
                    // update.
                    placementMarker.settled = true;
                    ballPlaced = true;
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    statusText = "set target";
                    // The game state below updates without input first.
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (useInputQueue) {
                        // aimSuspended is set before each push from here. The first frame back
                        // clears it and releases the cue.
                        if (aimSuspended) {
                            aimDirty = true;
                            aimSuspended = false;
                            cueStick.sprite.dynamic = false;
                        }
                        if (!demoRunning && !isQueueEmpty()) {
                            aimSuspended = true;
                            cueBall.sprite.dynamic = true;
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            aimSuspended = true;
                            cueBall.sprite.dynamic = true;
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // A placement requested during aim keeps the cue ball where it is:
                        // savedPos is its current position.
                        if (placeRequested && ballInHand) {
                            cueBall.pos[0] = cueBall.posX;
                            cueBall.pos[1] = cueBall.posY;
                            placingBall = cueBall;
                            aimSuspended = true;
                            pushState(58);
                            return;
                        }
                        // Tutorial hint. In lesson 4, when the action is not yet done, the entry
                        // after next is queued and tutorialMessage ends unchanged; when it is
                        // done, it moves on by 2. For example, from 3 and not done, entry 5 is
                        // queued and the index stays 3; once done, entry 6 is queued and the index
                        // becomes 5.
                        if (hintShown && hintStage > 0) {
                            if (lessonIndex == 4) {
                                if (hintStage != 3) {
                                    tutorialMessage += 2;
                                    if (!tutorialActionDone) {
                                        tutorialMessage--;
                                        queueMessage(lessonSetup[lessonIndex][1 + tutorialMessage], 1);
                                        setVec(aimBuffer, 0, 1);
                                        aimDirty = true;
                                        tutorialMessage--;
                                    } else {
                                        queueMessage(lessonSetup[lessonIndex][1 + tutorialMessage], 1);
                                        allowedKeys = keyMasks[1] | keyMasks[7] | keyMasks[14];
                                        hintStage = 3;
                                        tutorialActionDone = false;
                                    }
                                } else {
                                    tutorialMessage += 2;
                                    if (!tutorialActionDone) {
                                        tutorialMessage--;
                                        queueMessage(lessonSetup[lessonIndex][1 + tutorialMessage], 1);
                                        tutorialMessage--;
                                        setVec(aimBuffer, actorPool[2].posX - cueBall.posX, actorPool[2].posY - cueBall.posY);
                                        aimDirty = true;
                                    } else {
                                        queueMessage(lessonSetup[lessonIndex][1 + tutorialMessage], 1);
                                        allowedKeys = 0;
                                        hintStage = 0;
                                    }
                                }
                            } else {
                                // Other lessons step one message forward and end the hint.
                                tutorialMessage++;
                                queueMessage(lessonSetup[lessonIndex][1 + tutorialMessage], 1);
                                hintStage = 0;
                            }
                            hintShown = false;
                            aimSuspended = true;
                            cueBall.sprite.dynamic = true;
                            pushState(40);
                            return;
                        }
                        // Cheat mode toggles on a fixed key bit, not a keyMasks entry, and only
                        // after cheats have been enabled.
                        if (cheatsEnabled && (keyState & ~prevKeyState & 0x800) != 0) {
                            cheatMode = !cheatMode;
                        }
                        if (cheatMode) {
                            if ((keyState & ~prevKeyState & 2) != 0) {
                                setRepaint(true);
                                cheatMode = false;
                                ballInHand = true;
                                ballPlaced = false;
                                placeRequested = true;
                                placementMarker.posX = cueBall.posX;
                                placementMarker.posY = cueBall.posY;
                                placementMarker.pos[0] = cueBall.pos[0];
                                placementMarker.pos[1] = cueBall.pos[1];
                                swapState(58);
                                return;
                            }
                            // Cheat keys end the game as a win (result 1) or a loss (result 2) for
                            // the active player.
                            if ((keyState & ~prevKeyState & 8) != 0) {
                                redrawAll = true;
                                cheatMode = false;
                                gameResult = 1;
                                swapState(6);
                                return;
                            }
                            if ((keyState & ~prevKeyState & 0x10) != 0) {
                                redrawAll = true;
                                cheatMode = false;
                                gameResult = 2;
                                swapState(6);
                                return;
                            }
                            // forceWin makes the shot end skip evaluateShot.
                            if ((keyState & ~prevKeyState & 4) != 0) {
                                redrawAll = true;
                                cheatMode = false;
                                if (!cheatWinUsed) {
                                    cheatWinUsed = false;
                                    shotConfirmed = true;
                                    forceWin = true;
                                }
                                popState();
                                return;
                            }
                            if ((keyState & ~prevKeyState & 0x20) != 0) {
                                redrawAll = true;
                                cheatMode = false;
                                for (int item = 0; item < 9; item++) {
                                    unlockCharacter(item, false);
                                }
                                saveSettings();
                                playSound(8, true, 1);
                            }
                        } else {
                            // The demo goes straight to power-up.
                            if ((keyState & ~prevKeyState & keyMasks[0]) != 0 || demoRunning) {
                                swapState(17);
                                return;
                            }
                            if ((keyState & ~prevKeyState & keyMasks[17]) != 0 && !englishLocked) {
                                swapState(10);
                                return;
                            }
                            if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                                if (aimHint != null) {
                                    aimHint.removeFromList();
                                }
                                aimSuspended = true;
                                cueBall.sprite.dynamic = true;
                                pushState(26);
                                return;
                            }
                            // Back in the tutorial without tutorialActive returns to the lesson
                            // list. With ball in hand, it requests a placement, which is picked up
                            // next frame.
                            if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                                if (matchType == 5 && !tutorialActive) {
                                    menuId = 10;
                                    replaceState(38);
                                    return;
                                }
                                if (ballInHand) {
                                    placeRequested = true;
                                }
                            }
                            if (variantType != 1 && (keyState & keyMasks[18]) != 0) {
                                aimSuspended = true;
                                pushState(42);
                                return;
                            }
                        }
                    }
                    // The ball-in-hand soft key is put back if another screen cleared it.
                    if (ballInHand && !hasSoftKey(0)) {
                        setSoftKeys(131095, 131094);
                    }
                    if (!cheatMode) {
                        // The aim moved on the previous frame is redrawn once, before this frame's
                        // input is read.
                        if (aimMoved) {
                            updateAimLine();
                        }
                        aimMoved = false;
                        // Held rotation speeds up by 4096 per frame, up to 65536 after 15 frames.
                        // Any frame without aim movement drops it back to 4096.
                        if (isKeyPressedOrRepeated(keyMasks[12])) {
                            aimMoved = true;
                            rotateAim(aimSpeed);
                        } else if (isKeyPressedOrRepeated(keyMasks[13])) {
                            aimMoved = true;
                            rotateAim(-aimSpeed);
                        } else if ((keyState & ~prevKeyState & keyMasks[14]) != 0) {
                            if ((allowedKeys & keyMasks[14]) != 0) {
                                tutorialActionDone = true;
                            }
                            // keyMasks[14] turns the aim by the fixed amount 2097152 per press.
                            // keyMasks[15] and keyMasks[16] nudge it by one step.
                            aimMoved = true;
                            rotateAim(2097152);
                        } else if ((keyState & ~prevKeyState & keyMasks[15]) != 0) {
                            if ((allowedKeys & keyMasks[15]) != 0) {
                                tutorialActionDone = true;
                            }
                            aimMoved = true;
                            cycleTarget(1);
                        } else if ((keyState & ~prevKeyState & keyMasks[16]) != 0) {
                            if ((allowedKeys & keyMasks[16]) != 0) {
                                tutorialActionDone = true;
                            }
                            aimMoved = true;
                            cycleTarget(-1);
                        }
                        if (aimMoved) {
                            aimSprite.animIndex = 0;
                            aimDirty = true;
                            aimSpeed = Math.min(aimSpeed + 4096, 65536);
                            cueStick.step();
                        } else {
                            aimSpeed = 4096;
                        }
                    }
                    // The aim hint shows on the break under rules 0 and 1, and on every shot under
                    // rules 2, when a hint frame is set.
                    if ((isBreakShot && (variantType == 0 || variantType == 1) || variantType == 2) && objectBall != 0) {
                        if (aimHint == null) {
                            aimHint = new Sprite();
                            aimHint.setState(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        aimHint.frame = (short) objectBall;
                        // The hint blinks every other frame, but only for a human; for an AI it
                        // keeps its last visibility.
                        if (controllers[activePlayer] == -1) {
                            if ((frameTicks & 1) == 0) {
                                aimHint.addToList();
                            } else {
                                aimHint.removeFromList();
                            }
                        }
                        aimHint.dirty = true;
                    }
                    return;
                }
                if (phase == 0) {
                    tutorialActionDone = false;
                    aimDirty = true;
                    aimSuspended = false;
                    // Soft keys: no ball in hand, ball in hand, and tutorial. An active tutorial
                    // keeps its current keys.
                    if (!ballInHand && matchType != 5) {
                        setSoftKeys(-1, 131094);
                    } else if (matchType != 5) {
                        setSoftKeys(131095, 131094);
                    } else if (!tutorialActive) {
                        setSoftKeys(131089, 131094);
                    }
                    canContinue = false;
                    forceWin = false;
                    resetRound();
                    setBallSpritesState(true, true, true, false);
                    turnMarkers[0].removeFromList();
                    turnMarkers[1].removeFromList();
                    cueStick.sprite.addToList();
                    cueStick.step();
                    aimSprite.animIndex = 0;
                    aimSprite.addToList();
                    cueBall.sprite.dynamic = false;
                    fromEnglish = false;
                    collectTargets();
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    placementActive = false;
                    tutorialActionDone = false;
                    aimSuspended = false;
                    if (aimHint != null && aimHint.isListed()) {
                        aimHint.removeFromList();
                    }
                    aimSprite.removeFromList();
                    cueBall.sprite.dynamic = true;
                    cueStick.sprite.animIndex = 1;
                    setRepaint(true);
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    statusText = "set english";
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (!hasSoftKey(0)) {
                        setSoftKeys(131098, 131094);
                    }
                    // Only one english direction applies per frame, in the order right, left, up,
                    // down, at 16384 per frame.
                    if (isKeyPressedOrRepeated(keyMasks[22])) {
                        moveSpinOffset(16384, 0);
                    } else if (isKeyPressedOrRepeated(keyMasks[21])) {
                        moveSpinOffset(-16384, 0);
                    } else if (isKeyPressedOrRepeated(keyMasks[19])) {
                        moveSpinOffset(0, -16384);
                    } else if (isKeyPressedOrRepeated(keyMasks[20])) {
                        moveSpinOffset(0, 16384);
                    }
                    if (useInputQueue) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            pushState(26);
                            return;
                        }
                        // Back or the english key leaves the english panel and returns to aim.
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0 || (keyState & ~prevKeyState & keyMasks[17]) != 0) {
                            englishPanel.removeFromList();
                            cueStick.sprite.dynamic = false;
                            aimSprite.dynamic = false;
                            cueBall.sprite.dynamic = false;
                            overlayActive = false;
                            fromEnglish = false;
                            redrawAll = true;
                            swapState(9);
                            return;
                        }
                        // Toggling the english display in tutorial lesson 3 at message 1 queues
                        // the matching tip.
                        if ((keyState & ~prevKeyState & keyMasks[23]) != 0 && !englishToggleLocked) {
                            cueRaised = !cueRaised;
                            if (menuState == 56 && lessonIndex == 3 && cueRaised && tutorialMessage == 1) {
                                queueMessage(65557, englishPanel.isListed() ? 2 : 1);
                            }
                            englishPanel.dirty = true;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[0]) != 0) {
                            englishPanel.removeFromList();
                            overlayActive = false;
                            swapState(17);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    setSoftKeys(131098, 131094);
                    showEnglishControls();
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    statusText = "wait power";
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    cueStick.step();
                    if (useInputQueue) {
                        // Lag shots have no aiming: the fire key goes straight to power-up.
                        if ((keyState & ~prevKeyState & keyMasks[0]) != 0) {
                            swapState(17);
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            pushState(26);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shotPower = 0;
                    cueBall.sprite.dirty = true;
                    setRepaint(true);
                    paused = false;
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    statusText = "power up";
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (powerMenuOpened) {
                        setSoftKeys(131098, 131094);
                        powerMenuOpened = false;
                        turnMarkers[activePlayer].addToList();
                        cueStick.sprite.dynamic = false;
                    }
                    if (useInputQueue) {
                        // In the demo the shot fires automatically after 25 frames.
                        if (demoRunning) {
                            autoPowerFrames++;
                        }
                        // Confirming pops back to the game state, which sees shotConfirmed and
                        // pushes power-down (19).
                        if ((keyState & ~prevKeyState & keyMasks[0]) != 0 || autoPowerFrames == 25) {
                            shotConfirmed = true;
                            autoPowerFrames = 0;
                            popState();
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            powerMenuOpened = true;
                            turnMarkers[activePlayer].removeFromList();
                            cueStick.sprite.dynamic = true;
                            pushState(26);
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            shotPower = 0;
                            cueStick.step();
                            redrawAll = true;
                            // Back from power returns to the english screen if the shot came from
                            // there. Otherwise the pop lets the game state push the aim state
                            // again.
                            if (fromEnglish) {
                                cueBall.sprite.dynamic = true;
                                swapState(10);
                                return;
                            }
                            // Resetting the tutorial stage makes state 56 push the aim state again
                            // instead of power-down.
                            if (matchType == 5) {
                                tutorialStage = 0;
                            }
                            popState();
                            return;
                        }
                    }
                    cueStick.step();
                    // savedPower follows the live power every frame, so it holds the last value
                    // when the shot is confirmed.
                    updatePowerMeter();
                    savedPower = shotPower;
                    paused = false;
                    return;
                }
                if (phase == 0) {
                    poweringUp = true;
                    powerMenuOpened = false;
                    setSoftKeys(131098, 131094);
                    turnMarkers[activePlayer].dynamic = false;
                    turnMarkers[activePlayer].addToList();
                    cueStick.sprite.animIndex = 5;
                    powerRising = true;
                    shotPower = 0;
                    cueStick.step();
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    cueStick.sprite.animIndex = 1;
                    paused = true;
                    poweringUp = false;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    statusText = "power down";
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (powerDownMenuOpened) {
                        cueStick.sprite.animIndex = 4;
                        turnMarkers[activePlayer].dynamic = false;
                        powerDownMenuOpened = false;
                    }
                    cueStick.step();
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            powerDownMenuOpened = true;
                            cueStick.sprite.animIndex = 0;
                            turnMarkers[activePlayer].dynamic = true;
                            pushState(26);
                            return;
                        }
                        // The strike happens once cueRetract has come down to 53248. It starts at
                        // 131072 and is restored to that value when the shot ends.
                        if (cueRetract <= 53248) {
                            // Above 8192 the hard strike sound plays. A human break above 15485
                            // with no foul also sets breakEffect 8 and restarts the comment timer.
                            // Softer shots clear breakEffect.
                            if (shotPower > 8192) {
                                if (controllers[activePlayer] == -1 && isBreakShot && shotPower > 15485 && !canContinue) {
                                    breakEffect = 8;
                                    commentTimer = 0;
                                }
                                playSound(14, true, 1);
                            } else {
                                breakEffect = 0;
                                playSound(15, true, 1);
                            }
                            swapState(21);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    turnMarkers[activePlayer].dynamic = false;
                    // hardShot is set for a saved power of 13108 or more and cleared again when
                    // this state is left.
                    if (savedPower >= 13108) {
                        hardShot = true;
                    }
                    powerDownMenuOpened = false;
                    cueStick.sprite.animIndex = 4;
                    setSoftKeys(-1, 131094);
                    return;
                }
                if (phase == 2) {
                    shotPower = 0;
                    cueStick.sprite.animIndex = 10;
                    aimSprite.removeFromList();
                    aimSprite.dynamic = false;
                    shotDelay = 750;
                    redrawAll = true;
                    nameLabels[0].dynamic = true;
                    nameLabels[0].dirty = true;
                    buttonSprites[0].dirty = true;
                    buttonSprites[1].dynamic = true;
                    nameLabels[1].dynamic = true;
                    nameLabels[1].dirty = true;
                    buttonSprites[1].dirty = true;
                    hardShot = false;
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    statusText = "play shot";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    updateShot();
                    if (shotMenuOpened) {
                        shotMenuOpened = false;
                        // After the menu, only balls still moving are released. Settled ones stay
                        // frozen.
                        for (int index = 0; index < 16; index++) {
                            if (!actorPool[index].settled) {
                                actorPool[index].sprite.dynamic = false;
                            }
                        }
                        turnMarkers[activePlayer].addToList();
                        setRepaint(true);
                        if (breakEffect <= 0) {
                            breakCommentShown = true;
                        }
                    }
                    if (cueStick.sprite.animIndex == 11) {
                        cueStick.sprite.animIndex = 0;
                        cueStick.sprite.removeFromList();
                    } else if (cueStick.sprite.animIndex != 0) {
                        cueStick.step();
                    }
                    // Collision sounds come on 600 ms after the shot started.
                    if (!collisionSounds && shotStartTime + 600L <= currentTime) {
                        collisionSounds = true;
                    }
                    // movingCount is cleared before simulate so the simulation counts the balls
                    // still moving. A count of 0 ends the shot below.
                    Actor.movingCount = 0;
                    Actor.simulate(50);
                    // check one ball per frame for leaving the table
                    int index = frameTicks & 0xf;
                    Actor ball = actorPool[index];
                    // A ball is out when its centre ± 53248 passes x 0..1933312 or negated y
                    // -32768..3391488. It is stopped once and hidden; offTable keeps this from
                    // repeating.
                    if ((ball.posX + 53248 < 0 || ball.posX - 53248 > 1933312 || -ball.posY + 53248 < -32768
                            || -ball.posY - 53248 > 3391488) && !ball.offTable) {
                        ball.offTable = true;
                        ball.sprite.removeFromList();
                        ball.velocity[0] = 0;
                        ball.velocity[1] = 0;
                        ball.spin = 0;
                    }
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            shotMenuOpened = true;
                            setBallSpritesState(true, true, false, false);
                            turnMarkers[activePlayer].removeFromList();
                            breakCommentShown = false;
                            pushState(26);
                            return;
                        }
                        // All balls stopped: the shot ends and the shot-end state evaluates it.
                        if (Actor.movingCount == 0) {
                            setBallSpritesState(true, true, true, false);
                            endShot();
                            swapState(22);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shotIdle = false;
                    commentTimer = 0;
                    shotMenuOpened = false;
                    setSoftKeys(-1, 131094);
                    shotRunning = true;
                    trailsOn = true;
                    if (isBreakShot) {
                        collisionSounds = true;
                    }
                    Actor.resetAll();
                    firstContactMade = false;
                    redrawAll = true;
                    breakCommentShown = false;
                    shotCounter = 0;
                    lagRailHits = 0;
                    strikeBall(cueBall, false);
                    setBallSpritesState(false, true, false, false);
                    legalHit = false;
                    ballInHand = false;
                    return;
                }
                if (phase == 2) {
                    commentTimer = 0;
                    shotRunning = false;
                    trailsOn = false;
                    breakCommentShown = false;
                    cueStick.sprite.animIndex = 0;
                    cueStick.sprite.removeFromList();
                    breakEffect = 0;
                    shotIdle = true;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    statusText = "shot end";
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (useInputQueue) {
                        if (!shotEndMenu) {
                            if (demoRunning) {
                                demoRunning = false;
                                musicOn = savedMusic;
                                demoOverlay = false;
                                // End of demo: every state above the bottom is left and dropped,
                                // and the bottom slot becomes state 1 with the saved music setting
                                // restored.
                                while (keyIndex > 0) {
                                    handleState(keyBuffer[keyIndex], 2, false);
                                    keyBuffer[keyIndex--] = -1;
                                }
                                handleState(keyBuffer[keyIndex], 2, false);
                                keyBuffer[keyIndex] = 1;
                                handleState(1, 0, false);
                                return;
                            }
                            // The end-of-frame animation (55) runs only after the break, and never
                            // in challenges or the tutorial.
                            if (hasMessages) {
                                if (matchType != 4 && canMove && matchType != 5) {
                                    pushState(55);
                                    return;
                                }
                                shotResultOverlay.removeFromList();
                                shotResultOverlay = null;
                                hasMessages = false;
                            }
                            // Group choice under rules 1. A human on view is asked (confirm 42);
                            // an AI side picks at random below.
                            if (justLost && controllers[viewSide] == -1 && variantType == 1 && gameResult == 0) {
                                justLost = false;
                                confirmId = 42;
                                pushState(28);
                                return;
                            }
                            if (justLost && controllers[viewSide] != -1 && variantType == 1 && gameResult == 0) {
                                justLost = false;
                                // choice is 0 or 1, and the other side gets the remaining group.
                                int choice = randomInt(2);
                                assignGroups(choice, 1 - choice);
                                queueMessage(choice == 1 ? 65615 : 65614, 1);
                            }
                            if (!isQueueEmpty()) {
                                pushState(40);
                                return;
                            }
                            if (viewSide != activePlayer) {
                                viewSide = activePlayer;
                                pushState(65);
                                return;
                            }
                            // Message 65597 is shown once per player, when bit 0x100 of that
                            // player's first flag word is set: the shot end that cleared the
                            // player's group set it with the pending flag.
                            if (eightBallMessagePending[activePlayer] && (playerBallMasks[(activePlayer << 2) + 0] & 0x100) != 0) {
                                eightBallMessagePending[activePlayer] = false;
                                queueMessage(65597, 0);
                            }
                            // The ball-in-hand question after a break without a legal hit is asked
                            // only of a human under rules 1. The prompt is re-armed each time a
                            // shot ends.
                            if (ballInHandPrompt && ballInHand && controllers[activePlayer] == -1 && variantType == 1 && !legalHit && isBreakShot && gameResult == 0) {
                                ballInHandPrompt = false;
                                confirmId = 43;
                                pushState(28);
                                return;
                            }
                            if (ballInHandPrompt && ballInHand && controllers[activePlayer] != -1 && variantType == 1 && gameResult == 0) {
                                ballInHandPrompt = false;
                            }
                            if (callPocketPrompt && controllers[activePlayer] == -1 && gameResult == 0) {
                                confirmId = 31;
                                pushState(28);
                                return;
                            }
                            if (callPocketPrompt && controllers[activePlayer] != -1 && gameResult == 0) {
                                callPocketPrompt = false;
                                callPocketEnabled = false;
                            }
                            if (hovering && controllers[activePlayer] == -1 && !canExit && gameResult == 0) {
                                confirmId = 32;
                                pushState(28);
                                return;
                            }
                            if (canExit && controllers[activePlayer] != -1 && gameResult == 0) {
                                hovering = false;
                                canExit = false;
                                turnMarkers[activePlayer].removeFromList();
                                nextPlayer();
                            } else if (matchType == 4 && challengeProgress && countdown > 0) {
                                buttonSprites[0].frame = (short) countdown;
                                buttonSprites[0].dirty = true;
                                challengeProgress = false;
                                setRepaint(true);
                            }
                            // First pass through the lag: the second lag ball is placed 106496 +
                            // 16384 to the right of the cue ball, and popping back to state 3
                            // starts the next lag shot.
                            if (menuState == 3) {
                                tableDirty = true;
                                if (!canMove && !lagSecondShot) {
                                    lagSecondShot = true;
                                    eightBall.setPosition(cueBall.posX + 106496 + 16384, cueBall.posY);
                                    restoreLevel(131);
                                    eightBall.step();
                                    eightBall.settled = false;
                                    eightBall.offTable = false;
                                    eightBall.sprite.addToList();
                                    setupLag();
                                    cueStick.sprite.addToList();
                                    popState();
                                    return;
                                }
                            }
                            // The tutorial ends each shot with one of the lesson's last two
                            // entries: with length 6, result 1 queues entry 4 and any other result
                            // queues entry 5.
                            if (matchType == 5) {
                                int length = lessonSetup[lessonIndex].length;
                                int fromEnd = gameResult == 1 ? 2 : 1;
                                queueMessage(lessonSetup[lessonIndex][length - fromEnd], 1);
                            }
                            if (gameResult != 0) {
                                swapState(6);
                                return;
                            }
                            // Pops only when no dialog is pending. Otherwise the dialog state is
                            // pushed on the next update.
                            if (isQueueEmpty()) {
                                popState();
                                return;
                            }
                        } else {
                            // The question was put aside with its third option. Back reopens it
                            // with the same confirmId, and keyMasks[18] still shows the ball
                            // numbers.
                            if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                                shotEndMenu = false;
                                pushState(28);
                                return;
                            }
                            if (variantType != 1 && (keyState & keyMasks[18]) != 0) {
                                pushState(42);
                                return;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // A cheat win and a pending push-out skip shot evaluation.
                    if (!forceWin && !canExit) {
                        evaluateShot();
                    }
                    // The group icon switches to frame 8 when the player's first flag word is
                    // exactly 256, outside the lag and under rules 0 or 1.
                    if (menuState != 3 && (variantType == 0 || variantType == 1) && playerBallMasks[(activePlayer << 2) + 0] == 256 && buttonSprites[activePlayer].frame != 8) {
                        buttonSprites[activePlayer].frame = 8;
                    }
                    ballInHandPrompt = true;
                    challengeProgress = isValidLevel();
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    // Clearing shotConfirmed makes the game state below start a new aim when this
                    // state pops.
                    cueRetract = 131072;
                    shotConfirmed = false;
                    afterShot();
                    challengeProgress = false;
                    return;
                }
                return;
            case 26:
                if (phase == 1) {
                    statusText = "Menu in game";
                    // A rebuild request reopens the in-game menu with its soft keys.
                    if (menuNeedsRebuild) {
                        setScreen(1);
                        setSoftKeys(131089, 131090);
                        setRepaint(true);
                        menuDirty = true;
                    }
                    moveSelection(false, false);
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            popState();
                            return;
                        }
                        // Menu items: 0 resume, 1 cue menu, 2 help, 3 confirm 33, 4 confirm 27, 5
                        // confirm 30.
                        if ((keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            if (blinkIndex == 0) {
                                popState();
                                return;
                            }
                            if (blinkIndex == 1) {
                                hideMenus();
                                blinkIndex = 6;
                                menuId = 6;
                                pushState(38);
                                return;
                            }
                            if (blinkIndex == 2) {
                                hideMenus();
                                menuId = 7;
                                pushState(29);
                                return;
                            }
                            if (blinkIndex == 3) {
                                hideMenus();
                                confirmId = 33;
                                pushState(28);
                                return;
                            }
                            if (blinkIndex == 4) {
                                hideMenus();
                                confirmId = 27;
                                pushState(28);
                                return;
                            }
                            if (blinkIndex == 5) {
                                hideMenus();
                                confirmId = 30;
                                pushState(28);
                                return;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = false;
                    englishWasVisible = false;
                    // The english panel and the AI indicator are hidden while the menu is open,
                    // and their visibility is remembered for the leave phase.
                    if (englishPanel != null && englishPanel.isListed()) {
                        overlayActive = false;
                        englishWasVisible = true;
                        englishPanel.dynamic = true;
                        englishPanel.removeFromList();
                    }
                    cueStick.sprite.dynamic = true;
                    aimSprite.dynamic = true;
                    cueBall.sprite.dynamic = true;
                    if (aiThinkingSprite != null && aiThinkingSprite.isListed()) {
                        aiThinkingWasVisible = true;
                        aiThinkingSprite.removeFromList();
                    }
                    stepActors();
                    menuDirty = true;
                    setScreen(1);
                    // The table under the menu is captured here and restored when the menu is
                    // left.
                    saveSoftKeys();
                    setSoftKeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    if (englishWasVisible) {
                        overlayActive = true;
                        englishPanel.addToList();
                        englishWasVisible = false;
                        aimSprite.removeFromList();
                    }
                    if (aiThinkingWasVisible) {
                        aiThinkingWasVisible = false;
                        aiThinkingSprite.addToList();
                    }
                    cueStick.sprite.dynamic = false;
                    aimSprite.dynamic = false;
                    cueBall.sprite.dynamic = false;
                    restoreSoftKeys();
                    if (!menuNeedsRebuild) {
                        hideMenus();
                    }
                    redrawAll = true;
                    menuClosed = false;
                    if (scratchMenuOpened) {
                        cueBall.sprite.dynamic = false;
                        placementMarker.sprite.dynamic = false;
                    }
                    // If the shot is still rolling below, the aim and cue stay hidden.
                    if (keyBuffer[keyIndex - 1] == 21) {
                        aimSprite.removeFromList();
                        cueStick.sprite.removeFromList();
                        setBallSpritesState(false, true, false, false);
                    }
                    // With the english panel open, the cue and ball stay frozen.
                    if (englishPanel.isListed()) {
                        cueBall.sprite.dynamic = true;
                        cueStick.sprite.dynamic = true;
                        englishPanel.dirty = true;
                    }
                    updateVisibility();
                    setRepaint(true);
                    interrupted = false;
                    gameActive = true;
                    return;
                }
                return;
            case 28:
                if (phase == 1) {
                    statusText = "menu yes no";
                    updateYesNoSelection();
                    if (useInputQueue) {
                        // Selection 0 is yes.
                        if (blinkIndex == 0 && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            // The label lets an inner default leave the whole confirm switch. A
                            // plain break there would only leave the inner switch and fall through
                            // into case 27.
                            confirmSwitch: switch (confirmId) {
                                case 23:
                                    popState();
                                    return;
                                case 25:
                                case 29:
                                case 33:
                                    setBallSpritesState(true, true, false, false);
                                    shotPower = 0;
                                    savedPower = 0;
                                    resetTable();
                                    cueRetract = 131072;
                                    shotConfirmed = false;
                                    loading = false;
                                    powerDownMenuOpened = false;
                                    placementMarker.sprite.dynamic = false;
                                    turnMarkers[0].dynamic = false;
                                    turnMarkers[1].dynamic = false;
                                    turnMarkers[0].removeFromList();
                                    turnMarkers[1].removeFromList();
                                    // Confirm 25, 29 or 33 answered yes restarts according to
                                    // matchType.
                                    switch (matchType) {
                                        case 0:
                                            activePlayer = 0;
                                            previousPlayer = 1;
                                            startQuickGame(true);
                                            replaceState(60);
                                            return;
                                        case 1:
                                            resetCueBall(cueBall);
                                            lagSecondShot = false;
                                            activePlayer = 1;
                                            previousPlayer = 0;
                                            replaceState(60);
                                            return;
                                        case 2:
                                        case 3:
                                            resetMatch();
                                            replaceState(60);
                                            return;
                                        case 4:
                                            activePlayer = 0;
                                            previousPlayer = 1;
                                            replaceState(5);
                                            return;
                                        case 5:
                                            replaceState(56);
                                            return;
                                        default:
                                            break confirmSwitch;
                                    }
                                case 27:
                                    if (overlayActive) {
                                        englishPanel.removeFromList();
                                        cueStick.sprite.dynamic = false;
                                        aimSprite.dynamic = false;
                                        overlayActive = false;
                                    }
                                    activePlayer = 0;
                                    previousPlayer = 1;
                                    kitchenOnly = false;
                                    // Quitting the active tutorial shows its closing message
                                    // first. The dialog state then switches to main menu through
                                    // exitAfterDialog.
                                    if (matchType == 5 && tutorialActive) {
                                        exitAfterDialog = true;
                                        tutorialDone = true;
                                        queueMessage(65540, 0);
                                        for (int index = 0; index < menuItemCount; index++) {
                                            confirmOptions[index].removeFromList();
                                        }
                                        if (menuItems[0] != null) {
                                            hideMenus();
                                            cue.removeFromList();
                                        }
                                        setSoftKeys(-1, 131093);
                                        nextState = 37;
                                        setRepaint(true);
                                        pushState(40);
                                        return;
                                    }
                                    loading = false;
                                    placementMarker.sprite.dynamic = false;
                                    turnMarkers[0].removeFromList();
                                    turnMarkers[1].removeFromList();
                                    hideHud();
                                    replaceState(37);
                                    return;
                                // Deletes the profile, saves it, and reloads the profile screen
                                // through loading mode 2.
                                case 28:
                                    deleteMode = false;
                                    setSpriteLabel(profileTitle, getString(56));
                                    resetSlotState(selectedProfile);
                                    saveProfile(selectedProfile);
                                    nextState = 53;
                                    loadMode = 2;
                                    replaceState(2);
                                    return;
                                case 30:
                                    hideHud();
                                    replaceState(41);
                                    return;
                                case 31:
                                    setRepaint(true);
                                    callPocketEnabled = true;
                                    callPocketPrompt = false;
                                    popState();
                                    return;
                                case 32:
                                    setRepaint(true);
                                    hovering = false;
                                    popState();
                                    return;
                                case 42:
                                    setRepaint(true);
                                    assignGroups(viewSide, 1 - viewSide);
                                    popState();
                                    return;
                                case 43:
                                    setRepaint(true);
                                    popState();
                                    return;
                                case 44:
                                    coinSprite.setLooping(false);
                                    coinSprite.addToList();
                                    coinChoice = 0;
                                    setRepaint(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Selection 1 is no.
                        if (blinkIndex == 1 && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            switch (confirmId) {
                                case 23:
                                case 25:
                                    hideHud();
                                    // Every branch of this inner switch returns, so control never
                                    // falls through into case 27/33 below.
                                    switch (matchType) {
                                        case 1:
                                            activePlayer = 0;
                                            previousPlayer = 1;
                                            replaceState(37);
                                            return;
                                        case 4:
                                            if (gameMode == 1) {
                                                // The same level-up test as on victory, applied when
                                                // the player declines after a challenge in career
                                                // mode.
                                                if (++profileStats[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                                    profileStats[selectedProfile][0] = 4;
                                                    tournamentUnlocked = true;
                                                    textMode = 1;
                                                    saveProfile(selectedProfile);
                                                    saveSettings();
                                                    confirmToContinue = true;
                                                    nextState = 66;
                                                    replaceState(2);
                                                    return;
                                                }
                                                matchType = 1;
                                                profileStats[selectedProfile][5] = 3;
                                                variantType = profileStats[selectedProfile][2];
                                                startStoryMatch();
                                                loadMode = 1;
                                                replaceState(2);
                                                return;
                                            }
                                            activePlayer = 0;
                                            previousPlayer = 1;
                                            menuId = 3;
                                            saveProfile(selectedProfile);
                                            saveSettings();
                                            replaceState(38);
                                            return;
                                        case 5:
                                            // Declining in the tutorial moves lesson 0 on to
                                            // lesson 1. Any other lesson ends the tutorial and
                                            // starts the mode chosen earlier.
                                            if (gameMode != 10) {
                                                if (lessonIndex == 0) {
                                                    tutorialStage = 0;
                                                    lessonIndex = 1;
                                                    swapState(56);
                                                    return;
                                                }
                                                tutorialActive = false;
                                                saveSettings();
                                                if (gameMode == 1) {
                                                    selectCharacter(playerCharacters[0]);
                                                    textMode = 0;
                                                    confirmToContinue = true;
                                                    nextState = 66;
                                                } else if (gameMode == 0) {
                                                    startQuickGame(false);
                                                    nextState = 4;
                                                } else if (gameMode == 2) {
                                                    activePlayer = 1;
                                                    selectCharacter(opponentCharacter);
                                                    controllers[1] = opponentAi;
                                                    nextState = 60;
                                                } else if (gameMode == 3) {
                                                    nextState = 5;
                                                }
                                                loadMode = 1;
                                                if (!tutorialDone) {
                                                    exitAfterDialog = true;
                                                    tutorialDone = true;
                                                    queueMessage(65540, 0);
                                                    setSoftKeys(-1, 131093);
                                                    for (int index = 0; index < menuItemCount; index++) {
                                                        confirmOptions[index].removeFromList();
                                                    }
                                                    if (menuItems[0] != null) {
                                                        hideMenus();
                                                        cue.removeFromList();
                                                    }
                                                    setRepaint(true);
                                                    pushState(40);
                                                    return;
                                                }
                                                replaceState(2);
                                                return;
                                            }
                                            menuId = 10;
                                            swapState(38);
                                            return;
                                        default:
                                            cleanupMatch();
                                            setRepaint(true);
                                            replaceState(37);
                                            return;
                                    }
                                case 27:
                                case 33:
                                    popState();
                                    return;
                                case 28:
                                    // Only reached with deleteMode on, so this turns it off before
                                    // the profile screen reloads.
                                    deleteMode = !deleteMode;
                                    setSpriteLabel(profileTitle, getString(56));
                                    nextState = 53;
                                    loadMode = 2;
                                    replaceState(2);
                                    return;
                                case 29:
                                    hideHud();
                                    replaceState(37);
                                    return;
                                case 30:
                                    popState();
                                    return;
                                case 31:
                                    setRepaint(true);
                                    callPocketEnabled = false;
                                    callPocketPrompt = false;
                                    popState();
                                    return;
                                case 32:
                                    setRepaint(true);
                                    hovering = false;
                                    turnMarkers[activePlayer].removeFromList();
                                    nextPlayer();
                                    popState();
                                    return;
                                case 42:
                                    setRepaint(true);
                                    assignGroups(1 - viewSide, viewSide);
                                    popState();
                                    return;
                                case 43:
                                    setRepaint(true);
                                    ballInHand = false;
                                    popState();
                                    return;
                                case 44:
                                    coinSprite.setLooping(false);
                                    coinSprite.addToList();
                                    coinChoice = 1;
                                    setRepaint(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        // The third option hides the question so the table can be seen. Shot-end
                        // reopens it on back.
                        if (blinkIndex == 2 && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            setSoftKeys(131089, -1);
                            shotEndMenu = true;
                            setRepaint(true);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setScreen(0);
                    menuPanel.dirty = true;
                    setupDialog();
                    setSoftKeys(-1, 131090);
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    for (int index = 0; index < 3; index++) {
                        confirmOptions[index].removeFromList();
                    }
                    if (menuItems[0] != null) {
                        hideMenus();
                        cue.removeFromList();
                    }
                    interrupted = false;
                    return;
                }
                return;
            case 29:
                if (phase == 1) {
                    statusText = "menu help";
                    moveSelection(false, false);
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            swapState(70);
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    setScreen(4);
                    setSoftKeys(131089, 131090);
                    cue.addToList();
                    return;
                }
                if (phase == 2) {
                    hideMenus();
                    cue.removeFromList();
                    return;
                }
                return;
            case 32:
                if (phase == 1) {
                    statusText = "Char select";
                    int direction = 0;
                    // Up or left gives -1 and down or right gives +1. If both come in one frame,
                    // +1 wins.
                    if ((keyState & ~prevKeyState & (keyMasks[2] | keyMasks[4])) != 0) {
                        direction = -1;
                    }
                    if ((keyState & ~prevKeyState & (keyMasks[3] | keyMasks[5])) != 0) {
                        direction = 1;
                    }
                    // autoScrollFrames refreshes the display even without a direction key.
                    if (direction != 0 || autoScrollFrames > 0) {
                        if (autoScrollFrames > 0) {
                            autoScrollFrames--;
                        }
                        characterSprites[blinkIndex].removeFromList();
                        // Adding menuItemCount keeps the remainder non-negative. With 9
                        // characters, selection 0 and direction -1 give (0 - 1 + 9) % 9 = 8.
                        blinkIndex = (blinkIndex + direction + menuItemCount) % menuItemCount;
                        // A second human in a two-player versus game, and any AI opponent, skips
                        // over player 0's character by one extra step in the same direction.
                        if (activePlayer == 1 && matchType == 2 && playerCharacters[0] == blinkIndex) {
                            blinkIndex = (blinkIndex + direction + menuItemCount) % menuItemCount;
                        }
                        if (controllers[activePlayer] != -1 && blinkIndex == playerCharacters[0]) {
                            blinkIndex = (blinkIndex + direction + menuItemCount) % menuItemCount;
                        }
                        characterSprites[blinkIndex].addToList();
                        promptLabel.dirty = true;
                        // Locked characters show a placeholder name, lose the right soft key, and
                        // cannot be confirmed.
                        setSpriteLabel(menuItems[0], isCharacterUnlocked(blinkIndex) ? getString(327680 + blinkIndex) : getString(327689));
                        if (isCharacterUnlocked(blinkIndex)) {
                            if (!hasSoftKey(1)) {
                                setSoftKeys(131089, 131090);
                            }
                            setSpriteLabel(menuItems[4], getString(327690));
                            menuItems[4].addToList();
                            setSpriteLabel(menuItems[5], getString(327691 + blinkIndex));
                            // The value is right-aligned to x 157.
                            menuItems[5].setPosition(157 - measureText(getString(327691 + blinkIndex)), 118 + lineHeight);
                            menuItems[5].addToList();
                        } else {
                            if (hasSoftKey(1)) {
                                setSoftKeys(131089, -1);
                            }
                            menuItems[4].removeFromList();
                            menuItems[5].removeFromList();
                        }
                        menuItems[0].dirty = true;
                        menuItems[4].dirty = true;
                        menuItems[5].dirty = true;
                    }
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[6]) != 0 && isCharacterUnlocked(blinkIndex)) {
                            selectCharacter(blinkIndex);
                            swapState(33);
                            return;
                        }
                        // Back leads to name input in the tournament, to the menu for player 0,
                        // and otherwise to the previous player's selection.
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            promptLabel.removeFromList();
                            characterSprites[blinkIndex].removeFromList();
                            if (matchType == 1) {
                                swapState(34);
                                return;
                            }
                            if (activePlayer == 0) {
                                swapState(38);
                                return;
                            }
                            previousTurn();
                            swapState(32);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    autoScrollFrames = 0;
                    setRepaint(true);
                    buildCharacterSelect();
                    setSoftKeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    freeSprite(menuItems[0]);
                    freeSprite(menuItems[1]);
                    freeSprite(menuItems[2]);
                    freeSprite(menuItems[3]);
                    freeSprite(menuItems[4]);
                    freeSprite(menuItems[5]);
                    return;
                }
                return;
            case 33:
                if (phase == 1) {
                    statusText = "char selected";
                    int frameX = 115;
                    int frameY = 59;
                    // The frame colour alternates every frame. The rectangle is 41 x 55 inside a
                    // 42 x 56 clip.
                    screenGraphics.setColor((frameTicks & 1) == 0 ? 3355545 : 16711680);
                    screenGraphics.setClip(frameX + 0, frameY + 0, 42, 56);
                    screenGraphics.drawRect(frameX + 0, frameY + 0, 41, 55);
                    // After the one-second timer, tournament player 0 picks the game, and the
                    // other player loads the versus screen. Outside the tournament, player 0
                    // returns to selection and any other player goes to game select.
                    if (useInputQueue && timerExpired()) {
                        if (matchType == 1) {
                            if (activePlayer == 0) {
                                swapState(36);
                                return;
                            }
                            nextState = 60;
                            loadMode = 1;
                            swapState(2);
                            return;
                        }
                        if (activePlayer == 0) {
                            swapState(32);
                            return;
                        }
                        swapState(36);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startTimer(1000L);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    nextPlayer();
                    promptLabel.removeFromList();
                    characterSprites[blinkIndex].removeFromList();
                    setRepaint(true);
                    return;
                }
                return;
            case 34:
                if (phase == 1) {
                    statusText = "name input";
                    int edited = 0;
                    int finished = 0;
                    // The cursor stays within 0..4, so a name holds at most five characters.
                    if ((keyState & ~prevKeyState & keyMasks[4]) != 0 && blinkIndex > 0) {
                        blinkIndex--;
                        int changed = 1;
                    }
                    if ((keyState & ~prevKeyState & (keyMasks[0] | keyMasks[5])) != 0) {
                        if (blinkIndex < 4) {
                            blinkIndex++;
                            // Moving the cursor past the last character appends an 'a', so charAt
                            // below always has a character to read.
                            if (blinkIndex == profileNames[selectedProfile][0].length()) {
                                profileNames[selectedProfile][0].append('a');
                            }
                            int changed = 1;
                        } else {
                            finished = 1;
                        }
                    }
                    char current = profileNames[selectedProfile][0].charAt(blinkIndex);
                    if ((keyState & ~prevKeyState & keyMasks[2]) != 0) {
                        char replacement;
                        // Stepping down cycles a to z. At position 0 a wraps to z; elsewhere a
                        // becomes a space and a space becomes z. The first character is therefore
                        // never a space.
                        if (current == 'a') {
                            if (blinkIndex == 0) {
                                replacement = 'z';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'z';
                        } else {
                            replacement = (char) (current - 1);
                        }
                        profileNames[selectedProfile][0].setCharAt(blinkIndex, replacement);
                        int changed = 1;
                    } else if ((keyState & ~prevKeyState & keyMasks[3]) != 0) {
                        char replacement;
                        // Stepping up mirrors stepping down: z wraps to a at position 0, and
                        // elsewhere z becomes a space and a space becomes a.
                        if (current == 'z') {
                            if (blinkIndex == 0) {
                                replacement = 'a';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'a';
                        } else {
                            replacement = (char) (current + 1);
                        }
                        profileNames[selectedProfile][0].setCharAt(blinkIndex, replacement);
                        int changed = 1;
                    }
                    drawProfileCard(screenGraphics, directGraphics, selectedProfile);
                    drawNameEntry(screenGraphics, directGraphics, selectedProfile);
                    drawSelectionMarker(screenGraphics, directGraphics, selectedProfile, blinkIndex);
                    if (useInputQueue) {
                        if (finished != 0 || (keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            // The name is trimmed before it is accepted, so a name made only of
                            // spaces is refused and editing continues.
                            String name = profileNames[selectedProfile][0].toString().trim();
                            if (name.length() != 0) {
                                activePlayer = 0;
                                profileNames[selectedProfile][0] = new StringBuffer(name);
                                swapState(32);
                                return;
                            }
                        }
                        // Cancelling resets the profile state to 0 and reloads the profile screen.
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            profileStats[selectedProfile][0] = 0;
                            nextState = 53;
                            loadMode = 2;
                            replaceState(2);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    blinkIndex = 0;
                    setSoftKeys(131098, 66);
                    // Profile state 1 while the name is being edited.
                    profileStats[selectedProfile][0] = 1;
                    // An empty buffer gets one 'a' so charAt(0) is valid on the first update.
                    if (profileNames[selectedProfile][0].length() == 0) {
                        profileNames[selectedProfile][0].append('a');
                    }
                    drawAllSlots(screenGraphics, directGraphics);
                    drawNameEntry(screenGraphics, directGraphics, selectedProfile);
                    drawTextLines(screenGraphics, getString(65), 88, 5, 0);
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    return;
                }
                return;
            case 35:
                if (phase == 1) {
                    statusText = "Select bet";
                    if (!isQueueEmpty()) {
                        pushState(40);
                        return;
                    }
                    // Draws the bet screen on the first update, or after the intro dialog queued
                    // on entry has closed.
                    if (betIntroPending) {
                        setSoftKeys(-1, profileStats[selectedProfile][3] >= minBudget ? 131090 : 131093);
                        drawLevelInfo(screenGraphics);
                        betLabel.addToList();
                        betIntroPending = false;
                    }
                    // Bets can change only when the balance covers minBudget. Holding a key changes
                    // the bet continuously.
                    if (profileStats[selectedProfile][3] >= minBudget && isKeyPressedOrRepeated(keyMasks[2] | keyMasks[5])) {
                        changeBet(1);
                        String suffix = " ^r";
                        String prefix = currentBet <= minBudget ? " " : "^l ";
                        int labelX = 88;
                        // At the cap, the bet is clamped and the label shifts by half a glyph
                        // width as the suffix changes.
                        if (currentBet >= maxBet) {
                            suffix = " ";
                            labelX -= (SpriteData.loaded[35].modules[229] & 0xff) >> 1;
                            currentBet = maxBet;
                        }
                        betLabel.posX = labelX;
                        setSpriteLabel(betLabel, new StringBuffer().append(prefix).append(replaceIntPlaceholder(getString(131140), currentBet)).append(suffix).toString());
                    } else if (profileStats[selectedProfile][3] >= minBudget && isKeyPressedOrRepeated(keyMasks[3] | keyMasks[4])) {
                        changeBet(-1);
                        String suffix = currentBet >= maxBet ? " " : " ^r";
                        String prefix = "^l ";
                        int labelX = 88;
                        // At the floor, the bet is clamped and the label shifts the other way as
                        // the prefix changes.
                        if (currentBet <= minBudget) {
                            prefix = " ";
                            labelX += (SpriteData.loaded[35].modules[226] & 0xff) >> 1;
                            currentBet = minBudget;
                        }
                        betLabel.posX = labelX;
                        setSpriteLabel(betLabel, new StringBuffer().append(prefix).append(replaceIntPlaceholder(getString(131140), currentBet)).append(suffix).toString());
                    }
                    if (useInputQueue && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                        lagSecondShot = false;
                        tableDirty = true;
                        swapState(ruleChoice == 1 ? 72 : 3);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    int level = profileStats[selectedProfile][4] >> 1;
                    currentBet = 0;
                    betBalance = 0;
                    minBudget = levelRequirements[level][0];
                    // The cap is the level's limit or the balance, whichever is lower. For
                    // example, a limit of 500 with 300 in hand caps the bet at 300.
                    maxBet = Math.min(levelRequirements[level][1], profileStats[selectedProfile][3]);
                    currentBet = minBudget;
                    // With too little money, a wrapped message replaces the bet value.
                    betLabel = profileStats[selectedProfile][3] >= minBudget
                            ? allocSprite(new StringBuffer().append(" ").append(replaceIntPlaceholder(getString(131140), currentBet)).append(" ^r").toString())
                            : allocSprite(wrapText(getString(131084), 130));
                    int labelY = profileStats[selectedProfile][3] >= minBudget ? 59 : 71;
                    betLabel.setState(39, 88 + ((SpriteData.loaded[35].modules[226] & 0xff) >> 1), labelY + 21, -99, -99, 1, -99, 2, false);
                    // If the flag is already set, the intro message is queued and drawing waits
                    // for it to close. Otherwise the flag is set so the first update draws.
                    if (betIntroPending) {
                        setSoftKeys(-1, 131093);
                        queueMessage(65538, 0);
                    } else {
                        setSoftKeys(-1, profileStats[selectedProfile][3] >= minBudget ? 131090 : 131093);
                        betIntroPending = true;
                    }
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    freeSprite(betLabel);
                    betLabel = null;
                    betBalance = profileStats[selectedProfile][3];
                    // With less than minBudget in hand, nothing is staked, so a loss costs nothing.
                    if (betBalance < minBudget) {
                        currentBet = 0;
                    }
                    betIntroPending = false;
                    interrupted = false;
                    return;
                }
                return;
            case 36:
                if (phase == 1) {
                    statusText = "game select";
                    if (!selectionConfirmed) {
                        moveSelection(false, false);
                        if (menuFirstFrame) {
                            menuFirstFrame = false;
                            if (gameMode == 10) {
                                showActors();
                                if (powerMenuOpened) {
                                    aimSprite.removeFromList();
                                    cueStick.sprite.dynamic = true;
                                }
                                if (turnMarkers[activePlayer].isListed()) {
                                    turnMarkers[activePlayer].removeFromList();
                                }
                            }
                            setRepaint(true);
                            setSoftKeys(131089, 131090);
                            setScreen(7);
                        }
                    }
                    if (useInputQueue) {
                        // The help-only modes 7 and 10 play no confirm sound, so the wait below
                        // passes at once.
                        if (!selectionConfirmed && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            if (gameMode != 7 && gameMode != 10) {
                                playSound(11, true, 1);
                            }
                            selectionConfirmed = true;
                        }
                        // The selection takes effect only after confirm sound 11 has finished.
                        if (selectionConfirmed && !isSoundPlaying(11)) {
                            if (gameMode == 10) {
                                hideActors();
                            }
                            shotsLeft = 1;
                            // Selection 0, 1 or 2 sets rules 0, 1 or 2. Under rules 1 ball in
                            // hand is also kept in the D (kitchenOnly).
                            switch (blinkIndex) {
                                case 0:
                                    ruleChoice = 0;
                                    variantType = 0;
                                    kitchenOnly = false;
                                    break;
                                case 1:
                                    ruleChoice = 1;
                                    variantType = 1;
                                    kitchenOnly = true;
                                    break;
                                case 2:
                                    ruleChoice = 2;
                                    variantType = 2;
                                    break;
                                default:
                                    break;
                            }
                            if (gameMode == 7 || gameMode == 10) {
                                menuFirstFrame = true;
                                hideMenus();
                                // Rule titles and texts are consecutive string ids: rule 2 gives
                                // title 196612 and text 196613.
                                helpTitle = getString(196608 + (ruleChoice << 1));
                                helpText = getString(196608 + (ruleChoice << 1) + 1);
                                confirmToContinue = false;
                                textMode = 3;
                                selectionConfirmed = false;
                                pushState(69);
                                return;
                            }
                            // Tournament picks are saved in the profile (character, rules, state
                            // 2) before the next screen loads.
                            switch (matchType) {
                                case 1:
                                    profileStats[selectedProfile][1] = playerCharacters[0];
                                    profileStats[selectedProfile][2] = variantType;
                                    profileStats[selectedProfile][0] = 2;
                                    saveProfile(selectedProfile);
                                    if (tutorialActive) {
                                        lessonIndex = 0;
                                        nextState = 56;
                                    } else {
                                        textMode = 0;
                                        confirmToContinue = true;
                                        nextState = 66;
                                    }
                                    loadMode = 1;
                                    swapState(2);
                                    return;
                                case 2:
                                case 3:
                                    nextState = 60;
                                    lagSecondShot = false;
                                    loadMode = 1;
                                    swapState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Back returns to character select in normal modes. Help mode 7 pops, and
                        // help mode 10 returns to the help menu.
                        if (!selectionConfirmed && (keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            if (gameMode != 7 && gameMode != 10) {
                                previousTurn();
                                swapState(32);
                                return;
                            }
                            if (gameMode == 7) {
                                popState();
                                // The main menu shares this flag; it must rebuild on return.
                                menuFirstFrame = true;
                                return;
                            }
                            swapState(29);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    selectionConfirmed = false;
                    setRepaint(true);
                    menuFirstFrame = false;
                    setSoftKeys(131089, 131090);
                    setScreen(7);
                    menuPanel.dirty = true;
                    return;
                }
                if (phase == 2) {
                    menuFirstFrame = false;
                    hideMenus();
                    helpText = null;
                    setRepaint(true);
                    selectionConfirmed = false;
                    return;
                }
                return;
            case 37:
                if (phase == 1) {
                    statusText = "Menu Start";
                    if (interrupted) {
                        autoScrollFrames = 0;
                        pushState(75);
                        return;
                    }
                    updateMenu();
                    setSoftKeys(-1, 131090);
                    // typing the cheat key sequence enables the cheat menu
                    if (!cheatsEnabled && (keyState & ~prevKeyState & keyMasks[25 + cheatProgress]) != 0) {
                        if (++cheatProgress == 8) {
                            redrawAll = true;
                            cheatMode = false;
                            for (int item = 0; item < 9; item++) {
                                unlockCharacter(item, false);
                            }
                            saveSettings();
                            cheatIcon.addToList();
                            cheatsEnabled = true;
                            playSound(8, true, 1);
                        }
                    } else if ((keyState & ~prevKeyState) != 0) {
                        cheatProgress = 0;
                    }
                    if (useInputQueue) {
                        startingGame = true;
                        // Menu animation state 5 means an item was chosen. The menu is torn down
                        // and blinkIndex becomes the gameMode.
                        if (menuAnim == 5) {
                            interrupted = false;
                            if (cheatsEnabled) {
                                cheatIcon.removeFromList();
                            }
                            menuFirstFrame = true;
                            menuIntroDone = false;
                            for (int index = 0; index < itemSpriteCount; index++) {
                                menuItems[index].removeFromList();
                            }
                            menuBar.removeFromList();
                            scrollUpArrow.removeFromList();
                            scrollDownArrow.removeFromList();
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = 176;
                            clipRect[3] = 208;
                            gameMode = blinkIndex;
                            menuId = gameMode;
                            startingGame = false;
                            // A demo turns music and effects off, saves the previous settings, and
                            // loads a quick match straight into the normal game state.
                            if (demoRequested) {
                                demoSeen = false;
                                startQuickGame(true);
                                demoRequested = false;
                                demoRunning = true;
                                savedMusic = musicOn;
                                musicOn = false;
                                savedEffects = effectsOn;
                                effectsOn = false;
                                nextState = 4;
                                sfxEnabled = false;
                                loadMode = 1;
                                swapState(2);
                                return;
                            }
                            // 0 quick match, 1 tournament, 2/3/10 sub-menus, 4 high scores, 5 more
                            // games, 6 options, 7 help, 8 text pages, 9 confirm exit.
                            switch (blinkIndex) {
                                case 0:
                                    startQuickGame(true);
                                    if (demoRequested) {
                                        demoRequested = false;
                                        savedMusic = musicOn;
                                        musicOn = false;
                                        nextState = 4;
                                        sfxEnabled = false;
                                    } else {
                                        nextState = 60;
                                    }
                                    loadMode = 1;
                                    swapState(2);
                                    return;
                                case 1:
                                    matchType = 1;
                                    canMove = false;
                                    activePlayer = 0;
                                    playerNames[0] = "";
                                    playerNames[1] = "";
                                    controllers[0] = -1;
                                    controllers[1] = 0;
                                    nextState = 53;
                                    loadMode = 2;
                                    swapState(2);
                                    return;
                                case 2:
                                case 3:
                                case 10:
                                    hideMenus();
                                    pushState(38);
                                    return;
                                case 4:
                                    swapState(52);
                                    return;
                                case 5:
                                    if (moreGamesFirstVisit) {
                                        moreGamesFirstVisit = false;
                                        saveSettings();
                                    }
                                    hideMenus();
                                    pushState(79);
                                    return;
                                case 6:
                                    hideMenus();
                                    pushState(38);
                                    return;
                                case 7:
                                    hideMenus();
                                    pushState(29);
                                    return;
                                case 8:
                                    hideMenus();
                                    textMode = 2;
                                    confirmToContinue = false;
                                    pushState(66);
                                    return;
                                case 9:
                                    hideMenus();
                                    confirmId = 30;
                                    pushState(28);
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = false;
                    autoScrollFrames = 0;
                    setSoftKeys(-1, 131090);
                    // The key queue and key state are emptied when the main menu is entered.
                    eventReadPos = eventWritePos;
                    prevKeyState = 0;
                    lastDigit = 0;
                    keyHoldTime = 0;
                    keyState ^= keyState;
                    keyState &= ~keyMasks[6];
                    activePlayer = 0;
                    Sprite.loadCuePatterns(playerCues[activePlayer]);
                    menuFirstFrame = true;
                    resetMainMenu();
                    createMenuBar();
                    menuBar.addToList();
                    scrollUpArrow.setPosition(88, clipRect[1] - 2);
                    scrollUpArrow.addToList();
                    scrollDownArrow.setPosition(88, clipRect[1] + clipRect[3]);
                    scrollDownArrow.addToList();
                    setVec(aimBuffer, 16384, 0);
                    if (cueBall != null) {
                        cueBall.sprite.removeFromList();
                    }
                    inMainMenu = true;
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    menuBar.removeFromList();
                    // The background and logo are dropped here and rebuilt by resetMainMenu and
                    // createMenuBar on the next entry.
                    menuBar = null;
                    menuLogo.removeFromList();
                    menuLogo = null;
                    if (!keepMenu) {
                        hideMenus();
                    }
                    inMainMenu = false;
                    menuClosed = true;
                    menuFirstFrame = false;
                    scrollUpArrow.removeFromList();
                    scrollDownArrow.removeFromList();
                    setRepaint(true);
                    return;
                }
                return;
            case 38:
                if (phase == 1) {
                    statusText = "menu tutorial";
                    if (!selectionConfirmed) {
                        switch (menuId) {
                            case 3:
                                updateCursor();
                                break;
                            case 6:
                                {
                                    moveSelection(false, true);
                                    // Cue settings belong to the active player when human,
                                    // otherwise to player 0.
                                    int player = 0;
                                    if (controllers[activePlayer] == -1) {
                                        player = activePlayer;
                                    }
                                    if (blinkIndex < menuItemCount && (keyState & ~prevKeyState & (keyMasks[6] | keyMasks[4] | keyMasks[5])) != 0) {
                                        cycleCue(player);
                                        setRepaint(true);
                                    }
                                    updateOptionsButtons();
                                    break;
                                }
                            default:
                                {
                                    moveSelection(false, false);
                                    break;
                                }
                        }
                    }
                    if (useInputQueue) {
                        // The cue menu (6) never confirms: it acts on keys directly and is left
                        // with back.
                        if (menuId != 6 && !selectionConfirmed && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            if (menuId == 10 || menuId == 3) {
                                playSound(11, true, 1);
                            }
                            selectionConfirmed = true;
                        }
                        if (selectionConfirmed && !isSoundPlaying(11)) {
                            // The label lets an inner default leave the whole menu switch.
                            menuSwitch: switch (menuId) {
                                case 2:
                                    switch (blinkIndex) {
                                        case 0:
                                            matchType = 3;
                                            canMove = false;
                                            activePlayer = 0;
                                            playerNames[0] = "";
                                            playerNames[1] = "";
                                            playerCharacters[0] = -1;
                                            controllers[0] = -1;
                                            controllers[1] = 0;
                                            replaceState(32);
                                            return;
                                        case 1:
                                            matchType = 2;
                                            canMove = false;
                                            activePlayer = 0;
                                            playerNames[0] = getString(131121);
                                            playerNames[1] = getString(131122);
                                            controllers[0] = -1;
                                            controllers[1] = -1;
                                            replaceState(32);
                                            return;
                                        default:
                                            break menuSwitch;
                                    }
                                case 3:
                                    activePlayer = 1;
                                    selectCharacter(4);
                                    // The opponent defaults to character 4. Challenge 7 gives
                                    // opponent character 1 and player character 0; challenge 6
                                    // gives opponent 0 and player 4.
                                    selectedLevel = listedChallenges[cursorPos];
                                    if (selectedLevel >= 6) {
                                        selectCharacter(selectedLevel - 6);
                                    }
                                    activePlayer = 0;
                                    previousPlayer = 1;
                                    selectCharacter(selectedLevel == 6 ? 4 : 0);
                                    if (tutorialActive) {
                                        lessonIndex = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    loadMode = 1;
                                    replaceState(2);
                                    return;
                                case 10:
                                    tutorialActive = false;
                                    tutorialDone = true;
                                    exitAfterDialog = false;
                                    lessonIndex = blinkIndex;
                                    activePlayer = 0;
                                    selectCharacter(0);
                                    nextState = 56;
                                    loadMode = 1;
                                    replaceState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (!selectionConfirmed && (keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            // Leaving the cue menu saves the settings and pops back to the screen
                            // that pushed it.
                            if (menuId == 6) {
                                saveSettings();
                                popState();
                                return;
                            }
                            if (menuId != 3 && menuId != 10 && menuId != 2) {
                                swapState(37);
                                return;
                            }
                            replaceState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    selectionConfirmed = false;
                    switch (menuId) {
                        case 2:
                            setScreen(9);
                            cue.addToList();
                            break;
                        case 3:
                            selectedLevel = 0;
                            cursorPos = 0;
                            listedChallengeCount = 0;
                            setScreen(10);
                            // The challenge list holds only the unlocked challenges, in index
                            // order.
                            for (int index = 0; index < challengeLevelIds.length; index++) {
                                if ((unlockedChallenges & 1 << index) != 0) {
                                    listedChallenges[listedChallengeCount++] = (byte) index;
                                }
                            }
                            scrollDownArrow.setPosition(88, menuItems[5].posY + (SpriteData.loaded[35].modules[2] & 0xff));
                            scrollUpArrow.setPosition(88, menuItems[0].posY);
                            scrollUpArrow.setLayer(7, -1);
                            scrollDownArrow.setLayer(7, -1);
                            // More than six entries need the down arrow.
                            if (listedChallengeCount > 6) {
                                scrollDownArrow.addToList();
                            }
                            break;
                        case 6:
                            {
                                setScreen(3);
                                int player = 0;
                                if (controllers[activePlayer] == -1) {
                                    player = activePlayer;
                                    Sprite.loadCuePatterns(playerCues[player]);
                                } else {
                                    Sprite.loadCuePatterns(playerCues[player]);
                                }
                                previewCue = playerCues[player];
                                int stat = Sprite.cuePatterns[previewCue][5];
                                menuItems[5].nextAnim = stat;
                                // looping marks a locked cue preview.
                                menuItems[5].looping = (1 << previewCue & unlockMask) == 0;
                                break;
                            }
                        case 10:
                            setScreen(8);
                            break;
                        default:
                            break;
                    }
                    setRepaint(true);
                    if (menuId != 6) {
                        setSoftKeys(131089, 131090);
                    } else {
                        setSoftKeys(131089, -1);
                    }
                    return;
                }
                if (phase == 2) {
                    switch (menuId) {
                        case 2:
                            cue.removeFromList();
                            break;
                        case 3:
                            retriesLeft = 3;
                            scrollUpArrow.removeFromList();
                            scrollDownArrow.removeFromList();
                            scrollUpArrow.setLayer(7, -1);
                            scrollDownArrow.setLayer(7, -1);
                            break;
                        case 6:
                            {
                                int player = 0;
                                if (controllers[activePlayer] == -1) {
                                    player = activePlayer;
                                }
                                // The previewed cue is kept only if it is unlocked. Otherwise the
                                // stored cue is selected again.
                                if ((1 << previewCue & unlockMask) != 0) {
                                    playerCues[player] = previewCue;
                                }
                                Sprite.loadCuePatterns(playerCues[player]);
                                break;
                            }
                        default:
                            break;
                    }
                    hideMenus();
                    selectionConfirmed = false;
                    return;
                }
                return;
            case 40:
                if (phase == 1) {
                    statusText = "Dialog";
                    if (useInputQueue) {
                        // Dialog side 1 pans to side 1 and side 2 pans to side 0 before the text
                        // opens.
                        if (queuedSides[dialogIndex] == 1 && viewSide != 1) {
                            viewSide = 1;
                            pushState(65);
                            return;
                        }
                        if (queuedSides[dialogIndex] == 2 && viewSide != 0) {
                            viewSide = 0;
                            pushState(65);
                            return;
                        }
                        if (dialogPending) {
                            dialogPending = false;
                            openDialog(queuedLabels[dialogIndex], queuedSides[dialogIndex]);
                            layoutDialog();
                        }
                        // keyMasks[2] pages back. Any other new key pages forward, or closes the
                        // dialog once the shown position plus 4 reaches messageLineCount.
                        if ((keyState & ~prevKeyState & keyMasks[2]) != 0) {
                            previousDialogPage();
                            messageBody.dirty = true;
                            menuPanel.dirty = true;
                        } else if ((keyState & ~prevKeyState) != 0) {
                            messageBody.dirty = true;
                            menuPanel.dirty = true;
                            if (messageBody.nextAnim + 4 >= messageLineCount) {
                                setRepaint(true);
                                // exitAfterDialog ends the tutorial and switches to nextState
                                // instead of popping.
                                if (exitAfterDialog) {
                                    exitAfterDialog = false;
                                    tutorialActive = false;
                                    hideHud();
                                    replaceState(nextState);
                                    return;
                                }
                                popState();
                                return;
                            }
                            nextDialogPage();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = false;
                    dialogPending = true;
                    dialogIndex = pollQueue();
                    // A visible cue and aim are frozen under the dialog. They are marked dirty
                    // only when the english panel is not showing.
                    if (cueStick.sprite.isListed()) {
                        cueStick.sprite.dynamic = true;
                        aimSprite.dynamic = true;
                        if (!englishPanel.isListed()) {
                            cueStick.sprite.dirty = true;
                            aimSprite.dirty = true;
                        }
                    }
                    setSoftKeys(-1, 131093);
                    return;
                }
                if (phase == 2) {
                    dialogIndex = -1;
                    clearSprites();
                    if (cueStick != null && !englishPanel.isListed()) {
                        cueStick.sprite.dynamic = false;
                        aimSprite.dynamic = false;
                    }
                    interrupted = false;
                    gameActive = true;
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    statusText = "Exit";
                    if (useInputQueue) {
                        // The exit state leaves itself, which clears alive, and enters -1, which
                        // matches no case.
                        handleState(keyBuffer[keyIndex], 2, false);
                        keyBuffer[keyIndex] = -1;
                        handleState(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    alive = false;
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    statusText = "show ball nb";
                    stepActors();
                    if (useInputQueue) {
                        // While keyMasks[18] is held, the timer is pushed 1000 ms ahead. The
                        // markers stay one second after release.
                        if ((keyState & keyMasks[18]) != 0) {
                            deadline = currentTime + 1000L;
                            redrawAll = true;
                        } else {
                            if (timerExpired()) {
                                stepActors();
                                popState();
                                return;
                            }
                            redrawAll = true;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    startTimer(1000L);
                    hideBalls(cueBall.next);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    setRepaint(true);
                    showBalls(cueBall.next);
                    return;
                }
                return;
            case 43:
                if (phase == 1) {
                    statusText = "AI Scratch";
                    dispatchAction(this.aiSteps[aiStepIndex], 1, true);
                    cueStick.step();
                    // AI steps run until the current step is -1. The indicator then switches to
                    // its animation 2 for a 500 ms timer.
                    if (this.aiSteps[aiStepIndex] == -1 && aiThinkingSprite.animIndex != 2) {
                        aiThinkingSprite.setAnimation(2);
                        startTimer(500L);
                    } else if (aiThinkingSprite.isLastFrame() && aiThinkingSprite.animIndex == 0) {
                        aiThinkingSprite.setAnimation(1);
                        aiThinkingSprite.looping = true;
                    }
                    stepActors();
                    if (useInputQueue && this.aiSteps[aiStepIndex] == -1 && timerExpired()) {
                        // The AI moves the ball right by 65536 each frame until it no longer
                        // overlaps.
                        if (!Actor.isOverlapping(cueBall)) {
                            // The first free spot is animated from the original position through
                            // state 58. Once ballPlaced is set, the next pass fires the shot at
                            // savedPower.
                            if (!ballPlaced) {
                                ballPlaced = true;
                                nextState = -1;
                                setVec(cueBall.pos, cueBall.posX, cueBall.posY);
                                cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                                pushState(58);
                                return;
                            }
                            placementMarker.sprite.setAnimation(0);
                            playSound(10, false, 1);
                            shotConfirmed = true;
                            shotPower = savedPower;
                            popState();
                            return;
                        }
                        cueBall.move(65536, 0);
                    }
                    return;
                }
                if (phase == 0) {
                    cueStick.sprite.animIndex = 0;
                    setSoftKeys(-1, 131094);
                    cueBall.settled = false;
                    cueBall.offTable = false;
                    cueBall.rollAngle = 0;
                    cueBall.rollSpeed = 0;
                    cueBall.sprite.setAnimation(2);
                    cueBall.state = 3;
                    setVec(savedCueBallPos, cueBall.posX, cueBall.posY);
                    // The break spot is fixed. Otherwise entries 9 and 10 of the opponent's 14-int
                    // layout record are used; character 2 uses entries 37 and 38.
                    if (isBreakShot) {
                        cueBall.posX = 950272;
                        cueBall.posY = -2441216;
                    } else {
                        cueBall.posX = aiSkills[playerCharacters[1] * 14 + 9];
                        cueBall.posY = aiSkills[playerCharacters[1] * 14 + 10];
                    }
                    redrawAll = true;
                    aiStepIndex = 0;
                    this.aiSteps[0] = 0;
                    dispatchAction(0, 0, false);
                    aiThinkingSprite.setPosition(tableX + 134, tableY + 106);
                    aiThinkingSprite.setAnimation(0);
                    aiThinkingSprite.looping = false;
                    aiThinkingSprite.addToList();
                    return;
                }
                if (phase == 2) {
                    cueStick.step();
                    if (placeRequested) {
                        placeRequested = false;
                        setRepaint(true);
                    }
                    cueStick.sprite.addToList();
                    placementMarker.settled = true;
                    aiThinkingSprite.removeFromList();
                    clearTimer();
                    ballPlaced = true;
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    statusText = "Ai set shot";
                    handleState(keyBuffer[keyIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    dispatchAction(this.aiSteps[aiStepIndex], 1, true);
                    if (aiMenuOpened) {
                        aiMenuOpened = false;
                        aiThinkingSprite.addToList();
                        cueStick.sprite.addToList();
                    }
                    cueStick.step();
                    if (this.aiSteps[aiStepIndex] == -1 && aiThinkingSprite.animIndex != 2) {
                        aiThinkingSprite.setAnimation(2);
                        startTimer(500L);
                    } else if (aiThinkingSprite.isLastFrame() && aiThinkingSprite.animIndex == 0) {
                        aiThinkingSprite.setAnimation(1);
                        aiThinkingSprite.looping = true;
                    }
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            aiMenuOpened = true;
                            aiThinkingSprite.removeFromList();
                            cueStick.sprite.removeFromList();
                            pushState(26);
                            return;
                        }
                        if (this.aiSteps[aiStepIndex] == -1 && timerExpired()) {
                            // A pending push-out skips the shot and goes straight to shot-end with
                            // a message.
                            if (canExit) {
                                queueMessage(65616, 1);
                                swapState(22);
                                return;
                            }
                            hovering = false;
                            turnMarkers[activePlayer].addToList();
                            shotConfirmed = true;
                            shotPower = savedPower;
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131094);
                    aiMenuOpened = false;
                    aiStepIndex = 0;
                    this.aiSteps[0] = 0;
                    dispatchAction(0, 0, false);
                    cueStick.step();
                    cueStick.sprite.addToList();
                    aimSprite.removeFromList();
                    aiThinkingSprite.setPosition(tableX + 134, tableY + 106);
                    aiThinkingSprite.setAnimation(0);
                    aiThinkingSprite.looping = false;
                    aiThinkingSprite.addToList();
                    cueStick.sprite.dynamic = true;
                    cueStick.sprite.dirty = true;
                    return;
                }
                if (phase == 2) {
                    aiThinkingSprite.removeFromList();
                    cueStick.sprite.dynamic = false;
                    setRepaint(true);
                    clearTimer();
                    return;
                }
                return;
            case 52:
                if (phase == 1) {
                    statusText = "menu high score";
                    if (useInputQueue) {
                        // Pages run 0..2, and the arrows track which end has been reached.
                        if ((keyState & ~prevKeyState & (keyMasks[3] | keyMasks[5])) != 0 && highScorePage < 2) {
                            highScorePage++;
                            if (highScorePage < 2 && !scrollUpArrow.isListed()) {
                                scrollUpArrow.addToList();
                            }
                            if (highScorePage >= 2 && scrollDownArrow.isListed()) {
                                scrollDownArrow.removeFromList();
                            }
                            drawHighScores();
                        }
                        if ((keyState & ~prevKeyState & (keyMasks[2] | keyMasks[4])) != 0 && highScorePage > 0) {
                            highScorePage--;
                            if (highScorePage > 0 && !scrollDownArrow.isListed()) {
                                scrollDownArrow.addToList();
                            }
                            if (highScorePage <= 0 && scrollUpArrow.isListed()) {
                                scrollUpArrow.removeFromList();
                            }
                            drawHighScores();
                        }
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            swapState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    loadHighScores();
                    setSoftKeys(131089, -1);
                    // The high-score screen opens on page 2, with only the up arrow shown.
                    highScorePage = 2;
                    scrollUpArrow.setPosition(scrollUpArrow.posX, 15);
                    scrollDownArrow.setPosition(scrollDownArrow.posX, 181);
                    scrollUpArrow.addToList();
                    drawHighScores();
                    return;
                }
                if (phase == 2) {
                    newScoreRank = -1;
                    setRepaint(true);
                    return;
                }
                return;
            case 53:
                if (phase == 1) {
                    statusText = "profile select";
                    // The title is recreated if a delete confirm freed it.
                    if (profileTitle == null) {
                        profileTitle = allocSprite(getString(56));
                        profileTitle.setState(39, 88, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileTitle.addToList();
                    updateProfileSelection();
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            selectedProfile = blinkIndex;
                            if (deleteMode) {
                                if (profileTitle != null) {
                                    freeSprite(profileTitle);
                                    profileTitle = null;
                                }
                                confirmId = 28;
                                pushState(28);
                                return;
                            }
                            // An existing profile loads, showing the intro text once if introSeen
                            // is false. An empty slot goes to name input.
                            if (!isProfileEmpty(blinkIndex)) {
                                selectSlot(blinkIndex);
                                if (!introSeen) {
                                    textMode = 0;
                                    confirmToContinue = true;
                                    nextState = 66;
                                    loadMode = 1;
                                    swapState(2);
                                    return;
                                }
                                startStoryMatch();
                                loadMode = 1;
                                replaceState(2);
                                return;
                            }
                            resetSlotState(blinkIndex);
                            swapState(34);
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            swapState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    blinkIndex = 0;
                    deleteMode = false;
                    activePlayer = 0;
                    profileStats[selectedProfile][3] = 150;
                    for (int slot = 0; slot < 3; slot++) {
                        loadProfile(slot);
                    }
                    drawAllSlots(screenGraphics, directGraphics);
                    setSoftKeys(131089, 131090);
                    if (profileTitle == null) {
                        profileTitle = allocSprite(getString(56));
                        profileTitle.setState(39, 88, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileTitle.addToList();
                    tournamentUnlocked = false;
                    return;
                }
                if (phase == 2) {
                    if (profileTitle != null) {
                        freeSprite(profileTitle);
                        profileTitle = null;
                    }
                    setRepaint(true);
                    return;
                }
                return;
            case 55:
                if (phase == 1) {
                    statusText = "shot end anim";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (shotResultOverlay != null) {
                        // Once the animation is done, waitDelay counts down. At 0 the closing
                        // animation (1) plays once.
                        if (shotResultOverlay.isLastFrame() && waitDelay > 0) {
                            waitDelay -= delta;
                            if (waitDelay <= 0) {
                                shotResultOverlay.setAnimation(1);
                                shotResultOverlay.setLooping(false);
                            }
                        }
                    } else {
                        waitDelay -= delta;
                    }
                    if (useInputQueue) {
                        if (shotResultOverlay != null) {
                            // Pops when the time is spent and the closing animation is done.
                            // Without an animation, only the time is checked.
                            if (waitDelay <= 0 && shotResultOverlay.isLastFrame()) {
                                popState();
                                return;
                            }
                        } else if (waitDelay <= 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    showShotResult();
                    return;
                }
                if (phase == 2) {
                    if (shotResultOverlay != null) {
                        shotResultOverlay.removeFromList();
                        shotResultOverlay = null;
                    }
                    hasMessages = false;
                    setCharacterPoses(0, 0);
                    for (int index = 0; index < menuLabels.length; index++) {
                        if (menuLabels[index] != null) {
                            menuItems[index].removeFromList();
                            freeSprite(menuItems[index]);
                            menuLabels[index] = null;
                        }
                    }
                    setRepaint(true);
                    return;
                }
                return;
            case 56:
                if (phase == 1) {
                    statusText = "game tutorial";
                    // While the tutorial is active, the soft keys are forced to back only, except
                    // while english or power is shown.
                    if (tutorialActive && !overlayActive && !poweringUp && (softKeyIds[1] != 131094 || softKeyIds[0] != -1)) {
                        setSoftKeys(-1, 131094);
                    }
                    if (!hasSoftKey(0) && !tutorialActive) {
                        if (!aimPaused) {
                            aimPaused = true;
                            aimSprite.setLooping(false);
                        }
                        setSoftKeys(131089, 131094);
                    }
                    stepActors();
                    if (useInputQueue) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        // No panning once the tutorial shot has been taken.
                        if (viewSide != activePlayer && tutorialStage != 3) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // Stage 0 aims, stage 1 shoots through power-down, and stage 3 handles the
                        // result. Backing out of power resets the stage to 0.
                        switch (tutorialStage) {
                            case 0:
                                collisionSounds = false;
                                tutorialStage = 1;
                                pushState(9);
                                return;
                            case 1:
                                tutorialStage = 3;
                                pushState(19);
                                return;
                            case 3:
                                if (gameResult == 2) {
                                    confirmId = 25;
                                    pushState(28);
                                    return;
                                }
                                if (tutorialActive) {
                                    if (lessonIndex == 0) {
                                        tutorialStage = 0;
                                        lessonIndex = 1;
                                        swapState(56);
                                        return;
                                    }
                                    if (!tutorialDone) {
                                        tutorialDone = true;
                                        queueMessage(65540, 0);
                                        setSoftKeys(-1, 131093);
                                        pushState(40);
                                        return;
                                    }
                                    tutorialActive = false;
                                    saveSettings();
                                    if (gameMode == 1) {
                                        textMode = 0;
                                        confirmToContinue = true;
                                        nextState = 66;
                                        loadMode = 1;
                                        swapState(2);
                                        return;
                                    }
                                    if (gameMode == 0) {
                                        startQuickGame(false);
                                        nextState = 4;
                                    } else if (gameMode == 2) {
                                        startQuickGame(false);
                                        activePlayer = 1;
                                        selectCharacter(opponentCharacter);
                                        controllers[1] = opponentAi;
                                        nextState = 60;
                                    } else if (gameMode == 3) {
                                        if (selectedLevel >= 6) {
                                            activePlayer = 1;
                                            selectCharacter(selectedLevel - 6);
                                        }
                                        nextState = 5;
                                    }
                                    loadMode = 1;
                                    replaceState(2);
                                    return;
                                }
                                menuId = 10;
                                swapState(38);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    if (!aimPaused) {
                        aimPaused = true;
                        aimSprite.setLooping(false);
                    }
                    // Each lesson start, also a retry or a pick from the lesson list, begins at
                    // the aim stage.
                    tutorialStage = 0;
                    loadLesson();
                    return;
                }
                if (phase == 2) {
                    if (!aimSprite.looping) {
                        aimPaused = false;
                        aimSprite.setLooping(true);
                    }
                    // A lesson left before its hint keeps no hint ball for the next game.
                    hintStage = 0;
                    hideHud();
                    return;
                }
                return;
            case 57:
                if (phase == 1) {
                    statusText = "paiement";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (useInputQueue) {
                        // After the money animation, a 1500 ms countdown sets paymentDone.
                        if (moneySprite.isLastFrame() && moneyTimer > 0) {
                            moneyTimer -= delta;
                            if (moneyTimer <= 0) {
                                paymentDone = true;
                            }
                        }
                        if (paymentDone) {
                            // The money then slides 22 px in x and 26 px in y per frame, toward
                            // the top-left for side 0 and the bottom-right otherwise.
                            moneySprite.setPosition(moneySprite.posX + (winnerSide == 0 ? -22 : 22), moneySprite.posY + (winnerSide == 0 ? -26 : 26));
                        }
                        // Pops once the money has left the 176 x 208 screen on both axes.
                        if (paymentDone && (winnerSide == 0 ? moneySprite.posX < 0 : moneySprite.posX > 176) && (winnerSide == 0 ? moneySprite.posY < 0 : moneySprite.posY > 208)) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    moneySprite.setPosition(winnerSide == 0 ? 134 : 42, winnerSide == 0 ? 131 : 0);
                    moneySprite.setAnimation(winnerSide == 0 ? 0 : 1);
                    setCharacterPoses(2, 0);
                    moneyTimer = 1500;
                    moneySprite.setLooping(false);
                    moneySprite.addToList();
                    playSound(5, true, 1);
                    return;
                }
                if (phase == 2) {
                    moneySprite.setAnimation(0);
                    moneySprite.removeFromList();
                    setCharacterPoses(0, 0);
                    paymentDone = true;
                    return;
                }
                return;
            case 58:
                if (phase == 1) {
                    statusText = "Ball_Placement";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (placementMenuOpened) {
                        placementMenuOpened = false;
                        cueBall.sprite.dynamic = false;
                        placementMarker.sprite.dynamic = false;
                        placingBall.sprite.addToList();
                        placementMarker.sprite.addToList();
                        if (aiThinkingWasVisible) {
                            aiThinkingWasVisible = false;
                            aiThinkingSprite.addToList();
                        }
                    }
                    stepActors();
                    placingBall.step();
                    placementMarker.step();
                    // A placement with ball in hand outside the break, and not under rules 2,
                    // is kept in the kitchen (the D under rules 1), drawn pulsing.
                    if (ballInHand && !isBreakShot && variantType != 2) {
                        kitchenOnly = true;
                        fadeColor();
                    }
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & keyMasks[1]) != 0) {
                            placementMenuOpened = true;
                            cueBall.sprite.dynamic = true;
                            placementMarker.sprite.dynamic = true;
                            if (aiThinkingSprite.isListed()) {
                                aiThinkingWasVisible = true;
                            }
                            aiThinkingSprite.removeFromList();
                            placementMarker.sprite.removeFromList();
                            placingBall.sprite.removeFromList();
                            pushState(26);
                            return;
                        }
                        // The marker is settled when a pushed state 8 or 43 is left, and then this
                        // state pops.
                        if (placementMarker.settled) {
                            popState();
                            return;
                        }
                        if (placementDone && placementMarker.sprite.animIndex == 1) {
                            // nextState -1 pops. Any other value pushes that state for the next
                            // step.
                            if (nextState != -1) {
                                pushState(nextState);
                                return;
                            }
                            popState();
                            return;
                        }
                        if (placementMarker.sprite.animIndex == 1) {
                            placingBall.sprite.addToList();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    placementDone = false;
                    placementMarker.sprite.setAnimation(0);
                    placementMarker.settled = false;
                    placementMarker.sprite.addToList();
                    placementMarker.sprite.dynamic = false;
                    cueBall.sprite.dynamic = false;
                    cueBall.sprite.dirty = true;
                    cueStick.sprite.removeFromList();
                    aimSprite.removeFromList();
                    redrawAll = true;
                    return;
                }
                if (phase == 2) {
                    placementMenuOpened = false;
                    placingBall.step();
                    placingBall.sprite.dynamic = true;
                    placingBall.sprite.dirty = true;
                    placementMarker.sprite.removeFromList();
                    cueBall.sprite.dynamic = true;
                    cueBall.sprite.dirty = true;
                    if (!ballInHand) {
                        setSoftKeys(131095, -1);
                    }
                    // Back on the aim state outside the tutorial, the aim and cue are shown again.
                    if (keyBuffer[keyIndex - 1] == 9 && matchType != 5) {
                        aimSprite.animIndex = 0;
                        aimSprite.addToList();
                        cueStick.sprite.addToList();
                        cueBall.sprite.dynamic = false;
                    }
                    placementActive = false;
                    setRepaint(true);
                    return;
                }
                return;
            case 60:
                if (phase == 1) {
                    statusText = "versus";
                    if (versusRedraw) {
                        versusRedraw = false;
                        drawVersus(screenGraphics);
                    }
                    if (interrupted) {
                        versusRedraw = true;
                        pushState(75);
                        return;
                    }
                    // The characters slide in 4 px per frame until player 0's sprite reaches x 0.
                    if (characterSprites[playerCharacters[0]].posX < 0) {
                        characterSprites[playerCharacters[0]].posX += 4;
                        characterSprites[playerCharacters[1]].posX -= 4;
                        nameLabels[0].posX -= 4;
                        nameLabels[1].posX += 4;
                        menuItems[0].posX -= 4;
                        menuItems[1].posX += 4;
                    }
                    // The versus screen ends on the confirm key or after the 8000 ms timer.
                    if (useInputQueue && ((keyState & ~prevKeyState & keyMasks[6]) != 0 || timerExpired())) {
                        if (matchType == 1) {
                            activePlayer = 1;
                            previousPlayer = 0;
                            swapState(35);
                            return;
                        }
                        // An AI player 1 takes the first turn; otherwise player 0 does.
                        if (controllers[1] != -1) {
                            activePlayer = 1;
                            previousPlayer = 0;
                        } else {
                            activePlayer = 0;
                            previousPlayer = 1;
                        }
                        if (matchType == 0) {
                            swapState(4);
                            return;
                        }
                        tableDirty = true;
                        swapState(ruleChoice == 1 ? 72 : 3);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setupVersus();
                    setRepaint(true);
                    drawVersus(screenGraphics);
                    versusRedraw = false;
                    stopAllSounds();
                    playEffect(1, true, 1);
                    startTimer(8000L);
                    return;
                }
                if (phase == 2) {
                    characterSprites[playerCharacters[0]].setLayer(-1, 1);
                    characterSprites[playerCharacters[1]].setLayer(-1, 1);
                    nameLabels[0].setLayer(-1, 1);
                    nameLabels[1].setLayer(-1, 1);
                    freeSprite(menuItems[0]);
                    freeSprite(menuItems[1]);
                    nameLabels[0].dynamic = true;
                    nameLabels[1].dynamic = true;
                    nameLabels[0].removeFromList();
                    nameLabels[1].removeFromList();
                    resultLabel.removeFromList();
                    characterSprites[playerCharacters[0]].dynamic = true;
                    characterSprites[playerCharacters[1]].dynamic = true;
                    characterSprites[playerCharacters[0]].removeFromList();
                    characterSprites[playerCharacters[1]].removeFromList();
                    clearTimer();
                    setRepaint(true);
                    if (gameMode == 1) {
                        saveProfile(selectedProfile);
                        saveSettings();
                    }
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    statusText = "game defeat";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // A challenge loss is acknowledged at once, without waiting for a key or the
                    // timer.
                    if (timerExpired() || (keyState & ~prevKeyState) != 0 || matchType == 4) {
                        defeatAcknowledged = true;
                        if (matchType != 4) {
                            resultBanner.removeFromList();
                        }
                    }
                    if (useInputQueue && ((keyState & ~prevKeyState) != 0 || defeatAcknowledged)) {
                        // A loss costs the stake. currentBet is cleared so it is not taken twice.
                        profileStats[selectedProfile][3] -= currentBet;
                        currentBet = 0;
                        // In career mode, outside challenges, a match with no retries left ends
                        // the run. A tournament match marks the profile finished and checks for a
                        // high score; other matches advance a level.
                        if (gameMode == 1 && matchType != 4 && profileStats[selectedProfile][5] == 0) {
                            if (matchType == 1) {
                                profileStats[selectedProfile][0] = 3;
                                if (addHighScore()) {
                                    queueMessage(65617, 0);
                                    swapState(68);
                                    return;
                                }
                                swapState(52);
                                return;
                            }
                            if (++profileStats[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                hideHud();
                                profileStats[selectedProfile][0] = 4;
                                tournamentUnlocked = true;
                                textMode = 1;
                                confirmToContinue = true;
                                saveProfile(selectedProfile);
                                saveSettings();
                                nextState = 66;
                                replaceState(2);
                                return;
                            }
                            startStoryMatch();
                            matchType = 1;
                            profileStats[selectedProfile][5] = 3;
                            variantType = profileStats[selectedProfile][2];
                            loadMode = 1;
                            replaceState(2);
                            return;
                        }
                        confirmId = 25;
                        pushState(28);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    stopAllSounds();
                    playEffect(3, true, 1);
                    setRepaint(true);
                    rackBalls();
                    hideCharacters();
                    cueStick.sprite.removeFromList();
                    defeatAcknowledged = false;
                    startTimer(12000L);
                    if (matchType != 4) {
                        resultBanner.addToList();
                        resultBanner.setAnimation(0);
                    }
                    return;
                }
                if (phase == 2) {
                    if (gameMode == 1) {
                        saveProfile(selectedProfile);
                        saveSettings();
                    }
                    hideHud();
                    clearTimer();
                    return;
                }
                return;
            case 63:
                if (phase == 1) {
                    statusText = "intro challange";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // After the 2000 ms timer the intro plays animation 1 once, and the challenge
                    // starts when it finishes.
                    if (timerExpired() && challengeIntroSprite.animIndex != 1) {
                        challengeIntroSprite.setAnimation(1);
                        challengeIntroSprite.looping = false;
                    }
                    if (useInputQueue && challengeIntroSprite.isLastFrame() && challengeIntroSprite.animIndex == 1) {
                        swapState(5);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    matchType = 4;
                    currentBet = 0;
                    setRepaint(true);
                    startTimer(2000L);
                    challengeIntroSprite.setAnimation(0);
                    challengeIntroSprite.looping = false;
                    challengeIntroSprite.addToList();
                    return;
                }
                if (phase == 2) {
                    challengeIntroSprite.removeFromList();
                    setRepaint(true);
                    clearTimer();
                    return;
                }
                return;
            case 64:
                if (phase == 1) {
                    statusText = "unlock item";
                    if (useInputQueue && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                        if (matchType == 0) {
                            // A quick-match unlock against character 8 returns to the main menu.
                            // Other opponents ask confirm 29.
                            if (playerCharacters[1] == 8) {
                                pushState(37);
                                return;
                            }
                            confirmId = 29;
                            pushState(28);
                            return;
                        }
                        replaceState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setRepaint(true);
                    drawUnlockScreen(screenGraphics);
                    return;
                }
                if (phase == 2) {
                    interrupted = false;
                    setRepaint(true);
                    return;
                }
                return;
            case 65:
                // The cue is stepped in every phase of the pan.
                cueStick.step();
                if (phase == 1) {
                    statusText = "move viewport";
                    int arrived = 0;
                    // The view pans 8 px per frame toward 58 for side 0 and toward 0 for side 1.
                    // From 0 it arrives on the 8th frame, clamped at 58.
                    if (viewSide == 0) {
                        tableX += 8;
                        if (tableX >= 58) {
                            tableX = 58;
                            arrived = 1;
                        }
                    } else {
                        tableX -= 8;
                        if (tableX <= 0) {
                            tableX = 0;
                            arrived = 1;
                        }
                    }
                    layoutHud();
                    drawBackImage();
                    setRepaint(true);
                    if (useInputQueue && arrived != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                return;
            case 66:
                if (phase == 1) {
                    statusText = "scroll text";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    int remaining = scrollCredits();
                    if (useInputQueue) {
                        // Read as (confirm key and confirmToContinue) or text finished. Either way
                        // the text closes.
                        if (confirmToContinue && (keyState & ~prevKeyState & keyMasks[6]) != 0 || remaining == 0) {
                            leaveTextScreen();
                            return;
                        }
                        if (!confirmToContinue && (keyState & ~prevKeyState & keyMasks[7]) != 0 || remaining == 0) {
                            leaveTextScreen();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = true;
                    prepareTextScreen();
                    if (confirmToContinue) {
                        setSoftKeys(-1, 131093);
                    } else {
                        setSoftKeys(131089, -1);
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawTiles(screenGraphics);
                    initCredits();
                    if (scrollIndicator == null) {
                        scrollIndicator = new Sprite();
                        scrollIndicator.drawType = 78;
                        scrollIndicator.dynamic = false;
                        scrollIndicator.setLayer(0, 2);
                    }
                    scrollIndicator.addToList();
                    return;
                }
                if (phase == 2) {
                    for (int index = 0; index < textSpriteCount; index++) {
                        freeSprite(menuItems[index]);
                    }
                    for (int index = 0; index < lineCount; index++) {
                        textPages[index] = null;
                    }
                    textPages = null;
                    helpText = null;
                    if (!confirmToContinue) {
                        clearSoftKey(0);
                    }
                    clearSoftKey(1);
                    scrollIndicator.removeFromList();
                    gameActive = false;
                    return;
                }
                return;
            case 67:
                if (phase == 1) {
                    statusText = "cash";
                    if (useInputQueue && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                        // A progress counter of 14 or more goes to the tournament prize. Below
                        // that, the level's item is unlocked, which shows the unlock screen when
                        // unlockCharacter returns true.
                        if (profileStats[selectedProfile][4] >= 14) {
                            swapState(73);
                            return;
                        }
                        if (unlockCharacter(profileStats[selectedProfile][4] >> 1, true)) {
                            saveSettings();
                            swapState(64);
                            return;
                        }
                        replaceState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setRepaint(true);
                    drawCashScreen(screenGraphics, selectedProfile, matchType);
                    return;
                }
                if (phase == 2) {
                    interrupted = false;
                    setRepaint(true);
                    return;
                }
                return;
            case 68:
                if (phase == 1) {
                    statusText = "new high score";
                    if (useInputQueue && ((keyState & ~prevKeyState) != 0 || timerExpired())) {
                        swapState(52);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startTimer(3000L);
                    setRepaint(true);
                    setSoftKeys(-1, 131093);
                    dialogIndex = pollQueue();
                    openDialog(queuedLabels[dialogIndex], queuedSides[dialogIndex]);
                    layoutDialog();
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    clearSprites();
                    dialogIndex = -1;
                    setRepaint(true);
                    return;
                }
                return;
            case 69:
                if (phase == 1) {
                    statusText = "multi page text";
                    // With more than one page, the arrow at the reached end is hidden.
                    if (pageCount > 1) {
                        if (currentPage == pageCount - 1) {
                            scrollDownArrow.removeFromList();
                        }
                        if (currentPage == 0) {
                            scrollUpArrow.removeFromList();
                        }
                    }
                    if (useInputQueue) {
                        if ((keyState & ~prevKeyState & (keyMasks[3] | keyMasks[5])) != 0 && currentPage < pageCount - 1) {
                            currentPage++;
                            setRepaint(true);
                            drawTextLines(screenGraphics, helpTitle, 88, 15, 0);
                            if (textMode != 2 && textMode != 0 && textMode != 1) {
                                drawText(screenGraphics, textPages[currentPage], 10, 40, 0);
                            } else {
                                drawCenteredText(screenGraphics, textPages[currentPage], 88, 40, 0);
                            }
                            if (pageCount > 1 && currentPage == 1) {
                                scrollUpArrow.addToList();
                            }
                        }
                        if ((keyState & ~prevKeyState & (keyMasks[2] | keyMasks[4])) != 0 && currentPage > 0) {
                            currentPage--;
                            setRepaint(true);
                            drawTextLines(screenGraphics, helpTitle, 88, 15, 0);
                            if (textMode != 2 && textMode != 0 && textMode != 1) {
                                drawText(screenGraphics, textPages[currentPage], 10, 40, 0);
                            } else {
                                drawCenteredText(screenGraphics, textPages[currentPage], 88, 40, 0);
                            }
                            if (pageCount > 1 && currentPage == pageCount - 2) {
                                scrollDownArrow.addToList();
                            }
                        }
                        if (confirmToContinue && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            leaveTextScreen();
                            return;
                        }
                        if (!confirmToContinue && (keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            leaveTextScreen();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    prepareTextScreen();
                    setRepaint(true);
                    if (confirmToContinue) {
                        setSoftKeys(-1, 131093);
                    } else {
                        setSoftKeys(131089, -1);
                    }
                    linesPerPage = 13;
                    // Splits the wrapped help text into pages of linesPerPage lines. Lines end at
                    // '|' (124) or at character 127, whichever comes first.
                    if (textPages == null) {
                        // split the wrapped text into pages of linesPerPage lines
                        String text = wrapText(helpText, 156);
                        lineCount = countLines(text);
                        // Rounds the page count up. For example, 30 lines at 13 per page give 30 /
                        // 13 = 2 with remainder 4, so 3 pages.
                        if (lineCount % linesPerPage == 0) {
                            pageCount = lineCount / linesPerPage;
                        } else {
                            pageCount = lineCount / linesPerPage + 1;
                        }
                        // Reserves 15 spare slots beyond the computed count. pageCount still
                        // carries this +15 until the arrow test below subtracts it, and it is then
                        // replaced by the number of pages actually written.
                        textPages = new String[pageCount += 15];
                        int start = 0;
                        int end = -1;
                        int linesInPage = 0;
                        currentPage = 0;
                        int prevEnd = 0;
                        String format = "";
                        int overflowChars = 0;
                        int overflowLines = 0;
                        int prevPipe = 0;
                        for (int line = 0; line < lineCount; line++) {
                            int pipeIndex = text.indexOf(124, end + 1);
                            int breakIndex = text.indexOf(127, end + 1);
                            if (pipeIndex != -1 && breakIndex != -1) {
                                end = Math.min(pipeIndex, breakIndex);
                            } else {
                                end = Math.max(pipeIndex, breakIndex);
                            }
                            linesInPage++;
                            // With no separator left, this is the last line. The page counter is
                            // forced full so the remaining text is flushed as a page.
                            if (end == -1) {
                                end = text.length();
                                linesInPage = linesPerPage;
                            } else if (end - prevPipe == 1 && linesInPage == 1) {
                                format = "";
                                linesInPage = 0;
                                start++;
                                continue;
                            }
                            // Lines in a run whose '|' positions are not adjacent are totalled in
                            // overflowChars and overflowLines. The run resets when two '|'
                            // separators follow each other.
                            if (prevPipe < pipeIndex && pipeIndex - prevPipe != 1) {
                                overflowChars += end - prevEnd;
                                overflowLines++;
                            } else {
                                overflowChars = 0;
                                overflowLines = 0;
                            }
                            prevPipe = pipeIndex;
                            prevEnd = end;
                            // When the page is full, line and end step back by the open run. The
                            // page then ends before that run, and those lines are read again for
                            // the next page.
                            if (linesInPage >= linesPerPage) {
                                line -= overflowLines;
                                end -= overflowChars;
                                if (start < end) {
                                    textPages[currentPage++] = new StringBuffer().append(format).append(text.substring(start, end)).toString();
                                    // If the page contains a '|', the format taken from it is
                                    // prefixed to the next page.
                                    if (textPages[currentPage - 1].indexOf(124, 0) != -1) {
                                        format = extractTimeFormat(text.substring(start, end));
                                    }
                                }
                                start = end + 1;
                                linesInPage = 0;
                            }
                        }
                    }
                    // Arrows are shown only when the computed count, without the 15 spare slots,
                    // is above one page.
                    if (pageCount - 15 > 1) {
                        scrollDownArrow.setPosition(88, 193);
                        scrollUpArrow.setPosition(88, 35);
                        scrollUpArrow.setLayer(7, -1);
                        scrollDownArrow.setLayer(7, -1);
                        scrollDownArrow.addToList();
                    }
                    // From here on, pageCount is the number of pages really filled, and
                    // currentPage restarts at the first page.
                    pageCount = currentPage;
                    currentPage = 0;
                    drawTextLines(screenGraphics, helpTitle, 88, 15, 0);
                    // textModes 0, 1 and 2 draw centred at x 88. Any other mode draws left-aligned
                    // at x 10.
                    if (textMode != 2 && textMode != 0 && textMode != 1) {
                        drawText(screenGraphics, textPages[currentPage], 10, 40, 0);
                    } else {
                        drawCenteredText(screenGraphics, textPages[currentPage], 88, 40, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    textPages = null;
                    helpTitle = null;
                    helpText = null;
                    clearSoftKey(0);
                    scrollUpArrow.removeFromList();
                    scrollDownArrow.removeFromList();
                    return;
                }
                return;
            case 70:
                if (phase == 1) {
                    statusText = "help rules";
                    if (useInputQueue) {
                        if (helpText != null) {
                            // Help on rules in help modes 7 and 10 first asks which rules, in
                            // state 36.
                            if (blinkIndex == 1 && (gameMode == 7 || gameMode == 10)) {
                                swapState(36);
                                return;
                            }
                            confirmToContinue = false;
                            textMode = 3;
                            pushState(69);
                            return;
                        }
                        swapState(29);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    helpText = null;
                    if (overlayActive) {
                        englishPanel.removeFromList();
                    }
                    if (gameMode != 7 && gameMode != 10) {
                        hideActors();
                        if (buttonSprites[activePlayer].isListed()) {
                            buttonSprites[activePlayer].removeFromList();
                        }
                    }
                    // 0 controls (platform variant 1 uses its own text), 1 rules or the current
                    // challenge, 2 string pair 120/121.
                    switch (blinkIndex) {
                        case 0:
                            helpTitle = getString(46);
                            if (variant == 1) {
                                helpText = getString(51);
                            } else {
                                helpText = getString(50);
                            }
                            hideActors();
                            break;
                        case 1:
                            if (gameMode != 7 && gameMode != 10) {
                                hideActors();
                                if (matchType == 4) {
                                    helpTitle = getString(73 + selectedLevel);
                                    helpText = getString(89 + selectedLevel);
                                    break;
                                }
                                helpTitle = getString(196608 + (ruleChoice << 1));
                                helpText = getString(196608 + (ruleChoice << 1) + 1);
                                break;
                            }
                            helpTitle = getString(196608 + (ruleChoice << 1));
                            helpText = getString(196608 + (ruleChoice << 1) + 1);
                            break;
                        case 2:
                            hideActors();
                            helpTitle = getString(120);
                            helpText = getString(121);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 2) {
                    if (!inMainMenu) {
                        showActors();
                    }
                    if (gameMode != 7) {
                        // The aim stays hidden when returning to the lag or to any paused in-game
                        // screen.
                        if (menuState == 3 || ballPanelOpen || placementMenuOpened || pauseRequested || powerDownMenuOpened || pauseRequested || shotMenuOpened || overlayActive || scratchMenuOpened || powerMenuOpened) {
                            aimSprite.removeFromList();
                            if (powerMenuOpened) {
                                cueStick.sprite.dynamic = true;
                            }
                        }
                        if (turnMarkers[activePlayer].isListed()) {
                            turnMarkers[activePlayer].removeFromList();
                        }
                        if (shotMenuOpened || scratchMenuOpened || placementMenuOpened) {
                            cueStick.sprite.removeFromList();
                        }
                        if (isValidLevel() && matchType == 4) {
                            buttonSprites[activePlayer].addToList();
                        }
                    }
                    if (overlayActive) {
                        englishPanel.addToList();
                    }
                    helpText = null;
                    return;
                }
                return;
            case 72:
                if (phase == 1) {
                    statusText = "coin toss";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    stepActors();
                    if (useInputQueue) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                            return;
                        }
                        // The side is asked first through confirm 44; yes sets coinChoice 0 and no
                        // sets 1.
                        if (coinChoice == -1) {
                            confirmId = 44;
                            pushState(28);
                            return;
                        }
                        // The toss sound plays on the first frame after the choice, while
                        // tossTimer still holds 4000.
                        if (coinChoice != -1 && tossTimer == 4000) {
                            playSound(9, true, 1);
                        }
                        if (tossTimer > 0) {
                            if (softKeyIds[0] != -1 || softKeyIds[1] != -1) {
                                clearSoftKey(0);
                                clearSoftKey(1);
                            }
                            tossTimer -= delta;
                            // The toss is decided when the spin animation ends or 4000 ms pass. A
                            // matching call gives player 0 the first turn.
                            if (coinSprite.isLastFrame() || tossTimer <= 0) {
                                tossTimer = 0;
                                int toss = randomInt(2);
                                if (toss == coinChoice) {
                                    activePlayer = 0;
                                } else {
                                    activePlayer = 1;
                                }
                                coinSprite.setLooping(false);
                                // Toss 0 shows animation 3 and toss 1 shows animation 1.
                                coinSprite.setAnimation(toss == 0 ? 3 : 1);
                                startTimer(3000L);
                            }
                        } else if (coinSprite.isLastFrame() && !tossSettled) {
                            if (softKeyIds[0] != -1 || softKeyIds[1] != 131090) {
                                setSoftKeys(-1, 131090);
                            }
                            tossSettled = true;
                            coinSprite.setLooping(false);
                            // The next animation is 2 or 4. Animation 2 (toss 1) shows string
                            // 131101 and animation 4 shows 131102.
                            coinSprite.setAnimation(coinSprite.animIndex + 1);
                            drawTextLines(screenGraphics, getString(coinSprite.animIndex == 2 ? 131101 : 131102), 88, 131, 0);
                        } else if (timerExpired() || (keyState & ~prevKeyState) != 0) {
                            coinSprite.removeFromList();
                            clearTimer();
                            gameResult = 1;
                            pushState(6);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    coinSprite.setLooping(false);
                    coinSprite.setAnimation(0);
                    tossTimer = 4000;
                    tossSettled = false;
                    coinChoice = -1;
                    aimSprite.removeFromList();
                    turnMarkers[previousPlayer].removeFromList();
                    menuState = 3;
                    lagFlag = false;
                    rackBalls();
                    canMove = false;
                    isBreakShot = true;
                    setCharacterPoses(0, 0);
                    setRepaint(true);
                    setSoftKeys(-1, 131094);
                    if (controllers[1] != -1) {
                        queueMessage(917504 + opponentMessageOffsets[playerCharacters[1]], 1);
                    }
                    return;
                }
                if (phase == 2) {
                    coinSprite.removeFromList();
                    cueStick.sprite.removeFromList();
                    aimSprite.removeFromList();
                    canMove = true;
                    menuState = 4;
                    // Leaving the coin toss fixes rules 1 and leaves the lag phase (menuState 4).
                    variantType = 1;
                    if (gameMode == 2) {
                        matchType = controllers[1] != -1 ? 3 : 2;
                    } else {
                        matchType = 1;
                    }
                    return;
                }
                return;
            case 73:
                if (phase == 1) {
                    statusText = "tour prize";
                    if (useInputQueue && ((keyState & ~prevKeyState & keyMasks[6]) != 0 || timerExpired())) {
                        if (unlockCharacter(profileStats[selectedProfile][4] >> 1, true)) {
                            saveSettings();
                            swapState(64);
                            return;
                        }
                        replaceState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    startTimer(10000L);
                    setRepaint(true);
                    // The prize adds 5000 to the profile balance and is saved at once.
                    profileStats[selectedProfile][3] += 5000;
                    drawTourPrize(screenGraphics);
                    saveProfile(selectedProfile);
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    clearTimer();
                    return;
                }
                return;
            case 74:
                if (phase == 1) {
                    statusText = "press any key";
                    // The prompt toggles every 8 frames: shown at frame 0, hidden at 8, shown at
                    // 16.
                    if ((frameTicks & 7) == 0) {
                        if ((frameTicks & 8) == 0) {
                            menuItems[0].addToList();
                        } else {
                            menuItems[0].removeFromList();
                        }
                    }
                    if (useInputQueue && ((keyState & ~prevKeyState & keyMasks[0]) != 0 || demoRequested)) {
                        swapState(37);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    menuIntroDone = false;
                    redrawAll = true;
                    stepActors();
                    if (variant == 1) {
                        menuItems[0] = allocSprite(getString(131073));
                    } else {
                        menuItems[0] = allocSprite(getString(131072));
                    }
                    menuItems[0].setState(39, 88, 156, -99, -99, 1, -99, -99, false);
                    resumeMenuMusic(0);
                    if (cheatsEnabled) {
                        cheatIcon.addToList();
                    }
                    return;
                }
                if (phase == 2) {
                    redrawAll = true;
                    stepActors();
                    menuItems[0].removeFromList();
                    freeSprite(menuItems[0]);
                    return;
                }
                return;
            case 75:
                if (phase == 1) {
                    if (useInputQueue && (keyState & ~prevKeyState & keyMasks[6]) != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    saveSoftKeys();
                    setSoftKeys(-1, 131093);
                    // The pause label is created once and freed when the pause is left.
                    if (pauseLabel == null) {
                        pauseLabel = allocSprite(getString(1048577));
                        pauseLabel.setState(39, 88, 104, -99, -99, 1, 8, 2, false);
                        pauseLabel.addToList();
                    }
                    pauseOverlay.addToList();
                    return;
                }
                if (phase == 2) {
                    pauseOverlay.removeFromList();
                    interrupted = false;
                    restoreSoftKeys();
                    if (pauseLabel != null) {
                        freeSprite(pauseLabel);
                    }
                    pauseLabel = null;
                    // No repaint when returning to the scrolling text state.
                    if (gameActive && keyBuffer[keyIndex - 1] != 66) {
                        setRepaint(true);
                    }
                    return;
                }
                return;
            case 76:
                if (phase == 1) {
                    // Arrow bounce offset in pixels. With t = time % 900 it is |450 - t| * 4 /
                    // 450: t 0 gives 4, t 450 gives 0, and t 899 gives 3.
                    int bounce = Math.abs(450 - (int) (currentTime % 900L)) * 4 / 450;
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawGradient(screenGraphics, 0, 208);
                    if (adImage != null) {
                        // Ad 3 is drawn one pixel lower than the others.
                        if (adIndex != 3) {
                            screenGraphics.drawImage(adImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            screenGraphics.drawImage(adImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    drawCenteredText(screenGraphics, adTexts[adIndex], 88, adIndex >= 3 ? 104 - measureHeight(adTexts[adIndex]) / 2 : adImage.getHeight() + 8, 0);
                    // The select prompt shows for 600 of every 900 ms, and only when the ad has a
                    // URL.
                    if (currentTime % 900L < 600L && adAvailable[adIndex]) {
                        drawMessageBox(screenGraphics);
                    }
                    // While moving, one arrow shows the direction; at rest the default pair is
                    // drawn.
                    if (adScroll > 0) {
                        drawSideArrow(3, screenGraphics, 5 + bounce);
                        drawSideArrow(0, screenGraphics, 171 - bounce - 16);
                        adScroll--;
                    } else if (adScroll < 0) {
                        drawSideArrow(2, screenGraphics, 5 + bounce);
                        drawSideArrow(1, screenGraphics, 171 - bounce - 16);
                        adScroll++;
                    } else {
                        drawSideArrow(2, screenGraphics, 5 + bounce);
                        drawSideArrow(0, screenGraphics, 171 - bounce - 16);
                    }
                    // adScroll is set to ±5 by a key and moves one step toward 0 per frame, so the
                    // ad changes on the third frame, when it reaches ±2. Indices wrap over 0..4:
                    // -1 becomes 4 and 5 becomes 0.
                    if (adScroll == -2) {
                        adImage = null;
                        System.gc();
                        adIndex++;
                        adIndex %= 5;
                        try {
                            adImage = loadImage(adIndex);
                        } catch (Exception e1) {}
                    }
                    if (adScroll == 2) {
                        adImage = null;
                        System.gc();
                        adIndex--;
                        if (adIndex < 0) {
                            adIndex = 4;
                        }
                        try {
                            adImage = loadImage(adIndex);
                        } catch (Exception e1) {}
                    }
                    // Keys in 0x40010 move to the previous ad and keys in 0x80040 to the next one.
                    // The arrow drawn above reflects the direction for the remaining frames.
                    if ((keyState & ~prevKeyState & 0x40010) != 0) {
                        adScroll = 5;
                    } else if ((keyState & ~prevKeyState & 0x80040) != 0) {
                        adScroll = -5;
                    }
                    if (useInputQueue) {
                        // Opening an ad's link releases sprites, images, loaded objects 42..107,
                        // the group files and sounds before the platform request. alive is set false
                        // so the loop ends.
                        if ((keyState & ~prevKeyState & 0x200020) != 0 && adAvailable[adIndex]) {
                            // free as much memory as possible before handing over to the browser
                            adImage = null;
                            for (int index = 0; index < adImagePaths.length; index++) {
                                adImages[index] = null;
                            }
                            offscreenImage = null;
                            screenGraphics = null;
                            animations = null;
                            cheatIcon = null;
                            profileTitle = null;
                            scratchLabel = null;
                            betLabel = null;
                            cueLabel = null;
                            aimSprite = null;
                            turnMarkers = null;
                            buttonSprites = null;
                            characterSprites = null;
                            resultLabel = null;
                            challengeIntroSprite = null;
                            nameLabels = null;
                            softKeyLabels = null;
                            confirmOptions = null;
                            resultBanner = null;
                            resultBanner = null;
                            scrollIndicator = null;
                            aiThinkingSprite = null;
                            promptLabel = null;
                            aimHint = null;
                            menuItems = null;
                            cue = null;
                            menuBar = null;
                            menuLogo = null;
                            pauseOverlay = null;
                            pauseLabel = null;
                            messageBody = null;
                            scrollDownArrow = null;
                            scrollUpArrow = null;
                            selectedUrl = adUrls[adIndex];
                            alive = false;
                            // Drops the loaded objects 42..107.
                            for (int index = 42; index <= 107; index++) {
                                objectCache[index] = null;
                            }
                            bufferImages[0] = null;
                            bufferImages[1] = null;
                            coinSprite.animation = null;
                            moneySprite = null;
                            auxBuffer = null;
                            auxImage = null;
                            auxData = null;
                            for (int index = 0; index < groupFiles.length; index++) {
                                groupFiles[index] = null;
                            }
                            stopAllSounds();
                            stopAllSounds();
                            releaseSounds();
                            System.gc();
                            // A short pause after collection, before handing over.
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e1) {}
                            // Asks the platform to open the URL and then destroys the MIDlet. Any
                            // Throwable is swallowed so a refused request does not escape this
                            // method.
                            try {
                                ((MIDlet) GloftMDPLC.instance).platformRequest(selectedUrl);
                                GloftMDPLC.instance.destroyApp(true);
                            } catch (Throwable e1) {}
                        }
                        // Back opens the confirm submenu (77) with leavingMore set.
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            leavingMore = true;
                            pushState(77);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // The ad screen always opens on ad 0.
                    adIndex = 0;
                    setSoftKeys(393225, -1);
                    return;
                }
                if (phase == 2) {
                    // Leaving reloads ad 0, so a later visit starts there.
                    try {
                        adImage = loadImage(0);
                    } catch (Exception e1) {}
                    return;
                }
                return;
            case 77:
                if (phase == 1) {
                    moveSelection(false, false);
                    if (useInputQueue) {
                        // Back from the ads: the menu is not drawn. The submenu pops and the ad
                        // screen is replaced by the splash (78).
                        if (leavingMore) {
                            popState();
                            swapState(78);
                            leavingMore = false;
                            return;
                        }
                        if ((keyState & ~prevKeyState & keyMasks[6]) != 0) {
                            switch (blinkIndex) {
                                case 0:
                                    setSoftKeys(393225, -1);
                                    popState();
                                    return;
                                case 1:
                                    popState();
                                    swapState(78);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if ((keyState & ~prevKeyState & keyMasks[7]) != 0) {
                            setSoftKeys(393225, -1);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // The submenu draws over the current ad only when it was opened by choice.
                    if (!leavingMore) {
                        drawGradient(screenGraphics, 0, 208);
                        if (adIndex != 3) {
                            screenGraphics.drawImage(adImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            screenGraphics.drawImage(adImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
                        }
                        setScreen(11);
                        setSoftKeys(393225, 393226);
                    }
                    return;
                }
                if (phase == 2) {
                    hideMenus();
                    return;
                }
                return;
            case 78:
                if (phase == 1) {
                    splashTick++;
                    // The splash holds for preloadResources.length + 2 update frames, which is 29
                    // frames for 27 entries.
                    if (useInputQueue && splashTick >= preloadResources.length + 2) {
                        popState();
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    splashTick = 0;
                    return;
                }
                if (phase == 2) {
                    return;
                }
                return;
            case 79:
                if (phase == 1) {
                    if (!preloadDone) {
                        // Preload work runs at steps length+1 to length+5 (ad image, resources 6
                        // and 79, ad texts, ad URLs). Nothing repeats once preloadDone is set on
                        // leaving, but the bar still advances.
                        if (preloadStep == preloadResources.length + 1) {
                            try {
                                adImage = loadImage(0);
                            } catch (Exception e1) {}
                        } else if (preloadStep == preloadResources.length + 2) {
                            requestLoad(6);
                            loadResources(-1);
                        } else if (preloadStep == preloadResources.length + 3) {
                            requestLoad(79);
                            loadResources(-1);
                        } else if (preloadStep == preloadResources.length + 4) {
                            adTexts = new String[5];
                            adTexts[0] = getString(393218);
                            adTexts[1] = getString(393219);
                            adTexts[2] = getString(393220);
                            adTexts[3] = getString(393222);
                            adTexts[4] = getString(393221);
                        } else if (preloadStep == preloadResources.length + 5) {
                            String[] propertyNames = {"URL-LMNS", "URL-MMN", "URL-SCDA", "URL-ARCADE", "URL-OPERATOR"};
                            adUrls = new String[5];
                            adAvailable = new boolean[5];
                            for (int index = 0; index < 5; index++) {
                                try {
                                    adUrls[index] = ((MIDlet) GloftMDPLC.instance).getAppProperty(propertyNames[index]);
                                    // A URL property of 3 characters or fewer, or one that throws,
                                    // counts as absent. adAvailable is false for that ad, so it
                                    // cannot be opened.
                                    if (adUrls[index] != null && adUrls[index].length() <= 3) {
                                        adUrls[index] = null;
                                    }
                                } catch (Exception e1) {
                                    adUrls[index] = null;
                                }
                                adAvailable[index] = adUrls[index] != null;
                            }
                        }
                    }
                    System.out.println(new StringBuffer().append(preloadStep).append(" of ").append(preloadResources.length + 6).toString());
                    preloadStep++;
                    // The bar fills over length + 6 steps. With 27 preload entries that is 33
                    // steps, and at step 11 the bar is 58 * 11 / 33 = 19 px wide.
                    int barWidth = 58 * preloadStep / (preloadResources.length + 6);
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.setColor(16724787);
                    screenGraphics.drawRect(58, 147, 60, 8);
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(59, 148, barWidth, 7);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    screenGraphics.drawString(getString(1048576), 88, 182, Graphics.TOP | Graphics.HCENTER);
                    if (useInputQueue && preloadStep >= preloadResources.length + 6) {
                        swapState(76);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    preloadStep = 0;
                    return;
                }
                if (phase == 2) {
                    preloadDone = true;
                    return;
                }
                return;
            default:
                return;
        }
    }
	public static int deferredRelease = 0;
	public static boolean isBusy;
	public static boolean wasHidden;
	private static int introTick = 0;
	private static int frameCounter2 = 0;
	public static final int[] arrowCellX = { 1, 1, 18, 18 };
	public static final int[] arrowCellY = { 1, 29, 1, 29 };
	public static int cueX;
	public static int menuItem;
	public static boolean firstShow = true;
	public static boolean soundOn2 = true;
	public static boolean fadeOut = true;
	public static boolean soundEnabled = true;
	public static boolean showBar = true;
	public static boolean redrawAll;
	public static boolean clipPanel;
	public static int imageX;
	public static int imageY;
	public static boolean isWon;
	public boolean alive = true;
	public boolean visible;
	public static boolean fading;
	public static boolean fadeFlag;
	public static int barTicks;
	public static Image backBuffer;
	public volatile boolean painting;
	public long lastTime;
	public static int lastSleep;
	public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * With adIndex 3 the startY and endY arguments are ignored and the whole screen is drawn.
	 */
	private void drawGradient(Graphics graphics, int startY, int endY) {
		graphics.setClip(0, 0, 176, 208);

		if (adIndex != 3) {
			for (int y = startY; y <= endY; y++) {
				// The third argument is 104 on the middle row (y 104) and falls to 0 at y 0 and y
				// 208, so the middle row is the brightest.
				graphics.setColor(lerp(0, 255, 104 - Math.abs(y - 104), 104));
				graphics.drawLine(0, y, 176, y);
			}
		} else {
			// Each pass draws one row from the top and its mirror from the bottom, so 105 passes
			// cover all 208 rows. The colour at y 104 is (66, 2, 123).
			for (int y = 0; y < 105; y++) {
				graphics.setColor(y * 66 / 104, y * 2 / 104, y * 123 / 104);

				graphics.drawLine(0, y, 176, y);
				graphics.drawLine(0, 208 - y, 176, 208 - y);
			}
		}
	}

	private void drawMessageBox(Graphics graphics) {
		String empty = "";

		String message;

		if (adIndex >= 3) {
			message = getString(393223);
		} else {
			message = getString(393224);
		}
		int width = measureMaxLineWidth(message) + 5;
		int height = measureHeight(message) + 4;

		int top;

		if (adIndex >= 3) {
			top = 173;
		} else {
			// Centres the box on the screen's middle row. For example, a height of 30 gives top
			// 89.
			top = 104 - (height >> 1);
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(13508897);
		// The box is centred on x 88, half the screen width, and starts 2 pixels above the text.
		graphics.fillRect(88 - (width >> 1) + 1, top - 2, width, height);
		drawCenteredText(graphics, message, 88, top, 0);
	}

	public void drawSideArrow(int index, Graphics graphics, int x) {
		graphics.setClip(x, 91, 16, 27);
		// The 16x27 clip shows one cell of image 79. For example, index 3 shows the cell whose
		// corner is at (18, 29).
		graphics.drawImage(getImage(79), x - arrowCellX[index], 91 - arrowCellY[index], 0);
	}

	/**
	 * Requires keyIndex above 0. At 0 it drops to -1 and the next read of keyBuffer[keyIndex]
	 * throws.
	 */
	private void popState() {
		handleState(keyBuffer[keyIndex], 2, false);
		keyBuffer[keyIndex--] = -1;
	}

	/**
	 * Exits every stacked state from the top down and then the base one, leaving the new state
	 * alone at index 0.
	 */
	private void replaceState(int state) {
		while (keyIndex > 0) {
			handleState(keyBuffer[keyIndex], 2, false);
			keyBuffer[keyIndex--] = -1;
		}
		handleState(keyBuffer[0], 2, false);
		keyBuffer[0] = state;
		handleState(state, 0, false);
	}

	/**
	 * keyBuffer holds 8 entries, so keyIndex must be below 7 before a push.
	 */
	private void pushState(int state) {
		keyIndex += 1;
		keyBuffer[keyIndex] = state;
		handleState(state, 0, false);
	}

	private void swapState(int state) {
		handleState(keyBuffer[keyIndex], 2, false);
		keyBuffer[keyIndex] = state;
		handleState(state, 0, false);
	}

	private void setRuleState(int state) {
		ruleStack[ruleTop] = state;
		handleRuleState(state, 0, false);
	}

	public GameEngine() {
		rng = new Random();
		Display.getDisplay(GloftMDPLC.instance).setCurrent(this);
		new Thread(this).start();
		for (int i = 0; i < adImagePaths.length; i++) {
			loadImage(i);
		}
	}

	/**
	 * A failed load leaves the slot null and returns null, so the next call tries again. adImageCache
	 * must be allocated before the constructor runs.
	 */
	public static Image loadImage(int index) {
		if (adImageCache[index] == null) {
			try {
				adImageCache[index] = Image.createImage(adImagePaths[index]);
			} catch (Exception e) {
			}
		}
		return adImageCache[index];
	}

	public void refreshCanvas() {
		if (GloftMDPLC.halted) {
			Display.getDisplay(GloftMDPLC.instance).setCurrent(this);
		}
		// Runs only on the first call. It builds the back buffer and enters the initial state 0.
		if (backBuffer == null) {
			backBuffer = Image.createImage(176, 208);
			screenGraphics = backBuffer.getGraphics();
			// the table picture that drawBackImage puts behind the table and the menus over it
			backImage = Image.createImage(118, 208);
			directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
			initLoader();
			keyIndex = 0;
			keyBuffer[0] = 0;
			handleState(keyBuffer[0], 0, false);
		}
		GloftMDPLC.halted = false;
		visible = true;
		repaint();
		GloftMDPLC.display.callSerially(this);
	}

	public void run() {
		if (alive) {
			if (GloftMDPLC.instance != null) {
				if (!GloftMDPLC.halted && alive) {
					try {
						// With showLogo set at start, this sleeps 45 ms at most once every 2 seconds.
						if ((int) currentTime - lastSleep > 2000 && showLogo) {
							Thread.sleep(45L);
							lastSleep = (int) System.currentTimeMillis();
						}
					} catch (Exception foo) {
					}
					repaint();
					GloftMDPLC.display.callSerially(this);
				}
			}
		}
		// After alive is cleared, the next run stops the sounds and destroys the app instead of
		// scheduling another frame.
		if (GloftMDPLC.instance != null && !alive) {
			stopAllSounds();
			stopAllSounds();
			releaseSounds();
			System.gc();
			try {
				Thread.sleep(100L);
			} catch (Exception foo) {
			}

			GloftMDPLC.instance.destroyApp(true);
		}
	}

	public void paint(Graphics graphics) {
		if (!painting && !GloftMDPLC.halted) {
			// The first paint after showNotify only marks sprites dirty for a full redraw, then
			// returns without drawing.
			if (GloftMDPLC.justShown) {
				if (keyBuffer[keyIndex] == 26 || keyBuffer[keyIndex] == 28 || menuId == 6) {
					helpButton.dirty = true;
					for (int i = 0; i < 8; i++) {
						menuItems[i].dirty = true;
					}
					cue.dirty = true;
					if (keyBuffer[keyIndex] == 28) {
						for (int i = 0; i < menuItemCount; i++) {
							confirmOptions[i].dirty = true;
						}
						if (confirmId == 30) {
							blinkIndex = 1;
							cue.posY = confirmOptions[blinkIndex].posY + 1;
						}
					}
				}
				if (keyBuffer[keyIndex] == 1) {
					cue.dirty = true;
					swapState(1);
				}
				GloftMDPLC.justShown = false;
				Thread.yield();
				return;
			}

			// Marks a frame in progress. Both exits below clear it again.
			painting = true;
			updateTiming();
			processKeys(true);

			if (replayFlag) {
				replayFlag = false;
				if (blinkIndex != 0) {
					cue.drawBand(screenGraphics, 0, 0);
					int step = 1;
					menuItems[blinkIndex].dirty = true;
					// Adding menuItemCount keeps the sum non-negative before the modulo, so the
					// selection wraps from the last item to 0.
					blinkIndex = (blinkIndex + step + menuItemCount) % menuItemCount;
					cue.posX = menuItems[blinkIndex].posX - 6 - 2;
					cue.posY = menuItems[blinkIndex].posY + 1;
					cue.dirty = true;
					menuItems[blinkIndex].dirty = true;
				}
			}
			handleState(keyBuffer[keyIndex], 1, true);
			if (keyBuffer[keyIndex] == 78) {
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				int steps = preloadResources.length + 2;
				// preloadResources has 27 entries, so steps is 29. introTick 29 gives the full 58 pixels.
				int barWidth = 58 * introTick / steps;
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(16724787);
				graphics.drawRect(58, 147, 60, 8);
				graphics.setColor(16777215);
				graphics.fillRect(59, 148, barWidth, 7);
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.drawString(getString(1048576), 88, 182, Graphics.TOP | Graphics.HCENTER);
				painting = false;
				if (deferredRelease != 0) {
					eventReadPos = eventWritePos;
					prevKeyState = 0;
					lastDigit = 0;
					keyHoldTime = 0;
					// XOR with itself sets keyState to 0.
					keyState ^= keyState;
					deferredRelease = 0;
				}
				return;
			}

			Sprite.renderAll(null, null, true);
			Sprite.renderAll(screenGraphics, directGraphics, true);
			if (clipPanel) {
				graphics.setClip(9 + tableX, 7 + tableY, 100, 201);
			}

			if (fading || fadeFlag) {
				graphics.setClip(0, 0, 176, 208);
			}
			if (!fading) {
				fadeFlag = false;
			}

			graphics.drawImage(backBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			Sprite.renderAll(null, null, false);
			Sprite.renderAll(graphics, DirectUtils.getDirectGraphics(graphics), false);

			justResumed = false;
			if (keyBuffer[keyIndex] == 37 && isTutorialActive && blinkIndex >= 4 && blinkIndex <= 6
					&& currentTime % 700L < 400L) {
				int textX = menuItems[5].posX + (measureText(getString(10)) >> 1) + 4;
				System.out.println(textX);
				int textY = menuItems[5].posY;
				graphics.setClip(textX, textY, 176, 208);
				graphics.drawImage(getImage(79), textX - 4, textY - 57, 0);
			}
			if (keyBuffer[keyIndex] == 2) {
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.drawString(getString(1048576), 88, 182, Graphics.TOP | Graphics.HCENTER);
			}
			if (redrawAll) {
				drawBallNumbers(graphics);
				redrawAll = false;
			}

			if (demoRequested && soundOn2 && !fadeOut && keyBuffer[keyIndex] != 2) {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(getImage(42), 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.drawString(getString(1048576), 88, 182, Graphics.TOP | Graphics.HCENTER);
			}

			if (!soundEnabled && showBar) {
				if (keyBuffer[keyIndex] != 2) {
					graphics.setClip(0, 0, 176, 208);
					graphics.drawImage(getImage(42), 0, 0, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(16777215);
					graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					graphics.drawString(getString(1048576), 88, 182, Graphics.TOP | Graphics.HCENTER);
				}
				barTicks++;
				int barLength = barTicks / 2;
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(16726329);
				graphics.fillRect(56, 145, 63, 11);
				graphics.setColor(16777215);
				graphics.drawRect(56, 145, 63, 11);
				// The bar grows one pixel every two frames and is full after 120 frames.
				graphics.fillRect(58, 147, barLength > 60 ? 60 : barLength, 8);
			}

			if (cheatMode) {
				graphics.setColor(0);
				graphics.setClip(30, 30, 116, 110);
				graphics.fillRect(30, 30, 116, 110);
				graphics.setColor(65535);
				graphics.setFont(font);
				graphics.drawString("Key 1: Move cue ball", 40, 40, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("Key 2: Replay shot", 40, 53, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("Key 3: Win", 40, 66, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("Key 4: Lose", 40, 79, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("Key 5: Unlock all", 40, 92, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("Key *: Exit cheat", 40, 118, Graphics.TOP | Graphics.LEFT);
			}
			drawSnowflakes(graphics);
			painting = false;
			// A release caught in the same frame as its press clears all input state here, once
			// the frame is drawn.
			if (deferredRelease != 0) {
				eventReadPos = eventWritePos;
				prevKeyState = 0;
				lastDigit = 0;
				keyHoldTime = 0;
				keyState ^= keyState;
				deferredRelease = 0;
			}
		}
	}

	public void updateTiming() {
		frameTicks++;
		lastTime = currentTime;
		currentTime = System.currentTimeMillis();
		delta = (int) (currentTime - lastTime);
		// Busy-wait until at least 33 ms have passed since the previous frame
		while (delta < 33 && !isWon) {
			Thread.yield();
			currentTime = System.currentTimeMillis();
			delta = (int) (currentTime - this.lastTime);
		}
	}

	public void hideNotify() {
		GloftMDPLC.justShown = false;
		GloftMDPLC.halted = true;
		// Panels that were fading, or menu items 3 and 4, get a full-screen clip on the next
		// paint.
		if (!firstShow && (isBusy || menuItem == 4 || menuItem == 3)) {
			fading = true;
			fadeFlag = true;
		}

		wasHidden = true;
		// Screens that can be interrupted push the pause overlay (75) when they see this.
		interrupted = true;
		stopAllSounds();
		stopAllSounds();
		// Clears input so keys held while hidden do not stay pressed after resume.
		eventReadPos = eventWritePos;
		prevKeyState = 0;
		lastDigit = 0;
		keyHoldTime = 0;
		keyState ^= keyState;
	}

	public void showNotify() {
		if (visible) {
			if (wasHidden) {
				justResumed = true;
				wasHidden = false;
			}

			GloftMDPLC.justShown = true;
			GloftMDPLC.halted = false;

			autoScrollFrames = 2;
			if (keyBuffer[keyIndex] == 77) {
				replayFlag = true;
			}
			if (keyBuffer[keyIndex] == 76) {
				frameCounter2 = 0;
				pushState(77);
			}
			eventReadPos = eventWritePos;
			prevKeyState = 0;
			lastDigit = 0;
			keyHoldTime = 0;
			keyState ^= keyState;
			if (pauseTime != 0L) {
				// Shifts pauseTime later by the time spent hidden. For example, 5000 ms hidden
				// moves it 5000 ms forward.
				pauseTime = pauseTime - currentTime + System.currentTimeMillis();
			}
			// The serial loop stops rescheduling while hidden, so this call restarts it.
			run();
		}
	}

	public void keyPressed(int keyCode) {
		queueKeyEvent(keyToMask(keyCode), 1);
		// Stamps the press with the current frame's time so keyReleased can tell whether both
		// happened in the same frame.
		lastKeyTime = currentTime;

	}

	public void keyReleased(int keyCode) {
		// A release in the same frame as its press is deferred until the frame ends
		if (lastKeyTime != currentTime) {
			deferredRelease = 0;
			queueKeyEvent(keyToMask(keyCode), 0);
		} else {
			deferredRelease = keyCode;
		}

	}


    // shot states 16 to 22: frame count, state flags, comment timing and the demo's auto power
    public static int shotCounter;
    public static boolean shotIdle;
    public static boolean shotRunning;
    public static boolean trailsOn;
    public static int commentTimer;
    public static int shotDelay = 750;
    public static boolean breakCommentShown;
    public static int autoPowerFrames;
    // cheat win: the shot end skips evaluateShot
    public static boolean forceWin;
    public static boolean cheatWinUsed;
    // shot-end questions: ball in hand (confirm 43) and call pocket (confirm 31)
    public static boolean ballInHandPrompt;
    public static boolean callPocketPrompt;
    public static boolean callPocketEnabled;
    // challenge intro question (confirm 23), coin toss, and the side shown on the result screens
    public static boolean challengeIntroPending;
    public static boolean lagFlag;
    public static int winnerSide;

    /**
     * Shot end: the rules machine judges the collision log, then the turn flow reads its flags.
     * legalHit keeps whether the cue ball reached a ball, which the rules machine records in
     * firstContactMade.
     */
    public void evaluateShot() {
        runRules();
        legalHit = firstContactMade;
        applyShotResult();
    }

    /**
     * Leaving the shot end. The next shot is still a break while breakDone is false: before the
     * first legal break, and after a re-rack.
     */
    public static void afterShot() {
        isBreakShot = !breakDone;
    }

    // All balls have stopped: they are put at rest before the shot end evaluates them.
    public static void endShot() {
        Actor.resetAll();
    }

    /**
     * Per-match reset: no result, the next shot is a break (and the lag starts with its first
     * ball), no ball waiting to be put back.
     */
    public static void resetMatch() {
        gameResult = 0;
        breakDone = false;
        isBreakShot = true;
        lagSecondShot = false;
        pocketedMask = 0;
        hasPending = false;
    }

    // Puts the racked balls and the HUD on screen for the first turn.
    public static void startRound() {
        showActors();
        showHud();
    }

    public static void setShotPhase(int phase) {
        shotPhase = phase;
    }

    public static boolean isCpuTurn() {
        return controllers[activePlayer] != -1;
    }


    // aim view (Sprite.renderView): the ball hit first, the points the lines are drawn to, and the
    // ghost ball at the contact
    public static Actor targetBall;
    public static int targetX;
    public static int targetY;
    public static int aimX;
    public static int aimY;
    public static boolean aimHitFound;
    public static int ghostSize = 6;
    public static int ghostColor = 8421504;
    // the cue ball (drawType 0) as Sprite.renderTrails draws it
    public static int markerColor = 16777215;
    public static boolean markerDrawn;
    // gate of the aim renderer (aimSprite, drawType 83)
    public static boolean aimGuideEnabled = true;
    // image ids of the badge frames (Sprite.drawBadge)
    public static int[] badgeImages;
    // aim state (9): the 9-ball target ring, the aim moved last frame, the held rotation speed
    public static Sprite aimHint;
    public static boolean aimMoved;
    public static int aimSpeed = 4096;
    // tutorial (56): the aim view's looping is turned off once
    public static boolean aimPaused;
    // the shot came through the english panel (10), so back from power (17) returns there
    public static boolean fromEnglish;
    // set when the lag starts or the table changes; read nowhere
    public static boolean tableDirty;
    // placement (58, 8): the glide has put the ball down; the held move speed
    public static boolean placementDone;
    public static boolean placementActive;
    public static int moveSpeed = 16384;

    // A new lag or rack: the balls get their rolling animations and a slight random offset.
    public static void rackBalls() {
        randomizeAnimations();
        jitterActors();
    }

    /**
     * Lag: the cue ball and the lag ball (eightBall) are put in play at rest, the cue ball is shown
     * and the cue takes its aim pose. A lag ball still off the table stays out of play.
     */
    public static void setupLag() {
        eightBall.state = 3;
        Actor.resetAll();
        cueBall.sprite.addToList();
        cueStick.sprite.animIndex = 1;
    }

    public static void hideCharacters() {
        for (int i = 0; i < characterSprites.length; i++) {
            characterSprites[i].removeFromList();
        }
    }

    /**
     * Ball in hand (8): moves the cue ball by moveSpeed in the held directions (keyMasks 8-11: up,
     * down, left, right), kept inside the box the ball centres stay in; with kitchenOnly, in the
     * kitchen: not past the line through the head spot (y 149) that drawPlacementArea draws. True if a
     * key is held.
     */
    public static boolean moveBallByKeys() {
        int dx = 0;
        int dy = 0;
        if ((keyState & keyMasks[8]) != 0) {
            dy = moveSpeed;
        } else if ((keyState & keyMasks[9]) != 0) {
            dy = -moveSpeed;
        }
        if ((keyState & keyMasks[10]) != 0) {
            dx = -moveSpeed;
        } else if ((keyState & keyMasks[11]) != 0) {
            dx = moveSpeed;
        }
        if (dx == 0 && dy == 0) {
            return false;
        }
        cueBall.setPosition(Math.max(299008, Math.min(cueBall.posX + dx, 1634304)), Math.max(-3092480, Math.min(cueBall.posY + dy, kitchenOnly ? -2441216 : -266240)));
        return true;
    }

    // Restart: a new rack for the current rules, as after a foul on the break, then the ball
    // motion is cleared.
    public static void resetTable() {
        if (variantType == 2) {
            restoreLevel(115);
        } else {
            loadRackImages();
            restoreLevel(109);
            if (variantType == 1) {
                setTwoColorBalls();
            }
        }
        resetBallMotion();
    }

    // The ball back in play on the head spot.
    public static void resetCueBall(Actor ball) {
        ball.offTable = false;
        ball.pocketed = false;
        ball.pocket = null;
        ball.state = 3;
        ball.setPosition(950272, -2441216);
    }


    // text, help and loading states
    public static String helpText;
    public static String helpTitle;
    public static String[] textPages;
    public static int lineCount;
    public static int textSpriteCount;
    public static Sprite scrollIndicator;
    public static boolean loading;
    // set by the callers of the text states: confirm goes on, otherwise back returns
    public static boolean confirmToContinue;
    // start-up: the ball colours (29, RGB by ball number), table 32 (read nowhere), the intro
    // value set in state 0, the table choice
    public static int[] ballColors;
    public static int cursorPhase;
    public static int tableIndex;
    public static boolean startupFlag;

    /**
     * Runs once, in the first loading screen, after 19, 21, 24, 26 and 132 are read. 19 is the
     * sprite table (9-byte records). 21 holds the stage load lists: i32 entries, one list per
     * (stage, sub-list), stage 0 sub-lists 0-4 first, each list ended by -1. Lists past the
     * data are empty.
     */
    public static void initResources() {
        spriteTable = getBytes(19);
        rackData = spriteTable;
        byte[] data = getBytes(21);
        int lists = countSeparators(data);
        stageLoadLists = new int[5][stageCached.length][];
        int offset = 0;
        for (int stage = 0; stage < stageCached.length; stage++) {
            for (int sub = 0; sub < 5; sub++) {
                int record = stage * 5 + sub;
                int[] list = new int[record < lists ? recordLength(data, record) : 0];
                for (int part = 0; part < list.length; part++) {
                    list[part] = readInt(data, offset);
                    offset += 4;
                }
                // skips the -1 that ends the list
                offset += 4;
                stageLoadLists[sub][stage] = list;
            }
        }
        // The table: balls, pockets and cushions of the base layout 108, read object by object.
        requestLoad(108);
        loadResources(-1);
        for (int index = 0; index != -1;) {
            index = loadLevelObject(108, index);
        }
    }

    /**
     * Sub-lists 0-2 of a stage are resource ids, requested here and read by the loading steps
     * that follow. loadStepTotal is the length of the progress bar: one step per entry, and one more
     * for each of sub-lists 3 and 4, which take a step even when empty.
     */
    public static void loadStage(int stage) {
        counter = 0;
        loadStepTotal = 2;
        for (int sub = 0; sub < 5; sub++) {
            loadStepTotal += stageLoadLists[sub][stage].length;
        }
        for (int sub = 0; sub < 3; sub++) {
            for (int part = 0; part < stageLoadLists[sub][stage].length; part++) {
                requestStageEntry(sub, stage, part);
            }
        }
    }

    public static boolean isLoaded(int stage) {
        return stageCached[stage];
    }

    public static boolean hasStageEntry(int sub, int stage, int part) {
        return part < stageLoadLists[sub][stage].length;
    }

    public static void requestStageEntry(int sub, int stage, int part) {
        requestLoad(stageLoadLists[sub][stage][part]);
    }

    // Sub-list 3: resource ids read one per loading frame.
    public static void loadStageEntry(int sub, int stage, int part) {
        if (hasStageEntry(sub, stage, part)) {
            requestLoad(stageLoadLists[sub][stage][part]);
            loadResources(-1);
        }
    }

    // The table borders, 45 left and 44 right.
    public static void prepareTable(int index) {
        requestLoad(45);
        requestLoad(44);
    }

    /**
     * Releases the resources of the stages loaded after start-up (the match stages), so the next
     * match loads them again.
     */
    public static void releaseResources() {
        for (int stage = 1; stage < stageCached.length; stage++) {
            if (stageCached[stage]) {
                for (int sub = 0; sub < 4; sub++) {
                    for (int part = 0; part < stageLoadLists[sub][stage].length; part++) {
                        skipLoad(stageLoadLists[sub][stage][part]);
                    }
                }
                stageCached[stage] = false;
            }
        }
        loadResources(-1);
        System.gc();
    }

    // Same steps as the re-rack after restoreLevel: aim and ball motion back to the start, and no
    // result yet, so a new attempt is not ended by the last one's.
    public static void resetLevel() {
        resetRound();
        resetBallMotion();
        gameResult = 0;
    }


    // bet screen (35); the bet intro message is queued on the first visit only
    public static Sprite betLabel;
    public static boolean betIntroPending = true;
    public static int betBalance;
    public static int maxBet;
    public static Sprite cueLabel;
    public static Sprite pauseLabel;
    // main menu (37) and dialogs (40)
    public static boolean menuClosed;
    public static boolean menuIntroDone;
    public static boolean inMainMenu;
    public static boolean leavingMore;
    public static boolean dialogPending;
    public static boolean exitAfterDialog;
    public static boolean tournamentUnlocked;
    // mode chosen before the tutorial: player 1's character and controller
    public static int opponentAi;
    public static int opponentCharacter;
    // tutorial (56)
    public static boolean tutorialActionDone;
    public static boolean tutorialDone;
    public static int tutorialStage;
    // demo match and the settings it saves
    public static boolean demoRunning;
    public static boolean demoOverlay;
    public static boolean demoSeen;
    public static boolean savedMusic;
    public static boolean savedEffects;
    // cheats: key sequence keyMasks[25..32] in the main menu
    public static boolean cheatsEnabled;
    public static boolean cheatMode;
    public static int cheatProgress;
    // coin toss (72), money animation (57), cash (67), defeat (61)
    public static int tossTimer;
    public static boolean tossSettled;
    public static int moneyTimer;
    public static boolean paymentDone;
    public static boolean cashShown;
    public static boolean defeatAcknowledged;
    // only released on the way out to the browser
    public static Object auxBuffer;
    public static Object auxData;
    public static Image auxImage;

    // The view offset (tableX, tableY) has changed: the balls are stepped so their sprites follow
    // it.
    public static void applyLayout() {
        stepActors();
    }

    // Background of the versus screen (60); the sprites set up by setupVersus are drawn over it.
    public void drawVersus(Graphics g) {
        g.setClip(0, 0, 176, 208);
        drawBackground(g);
        redrawAll = true;
    }

    // Cash screen (67) after a tournament win: the profile's balance on a panel.
    public static void drawCashScreen(Graphics g, int profile, int matchType) {
        drawPanel(g, 0, 79, 176, 50, 0);
        drawTextLines(g, new StringBuffer().append(getString(131083)).append(replaceIntPlaceholder(getString(131140), profileStats[profile][3])).toString(), 88, 98, 0);
    }

    // Tournament prize (73): the 5000 the state adds to the balance.
    public static void drawTourPrize(Graphics g) {
        drawPanel(g, 0, 59, 176, 90, 0);
        drawTextLines(g, wrapText(replaceIntPlaceholder(getString(65536), 5000), 156), 88, 70, 0);
    }

    // Unlock screen (64): the character unlockCharacter has just unlocked, which is always player 1's
    // (the opponent beaten in a quick match, or the next tournament opponent).
    public static void drawUnlockScreen(Graphics g) {
        drawPanel(g, 0, 79, 176, 50, 0);
        drawTextLines(g, getString(131130 + playerCharacters[1]), 88, 98, 0);
    }

    // Sets bit item of unlockedCharacters. A tournament level (fromProgress) is first turned into
    // its opponent, skipping the player's own character as startStoryMatch does. True only when
    // the character was locked.
    public static boolean unlockCharacter(int item, boolean fromProgress) {
        if (fromProgress && item >= playerCharacters[0]) {
            item++;
        }
        if ((unlockedCharacters & 1 << item) != 0) {
            return false;
        }
        unlockedCharacters |= 1 << item;
        return true;
    }

    // Options menu (setScreen(3)): row 0 switches the music, row 1 the sound effects, row 2 shows
    // the next of the 10 cues of resource 22 (left key: the previous one). Leaving the menu keeps
    // the previewed cue for player only if it is unlocked.
    public static void cycleCue(int player) {
        if (blinkIndex == 0) {
            musicOn = !musicOn;
            setSpriteLabel(menuItems[3], getString(musicOn ? 131075 : 131076));
        } else if (blinkIndex == 1) {
            sfxEnabled = !sfxEnabled;
            setSpriteLabel(menuItems[4], getString(sfxEnabled ? 131075 : 131076));
        } else {
            previewCue = (previewCue + ((keyState & ~prevKeyState & keyMasks[4]) != 0 ? -1 : 1) + 10) % 10;
            Sprite.loadCuePatterns(previewCue);
        }
    }

    // Rebuilds what leaving the main menu (37) drops: the logo, for which no art is given, and the
    // arrow that updateMenu moves.
    public static void resetMainMenu() {
        menuLogo = new Sprite();
        menuLogo.drawType = -1;
        createArrow();
    }

    // Music question of state 1: a title row, then ON and OFF with the cue on ON.
    public static void createMusicMenu() {
        menuItems[0] = allocSprite(getString(0));
        menuItems[0].setState(39, 88, 80, -99, -99, 1, 6, 2, true);
        menuItems[1] = allocSprite(getString(131075));
        menuItems[1].setState(39, 78, 100, -99, -99, 0, 6, 2, true);
        menuItems[2] = allocSprite(getString(131076));
        menuItems[2].setState(39, 78, 114, -99, -99, 0, 6, 2, true);
        for (int i = 0; i < 3; i++) {
            menuItems[i].addToList();
        }
        cue.posX = menuItems[1].posX - 6 - 2;
        cue.posY = menuItems[1].posY + 1;
        cue.addToList();
    }
}
