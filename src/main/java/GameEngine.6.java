import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameEngine extends FullCanvas implements Runnable {
    private static byte[] dataBuffer2;
    private static Sound[] sounds = new Sound[16];
    public static StringBuffer logBuffer;
    private static Image[] images = new Image[2];
    private static byte lineHeight;
    public static int bonusPoints;
    public static boolean paused;
    public static Actor activeBall = null;
    public static Sprite currentScreen2;
    public static int flags;
    public static int[] colorTable = new int[8];
    public int[] ballPositionsX = new int[8];
    public static int hitCount;
    public static int phaseStep;
    public static int[] levelData;
    public static int[][] gridPositions;
    public static boolean canSpawn;
    public static boolean canSpawnSecondary;
    public static Actor currentActor;
    public static int bestScore2;
    public static int bestNode;
    public static Object[][] cellTable;
    public static int languageIndex;
    public static int[] ballSpeeds;
    public static int spawnCount;
    public static byte mode;
    public static boolean forceExpand;
    public static int frameTick;
    private static Random random;
    public static byte alignMode;
    public static boolean dirty;
    public static boolean flagG;
    public static final int[] keyMap;
    public static boolean[] flagged;
    public static Actor lastBall;
    public static int bestScore;
    public static byte[] introData;
    public static int collisionMode;
    public static byte hintLevel;
    public static byte keyDown;
    public static boolean cueInPocket;
    public static boolean isGameOver;
    public static int[] cameraPos;
    public static int cameraAngle;
    public static int[] aimBuffer;
    public static Actor playerSprite;
    public static int branchCount;
    public static int activePlayer;
    public static int[] levelCounts;
    public static Random rng;

    /**
     * Fills 9 levels of 14 columns, 50 bytes per level. Columns 0-6 and 11 are 4-byte percentages
     * turned into fixed point, so a stored 50 becomes 8192 (0.5). Columns 7-10 are whole 4-byte
     * numbers, and columns 12-13 are single unsigned bytes.
     */
    public static void loadLevelTable() {
        int offset = 0;
        byte[] bs = getBytes(18);
        levelData = new int[126];
        for (int level = 0; level < 9; level++) {
            for (int col = 0; col < 14; col++) {
                if (col <= 6) {
                    levelData[level * 14 + col] = (readInt2(bs, offset) << 14) / 100;
                    offset += 4;
                } else if (col == 11) {
                    levelData[level * 14 + col] = (readInt2(bs, offset) << 14) / 100;
                    offset += 4;
                } else if (col <= 10) {
                    levelData[level * 14 + col] = readInt2(bs, offset) << 14;
                    offset += 4;
                } else {
                    levelData[level * 14 + col] = bs[offset++] & 0xFF;
                }
            }
        }
        Object o = null;
        buildGraph();
    }

    static {
        // Five layers stored as {first, last} node index. first == 0 marks an empty layer, since
        // slot 0 always belongs to layer 0.
        gridPositions = new int[5][2];
        cellTable = new Object[60][5];
        ballSpeeds = new int[24];
        frameTick = 0;
        keyMap = new int[]{45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11, 8, 10, 13, 7, 12, 9, 15};
        flagged = null;
        cameraPos = vec(0, 0);
        aimBuffer = vec(0, 0);
        levelCounts = new int[2];
    }

    /**
     * Writes node slot languageIndex and returns its index. The slots are [0] actor, [1] position,
     * [2] vector, [3] parent node and [4] evaluation cache. There is no bounds check: callers keep
     * languageIndex below 60, and expandNode needs two free slots.
     */
    public static int enqueueNode(Actor actor, int[] pos, int[] vel, int[] extra, Object[] parent) {
        Object[] node = cellTable[languageIndex];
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
        return languageIndex++;
    }

    /**
     * The candidate list holds 8 slots of 3 ints; callers keep spawnCount below 8.
     */
    public static int addTask(int task) {
        ballSpeeds[spawnCount * 3 + 0] = task;
        return spawnCount++;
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
        if (parentActor.kind == 8) {
            // Kind 8 doubles the inherited factor by dividing by 8192 (0.5); for example 1638
            // becomes 3276.
            result[2] = (int) (((long) parentData[2] << 28) / 8192L >> 14);
        } else if (parentActor.kind == 1) {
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
     * Scores candidate slot: ballSpeeds[slot*3] is the node index, +1 receives the path value and
     * +2 the flag multiplier. Returns their product, or 0 when rejected. The node must have a
     * parent, because os[3] is dereferenced.
     */
    public int computeVolume(int slot) {
        int base = slot * 3;
        Object[] os = cellTable[ballSpeeds[base + 0]];
        Actor lc = (Actor) ((Object[]) os[3])[0];
        Actor lc1 = (Actor) os[0];
        ballSpeeds[base + 1] = evaluateNode(os);
        if (ballSpeeds[base + 1] == 0) {
            ballSpeeds[base + 2] = 0;
            return 0;
        }
        // Values below the level's column 6 threshold are dropped.
        if (ballSpeeds[base + 1] < levelData[levelCounts[activePlayer] * 14 + 6]) {
            ballSpeeds[base + 2] = 0;
            return 0;
        }
        int passesKind8 = 0;
        int depth = -1;
        int sumLen = 0;
        Object[] cursor = cellTable[ballSpeeds[base + 0]];
        branchCount = 0;
        // Walks from the candidate to its root. sumLen adds each leg's length, and depth ends as
        // the number of links. lc only moves onto kind-1 actors, so every other actor is paired
        // with the last kind-1 actor seen.
        while (cursor != null) {
            Actor cur = (Actor) cursor[0];
            sumLen += vecLength((int[]) cursor[2]);
            depth++;
            if (cur.kind == 8) {
                passesKind8 = 1;
            }
            if (lc != null) {
                if (cur != null) {
                    if (cur.kind != 1) {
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
        runCollisionLoop();
        ballSpeeds[base + 2] = 16384;
        int k;
        // Bit 8 quadruples the multiplier and skips every other rule, including the bit 16
        // rejection.
        if ((flags & 8) != 0) {
            ballSpeeds[base + 2] <<= 2;
        } else {
            if ((flags & 64) != 0) {
                ballSpeeds[base + 2] >>= 1;
            }
            if ((flags & 8192) == 0 && collisionMode != 2) {
                ballSpeeds[base + 2] >>= 1;
            } else if ((flags & 8192) == 0 && (flags & 131072) == 0 && collisionMode == 2) {
                ballSpeeds[base + 2] >>= 1;
            }
            if ((flags & 262144) != 0 || (flags & 16384) != 0) {
                ballSpeeds[base + 2] >>= 1;
            }
            if ((flags & 2) != 0) {
                ballSpeeds[base + 2] >>= 1;
            }
            // Bit 16 rejects only when bit 32 is clear.
            if ((flags & 32) != 0) {
                ballSpeeds[base + 2] >>= 2;
            } else if ((flags & 16) != 0) {
                ballSpeeds[base + 2] = 0;
                return 0;
            }
        }
        if (passesKind8 != 0) {
            ballSpeeds[base + 1] = (int)((long) ballSpeeds[base + 1] * 8192L >> 14);
        }
        // Scales the value down linearly with total path length, reaching zero at 1664.0. For
        // example, sumLen 13631488 (832.0) gives a factor of 8192.
        if (sumLen > 0) {
            ballSpeeds[base + 1] = (int)((long) ballSpeeds[base + 1] * (long)(16384 - (int)(((long) sumLen << 28) / 27262976L >> 14)) >> 14);
        }
        // 2^42 / ((depth-1) << 14) >> 14 equals 16384/(depth-1), so depth 2 leaves the value
        // unchanged and depth 3 halves it.
        if (depth > 1) {
            ballSpeeds[base + 1] = (int)((long) ballSpeeds[base + 1] * (long)(int)(4398046511104L / (depth - 1 << 14) >> 14) >> 14);
        }
        int volume = ballSpeeds[base + 1];
        for (k = 2; k < 3; ++k) {
            volume = (int)((long) volume * (long) ballSpeeds[base + k] >> 14);
        }
        return volume;
    }

    /**
     * Sets the shot for candidate idx. The node must already be evaluated (os[4] set), as
     * computeVolume leaves it.
     */
    public static void updateRoutePosition(int idx) {
        Object[] os = cellTable[ballSpeeds[idx * 3 + 0]];
        int[] is = (int[]) os[4];
        // With cueInPocket, the aim runs from the player's current position to the parent node's
        // actor instead of along the stored leg.
        if (cueInPocket) {
            Object[] os1 = (Object[]) os[3];
            if (os1 != null) {
                Actor lc = (Actor) os1[0];
                setVec(aimBuffer, lc.posX - playerSprite.posX, lc.posY - playerSprite.posY);
            } else {
                assignVec(aimBuffer, (int[]) os[2]);
            }
        } else {
            assignVec(aimBuffer, (int[]) os[2]);
        }
        int level = levelCounts[activePlayer];
        int spread = levelData[level * 14 + 11];
        if (spread != 0) {
            // Masking keeps the random value non-negative, so the offset runs from 2 - spread up
            // to spread. For example, spread 4 gives 4 down to -2.
            int offset = spread - (rng.nextInt() & 0xFFFFFF) % ((spread << 1) - 1);
            rotateVec(aimBuffer, offset);
        }
        cameraAngle = jitter(is[2]);
        setVec(cameraPos, 0, 0);
        isGameOver = false;
    }

    /**
     * Returns true when the final roll is at least 1016. steps is 1 only during the probe. A
     * vertical delta over 108.0 is tried as two halves, the second only after the first passes; it
     * is then doubled back, and the body may be left at the actor's own position.
     */
    public static boolean canStep(Actor lc) {
        lc.body.steps = 1;
        int roll;
        if (Math.abs(lc.body.delta[1]) > 1769472) {
            setVec(lc.body.delta, lc.body.delta[0] >> 1, lc.body.delta[1] >> 1);
            roll = Actor.rollChance(Actor.rollSeed, 1024, false, true, false);
            if (roll >= 1016) {
                lc.body.moveTo(lc.body.posX + lc.body.delta[0], lc.body.posY + lc.body.delta[1]);
                roll = Actor.rollChance(Actor.rollSeed, 1024, false, true, false);
                lc.body.moveTo(lc.posX, lc.posY);
            }
            setVec(lc.body.delta, lc.body.delta[0] << 1, lc.body.delta[1] << 1);
        } else {
            roll = Actor.rollChance(Actor.rollSeed, 1024, false, true, false);
        }
        lc.body.steps = 0;
        if (roll >= 1016) {
            return true;
        }
        return false;
    }

    /**
     * Adds bank shots: lc reaches parent's position by way of one edge point. Each success adds a
     * bank node (fixedActor) and then an lc node.
     */
    public void expandNode(Actor lc, Object[] parent) {
        lc.body.posX = lc.posX;
        lc.body.posY = lc.posY;
        lc.body.delta[0] = 0;
        lc.body.delta[1] = 0;
        int[] pos = (int[]) parent[1];
        // Only targets inside the box x 18.25..99.75, y -188.75..-16.25 are tried.
        if (pos[0] >= 299008 && pos[0] <= 1634304 && pos[1] >= -3092480 && pos[1] <= -266240) {
            int[] trial = new int[2];
            // Mirror the target across each of the four table edges in turn.
            for (int i = 0; i < 4; ++i) {
                // Each mirror may add two nodes to the 60-slot table.
                if (languageIndex >= 58) {
                    lc.body.delta[0] = 0;
                    lc.body.delta[1] = 0;
                    return;
                }
                lc.body.moveTo(lc.posX, lc.posY);
                switch (i) {
                    case 0: {
                        int dy = pos[1] - lc.body.posY;
                        // The ratio edgeDist/span along the mirrored straight line places trial
                        // where that line meets the edge.
                        int edgeDist = 299008 - lc.body.posX;
                        int span = edgeDist + 299008 - pos[0];
                        trial[0] = 299008;
                        trial[1] = lc.body.posY + (int) ((long) dy * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        break;
                    }
                    case 1: {
                        int dx = pos[0] - lc.body.posX;
                        int edgeDist = -266240 - lc.body.posY;
                        int span = edgeDist - 266240 - pos[1];
                        trial[0] = lc.body.posX + (int) ((long) dx * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        trial[1] = -266240;
                        break;
                    }
                    case 2: {
                        int dy = pos[1] - lc.body.posY;
                        int edgeDist = 1634304 - lc.body.posX;
                        int span = edgeDist + 1634304 - pos[0];
                        trial[0] = 1634304;
                        trial[1] = lc.body.posY + (int) ((long) dy * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        break;
                    }
                    case 3: {
                        int dx = pos[0] - lc.body.posX;
                        int edgeDist = -3092480 - lc.body.posY;
                        int span = edgeDist + (-3092480 - pos[1]);
                        trial[0] = lc.body.posX + (int) ((long) dx * (int) (((long) edgeDist << 28) / span >> 14) >> 14);
                        trial[1] = -3092480;
                        break;
                    }
                    default:
                        break;
                }
                // For the side edges, the bank point must lie in y -96..-23 or -184..-112.
                if ((i == 0 || i == 2) && (trial[(0 + 1) % 2] > -376832 || trial[(0 + 1) % 2] < -1572864 && trial[(0 + 1) % 2] > -1835008 || trial[(0 + 1) % 2] < -3014656)) {
                    setVec(lc.body.delta, 0, 0);
                    continue;
                }
                // For the top and bottom edges, x must lie in 22..95.
                if ((i == 1 || i == 3) && (trial[0 % 2] < 360448 || trial[0 % 2] > 1556480)) {
                    setVec(lc.body.delta, 0, 0);
                    continue;
                }
                if (trial[0 % 2] >= 299008 && trial[0 % 2] <= 1634304 && trial[(0 + 1) % 2] >= -3092480 && trial[(0 + 1) % 2] <= -266240) {
                    setVec(lc.body.delta, trial[0 % 2] - lc.body.posX, trial[(0 + 1) % 2] - lc.body.posY);
                    // Both legs must pass canStep: shooter to edge, then edge to target.
                    if (trial[0 % 2] <= 245760 || trial[0 % 2] >= 1687552 || trial[(0 + 1) % 2] <= -3145728 || trial[(0 + 1) % 2] >= -212992 || !canStep(lc)) continue;
                    lc.body.moveTo(trial[0 % 2], trial[(0 + 1) % 2]);
                    setVec(lc.body.delta, pos[0 % 2] - trial[0 % 2], pos[(0 + 1) % 2] - trial[(0 + 1) % 2]);
                    if (!canStep(lc)) continue;
                    // canStep may have moved the body back to the actor, so the bank point and
                    // second leg are set again.
                    lc.body.moveTo(trial[0 % 2], trial[(0 + 1) % 2]);
                    setVec(lc.body.delta, pos[0 % 2] - trial[0 % 2], pos[(0 + 1) % 2] - trial[(0 + 1) % 2]);
                    int hit = enqueueNode(Actor.fixedActor, trial, lc.body.delta, null, parent);
                    lc.body.moveTo(lc.posX, lc.posY);
                    setVec(lc.body.delta, trial[0] - lc.body.posX, trial[1] - lc.body.posY);
                    int child = enqueueNode(lc, null, lc.body.delta, null, (Object[]) cellTable[hit]);
                    if (lc == playerSprite && spawnCount < 8) {
                        int task = addTask(child);
                        int volume = computeVolume(task);
                        // A zero score removes the task and both nodes just added, which are the
                        // last two slots.
                        if (volume == 0) {
                            --spawnCount;
                            languageIndex -= 2;
                            continue;
                        }
                        if (bestScore2 >= volume) continue;
                        bestScore2 = volume;
                        bestNode = task;
                        continue;
                    }
                    // For other actors, node[1] becomes the point 6.5 units behind them against
                    // their direction of travel, which is the target for the next layer. If it
                    // falls off the table, both nodes are dropped.
                    int[] childPos = (int[]) cellTable[child][1];
                    setVec(lc.body.delta, trial[0 % 2] - lc.body.posX, trial[(0 + 1) % 2] - lc.body.posY);
                    lc.body.posX = lc.posX;
                    lc.body.posY = lc.posY;
                    assignVec(childPos, lc.body.delta);
                    normalizeVec(childPos);
                    scaleVec(childPos, -106496);
                    setVec(childPos, lc.body.posX + childPos[0 % 2], lc.body.posY + childPos[(0 + 1) % 2]);
                    if (childPos[0 % 2] < 299008 || childPos[0 % 2] > 1634304 || childPos[(0 + 1) % 2] < -3092480 || childPos[(0 + 1) % 2] > -266240) {
                        languageIndex -= 2;
                        continue;
                    }
                    continue;
                }
                setVec(lc.body.delta, 0, 0);
            }
            lc.body.posX = lc.posX;
            lc.body.posY = lc.posY;
            setVec(lc.body.delta, 0, 0);
        }
    }

    /**
     * Adds a direct leg from lc to parent's position when canStep passes. The single new slot is
     * removed again on a zero score or an off-table approach point.
     */
    public void expandLinear(Actor lc, Object[] parent) {
        lc.body.posX = lc.posX;
        lc.body.posY = lc.posY;
        lc.body.delta[0] = 0;
        lc.body.delta[1] = 0;
        int[] pos = (int[]) parent[1];
        setVec(lc.body.delta, pos[0] - lc.body.posX, pos[1] - lc.body.posY);
        if (canStep(lc)) {
            int child = enqueueNode(lc, null, lc.body.delta, null, parent);
            if (lc == playerSprite) {
                int task = addTask(child);
                int volume = computeVolume(task);
                if (volume == 0) {
                    --spawnCount;
                    --languageIndex;
                } else if (bestScore2 < volume) {
                    bestScore2 = volume;
                    bestNode = task;
                }
            } else {
                int[] childPos = (int[]) cellTable[child][1];
                childPos[0 % 2] = lc.body.delta[0 % 2];
                childPos[(0 + 1) % 2] = lc.body.delta[(0 + 1) % 2];
                normalizeVec(childPos);
                scaleVec(childPos, -106496);
                childPos[0 % 2] = lc.body.posX + childPos[0 % 2];
                childPos[(0 + 1) % 2] = lc.body.posY + childPos[(0 + 1) % 2];
                if (childPos[0 % 2] < 299008 || childPos[0 % 2] > 1634304 || childPos[(0 + 1) % 2] < -3092480 || childPos[(0 + 1) % 2] > -266240) {
                    --languageIndex;
                }
            }
        }
        lc.body.delta[0 % 2] = 0;
        lc.body.delta[(0 + 1) % 2] = 0;
    }

    /**
     * Computes value times level column 2, plus column 5 times a random fraction in [0, 1) in
     * steps of 1/1024. The result is clamped: below zero becomes 819 (about 0.05) and above 1.0
     * becomes 1.0. For example, value 16384, column 2 8192, column 5 1638 and roll 512 give 8192 +
     * 819 = 9011.
     */
    public static int jitter(int value) {
        int v = (int)((long) value * (long) levelData[levelCounts[activePlayer] * 14 + 2] >> 14) + (int)((long) levelData[levelCounts[activePlayer] * 14 + 5] * (long)(((rng.nextInt() & 1023) << 14) >> 10) >> 14);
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
        languageIndex = 0;
        for (Actor actor = Actor.firstActor; actor != null; actor = actor.nextActor) {
            last = enqueueNode(actor, actor.startPos, null, initData, null);
        }
        gridPositions[0][0 % 2] = 0;
        gridPositions[0][(0 + 1) % 2] = last;
    }

    /**
     * Creates roots for the first actor of groupId: its position plus four points 3.25 units
     * right, left, down and up.
     */
    public static void seedFromGroup(int groupId) {
        int found = 0;
        int[] initData = new int[]{16384, 0, 1638, 16384};
        languageIndex = 0;
        currentActor = Actor.activeBall;
        while (currentActor != null) {
            if (currentActor.group == groupId) {
                int[] probe = vec(currentActor.posX, currentActor.posY);
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0 % 2] = currentActor.posX + 53248;
                probe[(0 + 1) % 2] = currentActor.posY;
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0 % 2] = currentActor.posX - 53248;
                probe[(0 + 1) % 2] = currentActor.posY;
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0 % 2] = currentActor.posX;
                probe[(0 + 1) % 2] = currentActor.posY + 53248;
                enqueueNode(currentActor, probe, null, initData, null);
                probe[0 % 2] = currentActor.posX;
                probe[(0 + 1) % 2] = currentActor.posY - 53248;
                found = enqueueNode(currentActor, probe, null, initData, null);
                break;
            }
            currentActor = currentActor.nextActor;
        }
        gridPositions[0][0 % 2] = 0;
        gridPositions[0][(0 + 1) % 2] = found;
    }

    /**
     * Tries the player against each node of the layer while the table and candidate list have
     * room. Bank nodes are never aimed at directly. Afterwards the phase advances.
     */
    public void expandLayer(int layer, boolean useNode) {
        if (gridPositions[layer][0 % 2] != 0) {
            for (int index = gridPositions[layer][0 % 2]; index <= gridPositions[layer][(0 + 1) % 2] && languageIndex < 60 && spawnCount < 8; ++index) {
                Object[] os = cellTable[index];
                Actor lc = (Actor) os[0];
                if (lc.kind == 1) {
                    int groupId = lc.group;
                    // Kind-1 nodes whose group bit is clear in the player's colorTable entry 1 are
                    // skipped.
                    if ((colorTable[(activePlayer << 2) + 0 + 1] & 1 << groupId) == 0) continue;
                }
                if ((Actor) os[0] == Actor.fixedActor) continue;
                if (useNode) {
                    expandNode(playerSprite, os);
                } else {
                    expandLinear(playerSprite, os);
                }
            }
        }
        ++hitCount;
        phaseStep = 0;
    }

    /**
     * Handles one parent node of layer to per call, collecting new nodes into layer from. Each
     * actor gets a frameTick bit from bit 1 up; a set bit rules the actor out until the layer is
     * finished.
     */
    public void expandRange(int from, int to, boolean useNode) {
        if (phaseStep == 0) {
            gridPositions[from][0 % 2] = languageIndex;
        }
        int index = phaseStep + gridPositions[to][0 % 2];
        if (gridPositions[to][0 % 2] != 0 || to == 0) {
            Object[] parent = cellTable[index];
            int mask = 1;
            currentActor = Actor.activeBall;
            while (currentActor != null) {
                mask <<= 1;
                int groupId = currentActor.group;
                consider: {
                    // forceExpand alone is enough, since && binds tighter than ||. Without it,
                    // layer 0 parents skip group-0 actors.
                    if (!currentActor.isLocked && (mask & frameTick) == 0 && currentActor != parent[0] && (to != 0 || groupId != 0) || forceExpand) {
                        switch (collisionMode) {
                            case 0:
                            case 1: {
                                Actor lc = (Actor) parent[0];
                                if (lc.kind == 1) {
                                    int parentGroup = lc.group;
                                    // Modes 0 and 1 rule the actor out for the whole layer. Mode 2
                                    // below only skips it for this parent.
                                    if (groupId == 0 && (colorTable[(activePlayer << 2) + 1] & 1 << parentGroup) != 0) {
                                        frameTick |= mask;
                                        break consider;
                                    }
                                }
                                if (to == 0 && (colorTable[(activePlayer << 2) + 0] & 1 << groupId) == 0) {
                                    frameTick |= mask;
                                    break consider;
                                }
                                break;
                            }
                            case 2: {
                                Actor lc = (Actor) parent[0];
                                if (lc.kind == 1) {
                                    int parentGroup = lc.group;
                                    if (groupId == 0 && parentGroup != hintLevel) {
                                        break consider;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Node table or candidate list is full: stop scanning.
                        if (languageIndex >= 60 || spawnCount >= 8) {
                            break;
                        }
                        if (useNode) {
                            expandNode(currentActor, parent);
                        } else {
                            expandLinear(currentActor, parent);
                        }
                    }
                }
                currentActor = currentActor.nextActor;
            }
        }
        // An empty new layer is stored as {0, 0}. An empty source layer finishes at once.
        if (index >= gridPositions[to][(0 + 1) % 2]) {
            if (gridPositions[from][0 % 2] == languageIndex) {
                gridPositions[from][0 % 2] = 0;
                gridPositions[from][(0 + 1) % 2] = 0;
            } else {
                gridPositions[from][(0 + 1) % 2] = languageIndex - 1;
            }
            ++hitCount;
            phaseStep = 0;
            frameTick = 0;
        } else {
            ++phaseStep;
        }
    }

    /**
     * Phase machine on hitCount, where steps counts units of work. expandRange phases take one
     * call per parent node. A phase whose flag is off costs no step, and hitCount just moves on.
     * Once hitCount reaches 9 the call ends and hitCount moves one further.
     */
    public void runSteps(int steps) {
        int pending = 0;
        int done = 0;
        while (done < steps) {
            int stepped = 0;
            // Layer 1 holds direct legs from the roots, layer 2 banked legs from the roots, layer
            // 3 direct legs from layer 1, and layer 4 banked legs from layer 1. The phases in
            // between try the player against them.
            switch (hitCount) {
                case 0: {
                    expandRange(0 + 1, 0, false);
                    ++stepped;
                    break;
                }
                case 1: {
                    expandLayer(0 + 1, false);
                    ++stepped;
                    break;
                }
                case 2: {
                    if (!canSpawn) break;
                    expandLayer(0 + 1, true);
                    ++stepped;
                    break;
                }
                case 3: {
                    if (!canSpawn) break;
                    expandRange(2, 0, true);
                    ++stepped;
                    break;
                }
                case 4: {
                    if (!canSpawn) break;
                    expandLayer(2, false);
                    ++stepped;
                    break;
                }
                case 5: {
                    if (!canSpawnSecondary) break;
                    expandRange(3, 0 + 1, false);
                    ++stepped;
                    break;
                }
                case 6: {
                    if (!canSpawnSecondary) break;
                    expandLayer(3, false);
                    ++stepped;
                    break;
                }
                case 7: {
                    if (!canSpawnSecondary || !canSpawn) break;
                    expandLayer(3, true);
                    ++stepped;
                    break;
                }
                case 8: {
                    if (!canSpawnSecondary || !canSpawn) break;
                    expandRange(4, 0 + 1, true);
                    ++stepped;
                    break;
                }
                case 9: {
                    if (!canSpawnSecondary || !canSpawn) break;
                    expandLayer(4, false);
                    ++stepped;
                    break;
                }
                default:
                    break;
            }
            done += stepped;
            if (hitCount >= 9) {
                done = steps;
                ++hitCount;
            }
            if (stepped != 0) continue;
            ++hitCount;
        }
    }
}
