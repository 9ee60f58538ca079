import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop. The loop is a run() that reschedules itself through callSerially each
 * frame instead of looping on its own thread.
 */
public class GameEngine extends FullCanvas implements Runnable {
	private static byte[] dataBuffer2;
	private static Sprite currentMenu;
	private static short[][] shortTables = { null, null };
	private static byte mode2 = 0;
	public static int frameIndex;
	public static int keyState;
	public static int cooldownTimer;
	public static int eventWritePos;
	public static int bonusPoints;
	public static int dragTicks;
	public static int animationTick = 0;
	public static int[] ballX;
	public int[] ballPositionsX = new int[8];
	public int frameSkip;
	public static int[][] gridPositions = new int[5][2];
	public static Actor currentActor;
	private static Random random;
	public static int comboCount;
	public static boolean isBusy;
	public static boolean wasHidden;
	public static boolean[] ballInPocket = new boolean[2];
	public static boolean hasBeenBroken;
	public static boolean needsSync;
	public static final int[] keyMap = { 45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11, 8,
			10, 13, 7, 12, 9, 15 };
	public static final String[] imagePaths = { "/module_ad_kingkong.png",
			"/module_ad_realfootball.png", "/module_ad_solitare.png",
			"/arcade.png", "/screen_gameloft.png" };
	private static int introTick = 0;
	public static int bgIndex = 0;
	private static int frameCounter2 = 0;
	public static final int[] cellSizes = { 1, 1, 18, 18 };
	public static final int[] offsetY = { 1, 29, 1, 29 };
	public static boolean isTutorialActive = true;
	public static int cueX;
	public static int cueY;
	public static int bestScore;
	public static int screenId;
	public static int nextMenuId;
	public static int[] cameraPos = vec(0, 0);
	public static Sprite[] balls = new Sprite[3];
	public static Sprite[] menuItems = new Sprite[12];
	public static int ballCount;
	public static int blinkIndex;
	public static Sprite cue;
	public static int menuItem;
	public static boolean autoScroll = true;
	public static boolean firstShow = true;
	public static boolean soundOn2 = true;
	public static boolean fadeOut = true;
	public static boolean soundEnabled = true;
	public static boolean showBar = true;
	public static Sprite helpButton;
	public static long lastKeyTime;
	public static boolean redrawAll;
	public static boolean justResumed;
	public static int menuX = 58 - GameEngine.activePlayer * 58;
	public static int canvasY;
	public static boolean[] buttonsHeld = new boolean[2];
	public static boolean clipPanel;
	public static long pauseTime;
	public int[] keyBuffer = new int[8];
	public int keyIndex;
	public static int imageX;
	public static int imageY;
	public static boolean isWon;
	public boolean alive = true;
	public boolean visible;
	public static boolean fading;
	public static boolean fadeFlag;
	public static int barTicks;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static DirectGraphics directGraphics;
	public volatile boolean exiting;
	public static long currentTime;
	public long lastTime;
	public static int delta;
	public static int animTick2;
	public static int lastSleep;
	public static boolean slowDevice;
	public Font font = Font.getFont(32, 0, 8);
	public boolean showCheat;
	public static Random rng;
	public static Image[] images2;
	public static boolean replayFlag;

