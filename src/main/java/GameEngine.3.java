import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public class GameEngine extends FullCanvas implements Runnable {
   public static Actor activeBall = null;
   private static byte mode1 = 0;
   private static byte mode2;
   public static byte mode;
   public static int keyState;
   public static boolean paused;
   private static int[] pocketedCounts = new int[5];
   public static Actor lastBall;
   public static Actor applyItemEffect = null;
   public static int extraPos;
   public static int objectCount;
   public static int[] aimPoint = null;
   public static boolean hasPending;
   public static int ballIndex;
   public static int cursorIndex;
   public static int cushionIndex;
   public static int flags;
   public static int segmentCounter;
   public static int frameTick = 0;
   public static Sprite currentScreen2;
   public static Actor playerSprite2;
   public static byte pocketDelay;
   public int[] ballPositionsX = new int[8];
   private static long[] timestamps;
   private static byte[] fontData;
   public static StringBuffer logBuffer;
   public static int[] ballX;
   public static int[] ballY;
   public static int[][] gridPositions = new int[5][2];
   public static int pocketedMask;
   private static byte menuIndex;
   private static int currentLevel2 = 0;
   private static Object[] objectCache;
   public static byte[] dataBuffer2;
   private static byte[][] byteTable;
   public static String[] appUrls = null;
   public static Actor eightBall;
   private static byte[] introData;
   public static int[] cursorPos2 = new int[2];
   public static boolean bonusPending;
   public static boolean cueInPocket;
   private static DataInputStream resourceStream = null;
   public static int dataPos = 0;
   public static Actor trackedBall;
   public static boolean forceExpand;
   public static Actor[] fallingSprites = new Actor[6];
   public static Actor[] actorPool = new Actor[16];
   public static boolean compareValues;
   public static boolean[] flagged = null;
   public static int[] ballSpeeds = new int[24];
   public static Actor[] ballSnapshots = new Actor[16];
   private static Sound[] sounds = new Sound[16];
   private static Random random;

   // Fixed-point square root using a lookup table for the first guess; keeps the sign of the input.
   public static int fixedSqrt(int value) {
      // Values are 14-bit fixed point, so the result is the integer root of the raw value shifted
      // left by 7, since sqrt(v·2^14) = sqrt(v)·2^7. For example, 65536 (4.0) should give 32768
      // (2.0). Zero returns 1, not 0.
      int abs = Math.abs(value);
      if (abs == 0) {
         return 1;
      }
      // Each branch shifts the input so the table index lands in 64..255, so ballY needs at least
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
                  guess = ballY[abs >> 24] << 8;
               } else {
                  guess = ballY[abs >> 22] << 7;
               }
            } else if (abs >= 67108864) {
               guess = ballY[abs >> 20] << 6;
            } else {
               guess = ballY[abs >> 18] << 5;
            }
         } else if (abs >= 1048576) {
            if (abs >= 4194304) {
               guess = ballY[abs >> 16] << 4;
            } else {
               guess = ballY[abs >> 14] << 3;
            }
         } else if (abs >= 262144) {
            guess = ballY[abs >> 12] << 2;
         } else {
            guess = ballY[abs >> 10] << 1;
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
               root = (ballY[abs >> 8] >> 0) + 1;
            } else {
               root = (ballY[abs >> 6] >> 1) + 1;
            }
         } else if (abs >= 1024) {
            root = (ballY[abs >> 4] >> 2) + 1;
         } else {
            root = (ballY[abs >> 2] >> 3) + 1;
         }

         if (root * root > abs) {
            root--;
         }

         int result = root << 7;
         return value > 0 ? result : -result;
      }

      int result = ballY[abs] >> 4 << 7;
      return value > 0 ? result : -result;
   }

   public static int sineTable(int angle) {
      // Angles run 256 steps per turn. ballX holds one quarter wave at indices 0..64, so it needs
      // at least 65 entries, and the other quarters come from mirroring and negation.
      angle &= 255;
      int result = angle < 64 ? ballX[angle] : (angle < 128 ? ballX[128 - angle] : (angle < 192 ? -ballX[angle - 128] : -ballX[256 - angle]));
      return result;
   }

   public static int cosineTable(int angle) {
      angle &= 255;
      int result = angle < 64 ? ballX[64 - angle] : (angle < 128 ? -ballX[angle - 64] : (angle < 192 ? -ballX[192 - angle] : ballX[angle - 192]));
      return result;
   }

   /**
    * 1048576 is 64 << 14, a quarter turn in the 22-bit angle format that sineFixed takes.
    */
   public static int cosineFixed(int angle) {
      return sineFixed(1048576 - angle);
   }

   // Linear interpolation between two table entries; the low 14 bits are the fraction.
   public static int sineFixed(int angle) {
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
      if (null == ballX) {
         requestLoad(25);
         requestLoad(20);
         loadResources(-1);
         byte[] data = getBytes(25);
         int count = data.length >> 2;
         ballX = new int[count];
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            ballX[index] = readInt2(data, offset);
            offset += 4;
         }
      }

      if (null == ballY) {
         byte[] data = getBytes(20);
         int count = data.length >> 2;
         ballY = new int[count];
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            ballY[index] = readInt2(data, offset);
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

      try {
         // The store is freshly created, so this is its first record and gets ID 1, which readSave
         // reads back.
         RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta" + slot, true);
         store.addRecord(data, 0, length);
         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   private static byte[] readSave(int slot) {
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta" + slot, false);
         // Null is returned on any failure, including an absent store.
         data = store.getRecord(1);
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
      int cos = sineFixed(angle);
      int sin = cosineFixed(angle);
      int x = vector[0];
      vector[0] = (int)((long)x * (long)cos >> 14) - (int)((long)vector[1] * (long)sin >> 14);
      vector[1] = (int)((long)x * (long)sin >> 14) + (int)((long)vector[1] * (long)cos >> 14);
   }

   // CRC-32 lookup table (reflected polynomial)
   public static void initCrcTable() {
      if (null == timestamps) {
         timestamps = new long[256];

         for(int index = 0; index < 256; ++index) {
            long crc = (long)(index & 255);

            for(int bit = 0; bit < 8; ++bit) {
               if ((crc & 1L) != 0L) {
                  crc = 0xedb88320L ^ crc >> 1;
               } else {
                  crc >>= 1;
               }
            }

            timestamps[index] = crc & 4294967295L;
         }
      }

   }

   private static long updateCrc(long crc, byte[] data, int offset, int length) {
      initCrcTable();

      for(int index = offset; index < offset + length; ++index) {
         // Sign extension of a negative byte only touches bits the mask drops. crc stays within 32
         // bits because the seed and every table value do.
         int tableIndex = ((int)crc ^ data[index]) & 255;
         crc = timestamps[tableIndex] ^ crc >> 8;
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
   public static void writeRecord(byte[] record, byte[] payload) {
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
         currentScreen2 = null;
         if (25 != kind && 26 != kind) {
            // Each sprite definition is 9 bytes: image index at +0, frame at +4, layer at +8.
            int defOffset = 9 * kind;
            int frameIndex = readInt2(dataBuffer2, defOffset + 4);
            int imageIndex = readInt2(dataBuffer2, defOffset + 0);
            byte layer = dataBuffer2[defOffset + 8];
            currentScreen2 = new Sprite(imageIndex, frameIndex, defaultAnim, defaultFrame, false, layer);
            currentScreen2.setState(kind, x, y, -99, lowNibble, -99, 1, 0, true);
         }

         lastBall = null;
         if (kind >= 0 && kind <= 15) {
            lastBall = new Actor(1, null);
            // Screen y is negated and both coordinates go to 14-bit fixed point.
            lastBall.setPosition(x << 14, -y << 14);
            setVec(lastBall.pos, x << 14, -y << 14);
            actorPool[kind] = lastBall;
            ballSnapshots[index] = new Actor(actorPool[index]);
         } else {
            if (25 == kind) {
               // Kind 25 needs at least 3 extra bytes: signed x offset, signed y offset and the
               // fallingSprites slot. It returns early, so it is never linked into the actor list.
               byte offsetX = extra[0];
               byte offsetY = extra[1];
               byte slot = extra[2];
               lastBall = new Actor(2, null);
               lastBall.setPosition(x << 14, -y << 14);
               setVec(lastBall.pos, x + offsetX << 14, -(y + offsetY) << 14);
               fallingSprites[slot] = lastBall;
               ++index;
               if (index >= objectCount) {
                  index = -1;
                  dataPos = 0;
               }

               return index;
            }

            if (26 == kind) {
               // A previous kind 26 point starts a segment ending here. Every fourth segment goes
               // to slots from 18, the rest to slots from cursorIndex. dirVec becomes the unit
               // direction and normalVec its perpendicular.
               if (aimPoint != null) {
                  lastBall = new Actor(8, null);
                  assignVec(lastBall.pos, aimPoint);
                  setVec(lastBall.vel, x << 14, -y << 14);
                  if (segmentCounter++ % 4 == 0) {
                     Actor.slots[18 + ballIndex++] = lastBall;
                  } else {
                     Actor.slots[cursorIndex++] = lastBall;
                  }

                  assignVec(lastBall.dirVec, lastBall.vel);
                  subVec(lastBall.dirVec, aimPoint);
                  normalizeVec(lastBall.dirVec);
                  assignVec(lastBall.normalVec, lastBall.dirVec);
                  rotateVec90(lastBall.normalVec);
               }

               // Bit 2 clear adds a point actor; bit 1 set ends the chain, otherwise this point
               // starts the next segment.
               if ((extra[0] & 2) == 0) {
                  lastBall = new Actor(16, null);
                  lastBall.setPosition(x << 14, -y << 14);
                  Actor.extraSlots[cushionIndex++] = lastBall;
               }

               if ((extra[0] & 1) != 0) {
                  aimPoint = null;
               } else {
                  aimPoint = vec(x << 14, -y << 14);
               }

               lastBall.kind = kind;
               ++index;
               if (index >= objectCount) {
                  index = -1;
                  dataPos = 0;
               }

               return index;
            }
         }

         lastBall.sprite = currentScreen2;
         lastBall.kind = kind;
         // applyItemEffect tracks the tail, so actors stay in file order behind activeBall.
         if (null == applyItemEffect) {
            activeBall = lastBall;
            applyItemEffect = activeBall;
            lastBall.next = null;
         } else {
            applyItemEffect.next = lastBall;
            lastBall.next = null;
            applyItemEffect = lastBall;
         }

         switch(kind) {
         case 0:
            playerSprite2 = lastBall;
            break;
         case 8:
            eightBall = lastBall;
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
      for(Actor actor = activeBall; actor != null; actor = actor.next) {
         actor.skipUpdate = true;
         actor.needsSetup = true;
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
         for(actor = activeBall; actor.kind != kind; actor = actor.next) {
         }

         actor.needsSetup = false;
         actor.target = null;
         actor.state = 3;
         if (25 != kind && 26 != kind) {
            actor.sprite.animIndex = anim;
            actor.sprite.posX = x;
            actor.sprite.posY = y;
            actor.sprite.frame = 0;
            actor.sprite.frameTimer = 0;
            actor.sprite.nextAnim = -1;
         }

         // Only kinds 0..15 are moved and updated again; other actors keep skipUpdate set.
         if (kind >= 0 && kind <= 15) {
            actor.setPosition(x << 14, -y << 14);
            setVec(actor.pos, x << 14, -y << 14);
            actor.skipUpdate = false;
         }

         actor.applyState();
      }

   }

   public static boolean isTargetBall(Actor actor) {
      // The actor loaded with kind 0 is excluded.
      return 1 == actor.category && !actor.skipUpdate && actor != playerSprite2;
   }

   // Marks balls that have left the table area as pocketed.
   public static boolean checkPockets() {
      boolean pocketed = false;

      // Runs from 15 down, so ball 0 is handled last. Balls already pocketed and those with a
      // target are skipped.
      for(int ball = 15; ball >= 0; --ball) {
         if (0 == (pocketedMask >> ball & 1) && null == actorPool[ball].target) {
            Actor actor = actorPool[ball];
            // In 14-bit units the center must lie more than 3.25 (53248) outside x 15..103 or
            // negated y 13..192.
            if (actor.worldX + 53248 < 245760 || actor.worldX - 53248 > 1687552 || -actor.worldY + 53248 < 212992 || -actor.worldY - 53248 > 3145728) {
               if (0 == ball) {
                  cueInPocket = true;
                  bonusPending = false;
                  // With flag 4096, ball 0 is not marked pocketed, though cueInPocket is still
                  // set.
                  if ((flags & 4096) != 0) {
                     pocketed = false;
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
}
