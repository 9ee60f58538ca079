import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

/**
 * All game state sits in static fields, so every instance of this canvas reads and writes the same
 * values.
 */
public class GameEngine extends FullCanvas implements Runnable {

    public static int flags;

    /**
     * One bit per node index, set by collisionX 2 hits and cleared when state 23 is prepared.
     */
    public static int pocketedMask;
    public static int allowedMask;
    public static int availableMask;

    public static int difficulty;
    public static int difficulty2;
    public static boolean fadeActive = false;
    public static boolean canContinue = false;
    public static boolean hasPending = false;
    public static boolean paused = false;
    private static byte menuIndex;
    public static byte menuState = 0;
    public static boolean finished = false;
    private static byte[] dataBuffer2;
    private static DataInputStream inputStream = null;
    private static Object[] objectCache;

    public static int gamePhase = 0;
    public static int variantType;
    public static int otherVariant;
    public static boolean wasFirstPick = false;

    public static byte mode;

    public static boolean firstFrame = false;
    public static boolean gameOver3;
    public static byte hintLevel;

    public static int selectedLevel;
    public static int ballCount2;
    public static int cueY;
    public static int cueAngle;
    public static boolean alternateFlag = false;
    public static boolean waitingForResult = false;
    public static int countdown;
    public static int currentPlayer;
    public static int activePlayer = 0;
    /**
     * Holds four ints per player, indexed from activePlayer << 2. With eight entries only
     * activePlayer 0 and 1 fit; any other value makes the indexing throw. Entry +0 is tested as a
     * per-node bit mask, and entry +1 is read for the picked index.
     */
    public static int[] colorTable = new int[8];

    public static int messageId;
    public static int deferredEvent = 0;
    public static byte cueMode = 0;

    public static int collisionIndex;
    public static boolean compareValues = false;

    public static boolean dragging = false;
    public static int collisionX;
    public static int collisionNodeA;
    public static int pickedIndex;
    public static int[][] gridPositions = new int[5][2];

    public static Actor[] specialActors = new Actor[6];

    public static Actor[] actors;

    /**
     * Sixteen slots. State 18 pairs slot numbers 1 to 15 with the same bit positions in
     * availableMask.
     */
    public static Actor[] actorPool = new Actor[16];

    public static Actor activeBall = null;

    public static Actor playerSprite;

    public static Actor eightBall;

    public static int ballType2;