	/**
	 * With bgIndex 3 the startY and endY arguments are ignored and the whole screen is drawn.
	 */
	private void drawGradient(Graphics graphics, int startY, int endY) {
		graphics.setClip(0, 0, 176, 208);

		if (bgIndex != 3) {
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

		if (bgIndex >= 3) {
			message = getString(393223);
		} else {
			message = getString(393224);
		}
		int width = measureMaxLineWidth(message) + 5;
		int height = measureHeight(message) + 4;

		int top;

		if (bgIndex >= 3) {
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

	public void drawCornerIcon(int index, Graphics graphics, int x) {
		graphics.setClip(x, 91, 16, 27);
		// The 16x27 clip shows one cell of image 79. For example, index 3 shows the cell whose
		// corner is at (18, 29).
		graphics.drawImage(getImage(79), x - cellSizes[index], 91 - offsetY[index], 0);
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

	private void setFrameState(int state) {
		ballPositionsX[frameSkip] = state;
		handleKeyEvent(state, 0, false);
	}

	public GameEngine() {
		rng = new Random();
		Display.getDisplay(GloftMDPLC.a).setCurrent(this);
		new Thread(this).start();
		for (int i = 0; i < imagePaths.length; i++) {
			loadImage(i);
		}
	}

	/**
	 * A failed load leaves the slot null and returns null, so the next call tries again. images2
	 * must be allocated before the constructor runs.
	 */
	public static Image loadImage(int index) {
		if (images2[index] == null) {
			try {
				images2[index] = Image.createImage(imagePaths[index]);
			} catch (Exception e) {
			}
		}
		return images2[index];
	}

	public void refreshCanvas() {
		if (GloftMDPLC.a_4) {
			Display.getDisplay(GloftMDPLC.a).setCurrent(this);
		}
		// Runs only on the first call. It builds the back buffer and enters the initial state 0.
		if (backBuffer == null) {
			backBuffer = Image.createImage(176, 208);
			screenGraphics = backBuffer.getGraphics();
			directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
			initResources2();
			keyIndex = 0;
			keyBuffer[0] = 0;
			handleState(keyBuffer[0], 0, false);
		}
		GloftMDPLC.a_4 = false;
		visible = true;
		repaint();
		GloftMDPLC.a_3.callSerially(this);
	}

	public void run() {
		if (alive) {
			if (GloftMDPLC.a != null) {
				if (!GloftMDPLC.a_4 && alive) {
					try {
						// On slow devices this sleeps 45 ms at most once every 2 seconds.
						if ((int) currentTime - lastSleep > 2000 && slowDevice) {
							Thread.sleep(45L);
							lastSleep = (int) System.currentTimeMillis();
						}
					} catch (Exception foo) {
					}
					repaint();
					GloftMDPLC.a_3.callSerially(this);
				}
			}
		}
		// After alive is cleared, the next run stops the sounds and destroys the app instead of
		// scheduling another frame.
		if (GloftMDPLC.a != null && !alive) {
			stopAllSounds();
			stopAllSounds();
			releaseSounds();
			System.gc();
			try {
				Thread.sleep(100L);
			} catch (Exception foo) {
			}

			GloftMDPLC.a.destroyApp(true);
		}
	}

	public void paint(Graphics graphics) {
		if (!exiting && !GloftMDPLC.a_4) {
			// The first paint after showNotify only marks sprites dirty for a full redraw, then
			// returns without drawing.
			if (GloftMDPLC.b) {
				if (keyBuffer[keyIndex] == 26 || keyBuffer[keyIndex] == 28 || nextMenuId == 6) {
					helpButton.dirty = true;
					for (int i = 0; i < 8; i++) {
						menuItems[i].dirty = true;
					}
					cue.dirty = true;
					if (keyBuffer[keyIndex] == 28) {
						for (int i = 0; i < ballCount; i++) {
							balls[i].dirty = true;
						}
						if (screenId == 30) {
							blinkIndex = 1;
							cue.posY = balls[blinkIndex].posY + 1;
						}
					}
				}
				if (keyBuffer[keyIndex] == 1) {
					cue.dirty = true;
					swapState(1);
				}
				GloftMDPLC.b = false;
				Thread.yield();
				return;
			}

			// Marks a frame in progress. Both exits below clear it again.
			exiting = true;
			updateTiming();
			processKeys(true);

			if (replayFlag) {
				replayFlag = false;
				if (blinkIndex != 0) {
					cue.drawBand(screenGraphics, 0, 0);
					int step = 1;
					menuItems[blinkIndex].dirty = true;
					// Adding ballCount keeps the sum non-negative before the modulo, so the
					// selection wraps from the last item to 0.
					blinkIndex = (blinkIndex + step + ballCount) % ballCount;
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
				int steps = keyMap.length + 2;
				// keyMap has 27 entries, so steps is 29. introTick 29 gives the full 58 pixels.
				int barWidth = 58 * introTick / steps;
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(16724787);
				graphics.drawRect(58, 147, 60, 8);
				graphics.setColor(16777215);
				graphics.fillRect(59, 148, barWidth, 7);
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(0, 0, 8));
				graphics.drawString(getString(1048576), 88, 182, 17);
				exiting = false;
				if (animationTick != 0) {
					cooldownTimer = eventWritePos;
					frameIndex = 0;
					bonusPoints = 0;
					dragTicks = 0;
					// XOR with itself sets keyState to 0.
					keyState ^= keyState;
					animationTick = 0;
				}
				return;
			}

			Sprite.renderAll(null, null, true);
			Sprite.renderAll(screenGraphics, directGraphics, true);
			if (clipPanel) {
				graphics.setClip(9 + menuX, 7 + canvasY, 100, 201);
			}

			if (fading || fadeFlag) {
				graphics.setClip(0, 0, 176, 208);
			}
			if (!fading) {
				fadeFlag = false;
			}

			graphics.drawImage(backBuffer, imageX, imageY, 20);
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
				graphics.setFont(Font.getFont(0, 0, 8));
				graphics.drawString(getString(1048576), 88, 182, 17);
			}
			if (redrawAll) {
				drawCollisionNodes(graphics);
				redrawAll = false;
			}

			if (autoScroll && soundOn2 && !fadeOut && keyBuffer[keyIndex] != 2) {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(getImage(42), 0, 0, 20);
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(0, 0, 8));
				graphics.drawString(getString(1048576), 88, 182, 17);
			}

			if (!soundEnabled && showBar) {
				if (keyBuffer[keyIndex] != 2) {
					graphics.setClip(0, 0, 176, 208);
					graphics.drawImage(getImage(42), 0, 0, 20);
					graphics.setColor(16777215);
					graphics.setFont(Font.getFont(0, 0, 8));
					graphics.drawString(getString(1048576), 88, 182, 17);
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

			if (showCheat) {
				graphics.setColor(0);
				graphics.setClip(30, 30, 116, 110);
				graphics.fillRect(30, 30, 116, 110);
				graphics.setColor(65535);
				graphics.setFont(font);
				graphics.drawString("Key 1: Move cue ball", 40, 40, 20);
				graphics.drawString("Key 2: Replay shot", 40, 53, 20);
				graphics.drawString("Key 3: Win", 40, 66, 20);
				graphics.drawString("Key 4: Lose", 40, 79, 20);
				graphics.drawString("Key 5: Unlock all", 40, 92, 20);
				graphics.drawString("Key *: Exit cheat", 40, 118, 20);
			}
			drawSnowflakes(graphics);
			exiting = false;
			// A release caught in the same frame as its press clears all input state here, once
			// the frame is drawn.
			if (animationTick != 0) {
				cooldownTimer = eventWritePos;
				frameIndex = 0;
				bonusPoints = 0;
				dragTicks = 0;
				keyState ^= keyState;
				animationTick = 0;
			}
		}
	}

	public void updateTiming() {
		animTick2++;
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
		GloftMDPLC.b = false;
		GloftMDPLC.a_4 = true;
		// Panels that were fading, or menu items 3 and 4, get a full-screen clip on the next
		// paint.
		if (!firstShow && (isBusy || menuItem == 4 || menuItem == 3)) {
			fading = true;
			fadeFlag = true;
		}

		wasHidden = true;
		stopAllSounds();
		stopAllSounds();
		// Clears input so keys held while hidden do not stay pressed after resume.
		cooldownTimer = eventWritePos;
		frameIndex = 0;
		bonusPoints = 0;
		dragTicks = 0;
		keyState ^= keyState;
	}

	public void showNotify() {
		if (visible) {
			if (wasHidden) {
				justResumed = true;
				wasHidden = false;
			}

			GloftMDPLC.b = true;
			GloftMDPLC.a_4 = false;

			comboCount = 2;
			if (keyBuffer[keyIndex] == 77) {
				replayFlag = true;
			}
			if (keyBuffer[keyIndex] == 76) {
				frameCounter2 = 0;
				pushState(77);
			}
			cooldownTimer = eventWritePos;
			frameIndex = 0;
			bonusPoints = 0;
			dragTicks = 0;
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
			animationTick = 0;
			queueKeyEvent(keyToMask(keyCode), 0);
		} else {
			animationTick = keyCode;
		}

	}
}
