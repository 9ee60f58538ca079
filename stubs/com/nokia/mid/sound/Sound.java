// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, the phone's tone player (a device):
// it takes the calls the game makes and keeps its state, but makes no sound. A tone plays for as
// long as its notes last: init reads their lengths from the ringing-tone bits.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;
    // beats per minute of the 5-bit tempo values; 63 until a tempo instruction says otherwise
    private static final int[] BPM = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125,
            140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

    private int state = SOUND_UNINITIALIZED;
    private long length;
    private long end;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        length = toneLength(data);
        state = SOUND_STOPPED;
    }

    /** loop 0 plays the tone until stop; 1 to 255 play it that many times. */
    public void play(int loop) {
        // Loop is not range-checked here; Nokia's Sound throws IllegalArgumentException for a loop
        // outside 0 to 255.
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
            end = loop == 0 || length < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + length * loop;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        if (state == SOUND_PLAYING && System.currentTimeMillis() >= end) {
            state = SOUND_STOPPED;
        }
        return state;
    }

    private int bit;

    private int read(byte[] data, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            int b = bit >> 3 < data.length ? data[bit >> 3] >> (7 - (bit & 7)) & 1 : 0;
            value = value << 1 | b;
        }
        return value;
    }

    /**
     * Milliseconds of the notes of a basic song, its patterns repeated as their loop value says;
     * -1 when a pattern loops for ever.
     */
    private long toneLength(byte[] data) {
        bit = 0;
        long total = 0;
        for (int commands = read(data, 8); commands > 0; commands--) {
            int command = read(data, 7);
            if (command == 0x25) {
                // ringing-tone programming, one filler bit
                read(data, 1);
            } else if (command != 0x1d || read(data, 3) != 1) {
                // only the sound command of a basic song holds notes
                break;
            } else {
                read(data, 8 * read(data, 4));
                int bpm = 63;
                for (int patterns = read(data, 8); patterns > 0; patterns--) {
                    read(data, 5);
                    int loop = read(data, 4);
                    long pattern = 0;
                    for (int instructions = read(data, 8); instructions > 0; instructions--) {
                        int id = read(data, 3);
                        if (id == 1) {
                            // note value, duration (full note to 1/32), specifier
                            read(data, 4);
                            long ms = 240000L / bpm >> read(data, 3);
                            int specifier = read(data, 2);
                            pattern += specifier == 1 ? ms * 3 / 2 : specifier == 2 ? ms * 7 / 4
                                    : specifier == 3 ? ms * 2 / 3 : ms;
                        } else if (id == 4) {
                            bpm = BPM[read(data, 5)];
                        } else {
                            // scale, style or volume
                            read(data, id == 5 ? 4 : 2);
                        }
                    }
                    if (loop == 15) {
                        return -1;
                    }
                    total += pattern * (loop + 1);
                }
                bit = bit + 7 & ~7;
            }
        }
        return total;
    }
}