    // keyState 1 resolves the given state, keyState 0 prepares it on entry
    public void handleKeyEvent(int key, int keyState, boolean isRepeat) {
        // key selects the state being handled. With keyState 1, a null actors settles the state
        // and leaves through goToMenu(-1), while a non-null actors handles one collision described
        // by collisionX and collisionNodeA. Any keyState other than 0 or 1 does nothing.
        switch (key) {
            case 0:
                if (keyState == 1) {
                    switch (menuState) {
                        case 3:
                            goToMenu(22);
                            return;
                        case 4:
                            // Variants 0 and 1 route identically and variant 2 has its own state.
                            // Any other variant falls through to the selectedLevel routing that
                            // state 5 uses.
                            switch (variantType) {
                                case 0:
                                    if (!firstFrame) {
                                        goToMenu(1);
                                        return;
                                    }
                                    if (gameOver3) {
                                        goToMenu(6);
                                        return;
                                    }
                                    goToMenu(11);
                                    return;
                                case 1:
                                    if (!firstFrame) {
                                        goToMenu(1);
                                        return;
                                    }
                                    if (gameOver3) {
                                        goToMenu(6);
                                        return;
                                    }
                                    goToMenu(11);
                                    return;
                                case 2:
                                    goToMenu(23);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            break;
                        case 56:
                            goToMenu(21);
                            return;
                        default:
                            return;
                    }
                    // Reached from state 5 and from state 4 with an unlisted variant.
                    // selectedLevel 12 goes to 19 and every other level goes to 18.
                    if (selectedLevel == 12) {
                        goToMenu(19);
                        return;
                    }
                    goToMenu(18);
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
                        // cueMode 2 is lowered to 1 before leaving. Every decrement here is
                        // guarded by cueMode == 2, so these steps never take it below 1.
                        if (cueMode == 2) {
                            cueMode--;
                        }
                        flags |= 0x50602;
                        messageId = 65592;
                        deferredEvent = 65596;
                    }
                    if (actors == null) {
                        int slotCount = countActiveSlots();
                        // Variant 1 needs at least two active slots and other variants at least
                        // four. Below that count the extra flags and message are added. Flag 2 and
                        // the exit happen either way.
                        if (variantType == 1) {
                            if (slotCount < 2) {
                                if (dragging) {
                                    flags |= 1;
                                } else {
                                    flags |= 0x8000;
                                }
                                flags |= 0x40600;
                                messageId = 65590;
                                deferredEvent = 65596;
                                if (cueMode == 2) {
                                    cueMode--;
                                }
                            }
                        } else if (slotCount < 4) {
                            if (dragging) {
                                flags |= 1;
                            } else {
                                flags |= 0x8000;
                            }
                            flags |= 0x600;
                            messageId = 65590;
                            deferredEvent = 65596;
                        }
                        flags |= 2;
                        goToMenu(-1);
                        return;
                    }
                    // Mask 0x78 matches collisionX values with any of bits 3 to 6 (8, 16, 32, 64).
                    // The exact values 1, 2, 128 and 256 tested elsewhere never match it.
                    if ((collisionX & 0x78) != 0) {
                        if (variantType == 1) {
                            // Variant 1 records hits as a run of low one-bits, whatever node was
                            // hit, so three hits give 0b111 = 7. After 32 hits the value is -1 and
                            // stays there.
                            cueAngle <<= 1;
                            cueAngle |= 1;
                        } else {
                            // Other variants set the bit of the node that was hit. Hits on nodes 2
                            // and 5 give 0b100100 = 36, and repeated hits on one node count only
                            // once. Java masks the shift count to five bits, so node 32 would set
                            // bit 0.
                            cueAngle |= 1 << collisionNodeA;
                        }
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 0) {
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(3);
                            return;
                        }
                        if (variantType != 2 && collisionNodeA == 8) {
                            startNewRound();
                            return;
                        }
                        // Sets bits 0 to 19 at once, so any later test of a node bit in that range
                        // sees the node as hit.
                        cueAngle |= 0xfffff;
                        goToMenu(2);
                        return;
                    }
                    if (collisionX == 128) {
                        if (cueMode == 2) {
                            cueMode--;
                        }
                        goToMenu(4);
                        return;
                    }
                    if (collisionX == 1) {
                        if (variantType == 2) {
                            if (!dragging) {
                                dragging = true;
                                pickedIndex = collisionNodeA;
                                // Node 0 is replaced by ballCount2, so a hit on node 0 counts as a
                                // hit on index ballCount2.
                                if (pickedIndex == 0) {
                                    pickedIndex = ballCount2;
                                }
                                wasFirstPick = pickedIndex == hintLevel;
                            }
                        } else {
                            dragging = true;
                        }
                    }
                    return;
                }
                if (keyState == 0) {
                    flags |= 0x2000;
                    dragging = false;
                    cueAngle = 0;
                    return;
                }
                return;
            case 2:
                if (keyState == 1) {
                    if (actors == null) {
                        if (countActiveSlots() < 4 && variantType != 1) {
                            flags |= 0x603;
                            messageId = 65590;
                            deferredEvent = 65596;
                        } else if (variantType == 2) {
                            flags |= 0x20000;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        if (variantType == 1) {
                            cueAngle <<= 1;
                            cueAngle |= 1;
                        } else {
                            cueAngle |= 1 << collisionNodeA;
                        }
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 0) {
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(3);
                            return;
                        }
                        if (variantType != 2 && collisionNodeA == 8) {
                            startNewRound();
                            return;
                        }
                        cueAngle |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (keyState == 1) {
                    if (actors == null) {
                        int slotCount = countActiveSlots();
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
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        if (variantType == 1) {
                            cueAngle <<= 1;
                            cueAngle |= 1;
                        } else {
                            cueAngle |= 1 << collisionNodeA;
                        }
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 8) {
                            startNewRound();
                            return;
                        }
                        if (collisionNodeA != 0) {
                            cueAngle |= 0xfffff;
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
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 8) {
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
                        if (cueAngle == 0 && cueMode == 1) {
                            flags |= 0x44200;
                            messageId = 65592;
                        }
                        flags |= 2;
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        cueAngle |= 1 << collisionNodeA;
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 0) {
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(8);
                            return;
                        }
                        if (collisionNodeA == 8) {
                            flags |= 0x10;
                            goToMenu(-1);
                            return;
                        }
                        if (variantType == 0) {
                            // 0xfe00 holds bits 9 to 15, so only hits on nodes 9 to 15 add 0x100.
                            if ((1 << collisionNodeA & 0xfe00) != 0) {
                                flags |= 0x100;
                            }
                        } else if ((1 << collisionNodeA & 0xfe00) != 0) {
                            flags |= 0x100;
                        }
                        flags |= 0x80;
                        goToMenu(7);
                        return;
                    }
                    if (collisionX == 128 && collisionNodeA == 0) {
                        if (cueMode == 2) {
                            cueMode--;
                        }
                        goToMenu(9);
                        return;
                    }
                    if (collisionX == 1) {
                        // && binds tighter than ||, so this means node 0 with ballCount2 8, or
                        // node 8 with ballCount2 0. Under the node-0 mapping used below, both
                        // cases resolve to index 8.
                        if (collisionNodeA == 0 && ballCount2 == 8 || collisionNodeA == 8 && ballCount2 == 0) {
                            if (!dragging) {
                                dragging = true;
                                if (variantType == 0 || variantType == 1) {
                                    wasFirstPick = true;
                                    flags |= 0x4000;
                                    goToMenu(7);
                                    return;
                                }
                            }
                        } else if (!dragging) {
                            cueAngle = 0;
                            dragging = true;
                            pickedIndex = collisionNodeA;
                            if (pickedIndex == 0) {
                                pickedIndex = ballCount2;
                            }
                        }
                    }
                    return;
                }
                if (keyState == 0) {
                    cueAngle = 0;
                    flags |= 0x2000;
                    dragging = false;
                    // 65278 is 0xFEFE: bits 0 and 8 are clear and bits 1–7 and 9–15 are set. Later
                    // mask tests on this entry therefore fail for nodes 0 and 8 and pass for nodes
                    // 1–7 and 9–15.
                    colorTable[(activePlayer << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        if (wasFirstPick && cueMode == 1) {
                            // Clears the 0x80 bit that state 6 sets before moving to this state.
                            flags &= ~0x80;
                            flags |= 0x44202;
                            messageId = 65592;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 0) {
                            flags &= ~0x80;
                            flags |= 2;
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(8);
                            return;
                        }
                        if (collisionNodeA == 8) {
                            flags |= 0x10;
                            goToMenu(-1);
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
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 8) {
                        // Assigns 16 outright, dropping all other flag bits, whereas the other
                        // exits OR 0x10 into flags.
                        flags = 16;
                        goToMenu(-1);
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
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 8) {
                        flags |= 0x10;
                        goToMenu(-1);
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
                        // && binds tighter than ||. The extra flags apply in cueMode 1 when not
                        // dragging, or when cueAngle and currentPlayer are both still 0.
                        if (cueMode == 1 && (!dragging || cueAngle == 0 && currentPlayer == 0)) {
                            flags |= 0x44200;
                            messageId = 65592;
                        }
                        flags |= 2;
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        cueAngle |= 1 << collisionNodeA;
                    }
                    if (collisionX == 2) {
                        // Here currentPlayer is used as a bit mask of nodes hit with collisionX 2.
                        // It is cleared when the state is prepared.
                        currentPlayer |= 1 << collisionNodeA;
                        if (collisionNodeA == 0) {
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(14);
                            return;
                        }
                        if (collisionNodeA == 8) {
                            goToMenu(13);
                            return;
                        }
                        if ((colorTable[(activePlayer << 2) + 0] & 1 << collisionNodeA) != 0) {
                            flags |= 0x2000;
                            goToMenu(12);
                            return;
                        }
                        goToMenu(17);
                        return;
                    }
                    if (collisionX == 128 && collisionNodeA == 0) {
                        if (cueMode == 2) {
                            cueMode--;
                        }
                        goToMenu(15);
                        return;
                    }
                    if (collisionX == 1 && !dragging) {
                        cueAngle = 0;
                        dragging = true;
                        pickedIndex = collisionNodeA;
                        if (pickedIndex == 0) {
                            pickedIndex = ballCount2;
                        }
                        // True when the picked index has no bit set in the player's second
                        // colorTable entry.
                        wasFirstPick = (colorTable[(activePlayer << 2) + 1] & 1 << pickedIndex) == 0;
                        if (wasFirstPick && (cueMode == 1 || variantType == 0)) {
                            flags |= 0x44200;
                            messageId = 65592;
                            flags |= 2;
                        }
                    }
                    return;
                }
                if (keyState == 0) {
                    cueAngle = 0;
                    currentPlayer = 0;
                    dragging = false;
                    return;
                }
                return;
            case 12:
                if (keyState == 1) {
                    handleContinue();
                    if (actors == null) {
                        if (wasFirstPick) {
                            if (cueMode == 1) {
                                flags |= 0x44200;
                                messageId = 65592;
                            }
                            flags |= 2;
                        } else if (canContinue && variantType == 1) {
                            flags |= 0x44200;
                            messageId = 65592;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        cueAngle |= 1 << collisionNodeA;
                    }
                    if (collisionX == 2) {
                        currentPlayer |= 1 << collisionNodeA;
                        if (collisionNodeA == 0) {
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(14);
                            return;
                        }
                        if (collisionNodeA == 8) {
                            flags |= 0x10;
                            goToMenu(-1);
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
                        goToMenu(-1);
                        return;
                    }
                    if (actors == null) {
                        // Walks the list from activeBall through nextActor. The first target ball
                        // other than eightBall whose ballIndex bit is set in the player's mask
                        // ends the state with 0x10. The code below runs only when no ball matches.
                        for (Actor entity = activeBall; entity != null; entity = entity.nextActor) {
                            if (isTargetBall(entity) && entity != eightBall
                                    && (colorTable[(activePlayer << 2) + 0] & 1 << entity.ballIndex) != 0) {
                                flags |= 0x10;
                                goToMenu(-1);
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
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 0) {
                        flags |= 0x10;
                        goToMenu(-1);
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
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 8) {
                            flags |= 0x10;
                            // Clears 0x200, 0x400 and 2 before leaving, so none of these bits
                            // survive this exit.
                            flags &= ~0x200;
                            flags &= ~0x400;
                            flags &= ~2;
                            goToMenu(-1);
                            return;
                        }
                        if ((colorTable[(activePlayer << 2) + 0] & 1 << collisionNodeA) != 0) {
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
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && (colorTable[(activePlayer << 2) + 0] & 1 << collisionNodeA) != 0) {
                        flags |= 0x2000;
                    } else if (collisionX == 2 && collisionNodeA == 8) {
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (keyState == 1) {
                    if (actors == null) {
                        flags |= 2;
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        cueAngle |= 1 << collisionNodeA;
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 0) {
                            if (cueMode == 2) {
                                cueMode--;
                            }
                            goToMenu(14);
                            return;
                        }
                        if (collisionNodeA == 8) {
                            // Tests bit 8 of the player's mask: bit 8 of flags is added when it is
                            // set, and 0x10 otherwise.
                            if ((colorTable[(activePlayer << 2) + 0] & 1 << collisionNodeA) != 0) {
                                flags |= 8;
                            } else {
                                flags |= 0x10;
                            }
                            goToMenu(-1);
                            return;
                        }
                        flags |= 0x2000;
                        if ((colorTable[(activePlayer << 2) + 0] & 1 << collisionNodeA) != 0) {
                            goToMenu(12);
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
                        // and whose pooled actor is not looping. Slot 0 is never considered. The
                        // availableMask test runs first, so actorPool[slot] is only read for
                        // available slots. Reaching 16 means no such slot exists.
                        for (slot = 1; slot < 16 && ((availableMask & 1 << slot) == 0 || actorPool[slot].looping); slot++) {}
                        if (slot == 16) {
                            if (selectedLevel != 14 && selectedLevel != 2 || waitingForResult && !alternateFlag) {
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
                            if (selectedLevel == 2 && (!waitingForResult || alternateFlag)) {
                                flags |= 0x200;
                                if (alternateFlag) {
                                    messageId = 65585;
                                } else {
                                    messageId = 65579;
                                }
                                flags |= 0x10;
                            }
                            fadeActive = true;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && (availableMask & 1 << collisionNodeA) != 0) {
                        // && binds tighter than ||. Level 14 counts when actors[0] links to
                        // specialActors[2], and level 2 counts when it links to neither
                        // specialActors[0] nor specialActors[1]. Every other case sets
                        // alternateFlag instead. actors must hold at least one element here. No
                        // return follows, so the node-0 checks below still run for the same hit.
                        if (selectedLevel == 14 && actors[0].linkedActor == specialActors[2]
                                || selectedLevel == 2 && actors[0].linkedActor != specialActors[0]
                                && actors[0].linkedActor != specialActors[1]) {
                            waitingForResult = true;
                        } else {
                            alternateFlag = true;
                        }
                    }
                    if (collisionX == 2 && collisionNodeA == 0) {
                        flags |= 0x200;
                        if (difficulty != 1) {
                            messageId = 65575;
                        } else {
                            messageId = 65588;
                        }
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 128 && collisionNodeA == 0) {
                        flags |= 0x1200;
                        messageId = 65576;
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    // When allowedMask is exactly 15 this test is skipped. Otherwise both the hit
                    // node and ballCount2 must have their bits set in allowedMask, or the state
                    // ends with the message below.
                    if (collisionX == 1 && allowedMask != 15
                            && ((allowedMask & 1 << collisionNodeA) == 0 || (allowedMask & 1 << ballCount2) == 0)) {
                        flags |= 0x200;
                        messageId = 65587;
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    return;
                }
                if (keyState == 0) {
                    waitingForResult = false;
                    alternateFlag = false;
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
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        flags |= 0x200;
                        messageId = 65586;
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2) {
                        if (collisionNodeA == 0) {
                            flags |= 0x10;
                            goToMenu(-1);
                            return;
                        }
                        goToMenu(20);
                        return;
                    }
                    if (collisionX == 128 && collisionNodeA == 0) {
                        flags |= 0x1210;
                        messageId = 65576;
                        goToMenu(-1);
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
                        // Bit 8 is added only when all seven listed pool actors are looping.
                        // actorPool entries 2, 3, 4, 6, 9, 10 and 11 must be non-null.
                        if (actorPool[2].looping && actorPool[3].looping && actorPool[4].looping && actorPool[6].looping
                                && actorPool[9].looping && actorPool[10].looping && actorPool[11].looping) {
                            flags |= 8;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if ((collisionX & 0x78) != 0) {
                        flags |= 0x210;
                        messageId = 65586;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 0) {
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (keyState == 1) {
                    if (actors == null) {
                        // actorPool[3] must be looping. Under difficulty2 1, actorPool[1] must
                        // also be looping, and under difficulty2 4, otherVariant must be 4.
                        if (actorPool[3].looping && (difficulty2 != 1 || actorPool[1].looping)
                                && (difficulty2 != 4 || otherVariant == 4)) {
                            flags |= 8;
                        } else {
                            flags |= 0x10;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if (difficulty2 != 2 && collisionX == 256) {
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    // && binds tighter than ||. Under difficulty2 2 this never fires. Under
                    // difficulty2 1 it fires unless node 1 was hit. Under any other value it fires
                    // on any node. Node 3 is always exempt, and nothing fires once dragging is
                    // set.
                    if ((difficulty2 == 1 && collisionNodeA != 1 || difficulty2 != 2 && difficulty2 != 1)
                            && collisionX == 1 && collisionNodeA != 3 && !dragging) {
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    // Under difficulty2 2 without canContinue, any contact in this state ends it.
                    if (difficulty2 == 2 && !canContinue) {
                        canContinue = false;
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 0) {
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 128 && collisionNodeA == 0) {
                        flags |= 0x10;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 1) {
                        dragging = true;
                    }
                    return;
                }
                if (keyState == 0) {
                    wasFirstPick = false;
                    dragging = false;
                    flags = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (keyState == 1) {
                    if (actors == null) {
                        // Scores are compared only when gamePhase is 1 to 3 and compareValues is
                        // set. gamePhase 0, or 4 and above, takes the fallback result below.
                        // eightBall and playerSprite must be non-null on the compare path.
                        if (gamePhase >= 1 && gamePhase < 4) {
                            if (compareValues) {
                                flags &= ~0x800;
                                if (eightBall.sprite.score > playerSprite.sprite.score) {
                                    flags |= 0x60a;
                                    messageId = 65601;
                                    deferredEvent = 65606;
                                } else if (eightBall.sprite.score < playerSprite.sprite.score) {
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
                            goToMenu(-1);
                            return;
                        }
                        flags |= 0x60a;
                        messageId = 65604;
                        deferredEvent = 65609;
                        flags &= ~0x800;
                        goToMenu(-1);
                        return;
                    }
                    // gamePhase counts hits on node 0 from the 0x78 group since entry. It is reset
                    // to 0 when this state is prepared.
                    if ((collisionX & 0x78) != 0 && collisionNodeA == 0) {
                        gamePhase++;
                    }
                    return;
                }
                if (keyState == 0) {
                    gamePhase = 0;
                    flags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (keyState == 1) {
                    if (firstFrame) {
                        if (actors == null) {
                            if (!finished) {
                                flags |= 0x4200;
                                messageId = 65592;
                            }
                            flags |= 2;
                            goToMenu(-1);
                            return;
                        }
                        if (collisionX == 2 && collisionNodeA == 0) {
                            flags |= 0x40;
                            goToMenu(25);
                            return;
                        }
                        if (collisionX == 128 && collisionNodeA == 0) {
                            messageId = 65589;
                            flags |= 0x1200;
                            goToMenu(25);
                            return;
                        }
                    } else {
                        if (actors == null) {
                            flags |= 0xc202;
                            messageId = 65592;
                            goToMenu(-1);
                            return;
                        }
                        if (collisionNodeA == 0 && (collisionX == 2 || collisionX == 128)) {
                            messageId = 65590;
                            flags |= 0x8242;
                            goToMenu(-1);
                            return;
                        }
                    }
                    if (collisionX == 1) {
                        // Uses the same node-0 mapping as elsewhere. If not finished and the index
                        // differs from hintLevel, the state goes to 25 instead of 24.
                        pickedIndex = collisionNodeA == 0 ? ballCount2 : collisionNodeA;
                        if (!finished && pickedIndex != hintLevel) {
                            goToMenu(25);
                            return;
                        }
                        goToMenu(24);
                        return;
                    }
                    // Bit 9 of pocketedMask is read back in states 24 and 25 to choose the pending
                    // path.
                    if (collisionX == 2 && collisionNodeA == 9 && finished) {
                        pocketedMask |= 1 << collisionNodeA;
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
                            if (!firstFrame) {
                                int bitCount = 0;
                                // Counts the set bits 0 through 16 of cueAngle and ignores higher
                                // bits. For cueAngle 0b1011 the count is 3, which takes the
                                // fewer-than-four path.
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += cueAngle >> bit & 1;
                                }
                                if (bitCount < 4) {
                                    flags |= 0xc202;
                                    messageId = 65592;
                                    goToMenu(-1);
                                    return;
                                }
                                flags &= ~0x4600;
                                flags |= 2;
                                goToMenu(-1);
                                return;
                            }
                            if (cueAngle == 0 && !finished) {
                                flags |= 0x4200;
                                messageId = 65592;
                            } else {
                                flags &= ~0x4600;
                            }
                            flags |= 2;
                            goToMenu(-1);
                            return;
                        }
                        // While bit 9 is set, pocketedMask is kept. Otherwise it is cleared after
                        // the hintLevel bit has been tested.
                        if ((pocketedMask >> 9 & 1) != 0) {
                            if (!finished) {
                                flags |= 8;
                                flags &= ~2;
                            } else {
                                hasPending = true;
                            }
                        } else {
                            // hintLevel is used as a bit index into pocketedMask.
                            if ((pocketedMask >> hintLevel & 1) != 0) {
                                flags |= 0x20000;
                            }
                            pocketedMask = 0;
                            if (!finished) {
                                flags &= ~2;
                            }
                        }
                        flags &= ~0x4600;
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA == 0) {
                        flags |= 0x40;
                        goToMenu(25);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA != 0) {
                        pocketedMask |= 1 << collisionNodeA;
                    } else if ((collisionX & 0x78) != 0) {
                        cueAngle |= 1 << collisionNodeA;
                        flags &= ~0x4600;
                    }
                    return;
                }
                // Preparing this state leaves pocketedMask untouched, so bits collected earlier
                // still count when it resolves.
                if (keyState == 0) {
                    cueAngle = 0;
                    messageId = 65592;
                    flags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (keyState == 1) {
                    if (actors == null) {
                        if (pocketedMask == 0) {
                            if (!firstFrame) {
                                int bitCount = 0;
                                for (int bit = 0; bit <= 16; bit++) {
                                    bitCount += cueAngle >> bit & 1;
                                }
                                flags |= 0x8000;
                            }
                            flags |= 2;
                        } else if ((pocketedMask >> 9 & 1) != 0) {
                            hasPending = true;
                            flags |= 2;
                            flags &= ~0x400;
                        } else {
                            if ((pocketedMask >> hintLevel & 1) != 0 || !firstFrame) {
                                flags |= 0x20000;
                            }
                            pocketedMask = 0;
                            flags |= 2;
                        }
                        goToMenu(-1);
                        return;
                    }
                    if (collisionX == 2 && collisionNodeA != 0) {
                        pocketedMask |= 1 << collisionNodeA;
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
}
