/*
 * Runs a side-scrolling action game and its menus on one full-screen canvas. The screen code
 * selects which update, key and draw routine runs, and setScreen moves between screens, unloading
 * level data on the way. runGameLoop calls updateScreen once per frameDelay. The update routines
 * call requestRepaint, which paints at once through paint and drawScreen. Levels, sprites, enemies
 * and shots are read from packed little-endian resource files into int arrays kept in Vectors,
 * with fixed slot positions. The player's state is packed into stateBits. Key events update the
 * heldKeys mask, which the game reads each tick, and also dispatch press actions straight away.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas {
	/**
	 * Read by updateMusic to start or stop the music, and flipped by the settings screen.
	 */
	private boolean soundOn = true;
	/**
	 * Row order matches the item numbers in activateMenuItem, and itemCount must equal this length
	 * for the cursor clamp in handleTitleKey.
	 */
	private final String[] menuLabels = { //
			"开始游戏", "游戏帮助", "游戏关于", "游戏设置", "积分榜", "退出游戏" //
	};
	protected final int startMode = 0;
	/**
	 * damageEnemy sets this to 5 when an enemy of behaviour kind 3 is hit. drawEnemies counts it
	 * down once per such enemy drawn and skips the enemy on odd values, so it blinks.
	 */
	private int flashTimer = 0;
	private final int unsetIndex = -1;
	/**
	 * Screen codes from the dispatch switches: 0 title, 1 game, 2 help, 3 about, 4 game over, 5
	 * scores, 6 settings, 7 logo splash, 8 story.
	 */
	private int screen = 0;
	/**
	 * While true, updateScreen, handleKeyAction, drawScreen and paint return early. setScreen
	 * raises it around its loaders, and the level-end pause raises it around its one-second sleep.
	 */
	private boolean transitioning = false;
	private int helpPage = 0;
	/**
	 * Shared by the splash delay and the story and game-over reveals, where the visible clip is
	 * screenHeight/20 rows per step. A key is accepted once it passes 20. Anything that finishes
	 * with it resets it to 0 for the next user.
	 */
	private int fadeStep = 0;
	private int cursor = 0;
	private int itemCount = 6;
	private int subCursor = 0;
	private boolean subMenuOpen = false;
	/**
	 * Set from the pause menu. updateGame acts on it only after the tick's repaint, so the frame
	 * that chose it is still drawn.
	 */
	private boolean returnRequested = false;
	private String[] subMenuLabels = { "返回游戏", "回主菜单" };
	private int aboutPage;
	/**
	 * Eight images from /face/f0.png to /face/f7.png, loaded once by loadAllAssets and never
	 * unloaded. Indices in the level data, crate, enemy, shot and effect tables all point here.
	 */
	private static Image[] faceImages;
	/**
	 * One slot per image in the /game.bin bank, filled on demand by loadImages. The shown code
	 * uses 0 and 1 for the title and cursor, 2 and 3 for small and large digit strips, 4 to 6 for
	 * HUD art, and 7 for the pickup strip.
	 */
	private static Image[] uiImages;
	private Image logoImage;
	/**
	 * Current level number, set by loadLevel. Level 8 switches the camera to look-ahead mode and
	 * is the level whose cleared enemy list ends the game in runLevelEndSequence.
	 */
	private static int stage = 1;
	/**
	 * Map size is counted in 8-pixel tiles. nextStage comes from the level header, and 0 means
	 * walking off the right edge loads nothing.
	 */
	private static int mapWidth, mapHeight, nextStage;
	/**
	 * Each row holds left x, top y, right, bottom, DirectGraphics transform and a faceImages
	 * index. The right and bottom values are precomputed at load time so culling needs no image
	 * lookups.
	 */
	private int[][] mapObjects;
	private int backObjectCount;
	private byte[] tileData;
	/**
	 * When layer0Index is valid, one tiled image fills the screen and scrolls with the camera.
	 * Otherwise layers 1 and 2 are horizontal strips at fixed screen heights with their own scroll
	 * offsets, and -1 disables a layer.
	 */
	private int bgTileW, bgTileH, layer0Index = -1, layer1Y, layer1Width, layer1Offset, layer1Speed, layer1Index = -1, layer2Y, layer2Width, layer2Offset, layer2Speed, layer2Index = -1;
	/**
	 * Pickup rows are [x, y, kind, value]. Crate rows use 9 slots and effect rows 18; their
	 * layouts are set in readCrates and addEffect.
	 */
	private Vector pickups = new Vector();
	private Vector crates = new Vector();
	private Vector effects = new Vector();
	/**
	 * Per effect kind: frame count, anchor x, anchor y, frame width (strip width divided by frame
	 * count) and frame height.
	 */
	private int[][] animInfo;
	private Image[] animFrames;
	private Image heroSheet;
	/**
	 * Positions are world pixels. playerY is a reference line with the feet at playerY+11, the
	 * value every floor and hit test adds. velocityY is in tenths of a pixel per tick.
	 */
	private int playerX, playerY, checkpointX, checkpointY, health = 15, damage = 1, lives = 3, score = 0, velocityY = 0;
	private int statusTimer = 0, attackLock = 0, stunTimer = 0, invulnTimer = 0, bombs = 0;
	/**
	 * fireCooldown counts down once per tick in updatePlayer, and the special attack starts only
	 * at zero. fireSpecial reloads it from fireDelay.
	 */
	private int fireCooldown = 0, fireDelay = 0;
	private boolean dead = false;
	/**
	 * Speeds are in tenths of a pixel per tick, so walkSpeed 80 moves 8 px. A jump starting at
	 * -220 rises 22, 17, 12, 7 and 2 px over five ticks, 60 px in all, as fallAccel adds 50 each
	 * tick.
	 */
	private int walkSpeed = 80, fallAccel = 50, jumpImpulse = -220, maxFall = 200, facing = 1, respawnTimer, hurtTimer, bonusCounter = 0;
	// pose 0xF000, motion 0xF00, vertical 0xF0, attack 0xF
	private int stateBits;
	/**
	 * animId and frameIndex index heroFrames. halfWidth and bodyHeight cache slots 0 and 1 of the
	 * current frame, the body's half width and its height above playerY, and are used for all
	 * collision.
	 */
	private int animId = 0, frameIndex = 0, halfWidth, bodyHeight;
	/**
	 * Each frame holds 27 values: 6 header values, then 3 sprite parts of 7. A part gives left,
	 * up, right and down clip extents, then sheet offsets for left-facing x, y and right-facing x.
	 */
	private short[][][] heroFrames;
	/**
	 * For each shot kind, index 0 is the flight strip and index 1 the impact strip. bulletInfo's
	 * 19 slots are laid out in loadBulletSprites.
	 */
	private Image[][] bulletImages;
	private int[][] bulletInfo;
	private Vector bullets = new Vector();
	private Vector enemies = new Vector();
	private int[][] enemyStats;
	/**
	 * Indexed by enemy type, then state 0 to 5, then frame. Each frame holds 38 ints: 6 header
	 * values (half width, height above, attack offset x and y, attack half width and half height),
	 * then 4 sprite parts of 8.
	 */
	private int[][][][] enemyFrames;
	/**
	 * freezeTimer above zero blanks player input and stops updateEnemies. countdown drops once per
	 * tick in updateGame and only drives the blink phase of drawCountdown.
	 */
	private int respawnFrame = 0, freezeTimer = 0, countdown;
	/**
	 * Set by startLevel. runLevelEndSequence only acts when it is 1.
	 */
	private int pendingMode = 0;
	/**
	 * While fadeActive is set, drawWipe paints fadeRow over every screen line. fillWipe sets both
	 * and clears them when it finishes.
	 */
	private boolean fadeActive;
	private short[] fadeRow;
	private byte[] musicData = null;
	private Sound music = null;
	private Vector popups = new Vector();
	/**
	 * Set in paint from the Graphics passed in, so every draw routine works only while paint is
	 * running.
	 */
	protected static Graphics graphics;
	protected static DirectGraphics directGraphics;
	protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	protected final int screenWidth, screenHeight;
	protected int cameraX, cameraY;
	/**
	 * Milliseconds between updateScreen calls in runGameLoop, about ten game ticks a second.
	 */
	private static int frameDelay = 100;
	protected static int blinkFlags = 0;
	private static boolean running = false;
	private static boolean stopRequested = false;
	/**
	 * Bit per key from keyCodeToMask: 1 and 2 menu keys, 4 left, 8 right, 16 up, 32 down, 64 fire,
	 * 128 jump, 256 special. Set on press and repeat, cleared on release.
	 */
	protected static int heldKeys = 0;
	/**
	 * One slot per mask bit. Set to 3 while the key is held and to 0 on release.
	 */
	private static int[] keyTimers = new int[9];
	/**
	 * Latch for updateSettings so a held left or right flips the sound only once. keyReleased
	 * re-arms it.
	 */
	boolean canToggleSound = true;

	public GameCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		faceImages = new Image[8];
		// Only the image count header of /game.bin is read here. The images are decoded later by
		// loadImages when a screen asks for them.
		uiImages = new Image[readResourceCount("/game.bin")];
		try {
			logoImage = Image.createImage("/logo.png");
		} catch (IOException e) {
		}
		loadMusic();
		loadHeroSheet();
		// Sets the splash screen directly rather than through setScreen, so no unloading or loader
		// runs before the first frame.
		screen = 7;
	}

	/**
	 * Reads a little-endian 16-bit value from the start of the named resource. On an I/O error it
	 * returns 0 and prints the trace.
	 */
	private final int readResourceCount(String name) {
		int value = 0;
		InputStream stream = openResource(name);
		try {
			value = stream.read() + (stream.read() << 8);
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Screen switches go through here. Level data is released first, except when leaving the
	 * splash or entering the story screen, and then the new screen's loader runs.
	 */
	protected final void setScreen(int next) {
		transitioning = true;
		if (screen != 7 && next != 8) {
			unloadLevel();
		}

		// The new code is stored before its loader runs, so startGame and the others already see
		// the new screen value.
		screen = next;
		switch (next) {
		case 1:
			startGame();
			break;
		case 0:
			loadMenuImages();
			break;
		case 2:
			resetHelpPage();
			break;
		case 3:
			resetAboutPage();
			break;
		case 5:
			loadScores();
			break;
		case 6:
			enterSettings();
			break;
		}

		transitioning = false;
	}

	private void resetHelpPage() {
		helpPage = 0;
	}

	public final void updateScreen() {
		if (transitioning) {
			return;
		}
		switch (screen) {
		case 1:
			updateGame();
			break;
		case 7:
			updateSplash();
			break;
		case 8:
			updateStory();
			break;
		case 0:
			updateTitle();
			break;
		case 2:
			updateHelpPage();
			break;
		case 3:
			updateAboutPage();
			break;
		case 5:
			updateScores();
			break;
		case 4:
			updateGameOver();
			break;
		case 6:
			updateSettings();
			break;
		}
	}

	/**
	 * fadeStep climbs by one per tick. On the 22nd tick it reads 21, passes the >20 test and opens
	 * the title, about 2.2 s at 100 ms a tick.
	 */
	private void updateSplash() {
		if (fadeStep > 20) {
			setScreen(0);
			fadeStep = 0;
		} else {
			fadeStep++;
		}
	}

	/**
	 * Receives the key mask from keyCodeToMask, not the raw key code. The splash screen has no
	 * case, so keys are ignored there.
	 */
	protected final void handleKeyAction(int key) {
		if (transitioning) {
			return;
		}
		switch (screen) {
		case 1:
			handleGameKey(key);
			break;
		case 8:
			handleStoryKey(key);
			break;
		case 0:
			handleTitleKey(key);
			break;
		case 2:
			handleHelpKey(key);
			break;
		case 3:
			handleAboutKey(key);
			break;
		case 4:
			handleGameOverKey(key);
			break;
		case 5:
			handleScoresKey(key);
			break;
		case 6:
			handleSettingsKey(key);
			break;
		}
	}

	protected void drawScreen() {
		if (transitioning) {
			return;
		}
		switch (screen) {
		case 1:
			drawGame();
			break;
		case 7:
			drawLogo();
			break;
		case 8:
			drawStory();
			break;
		case 0:
			drawTitleMenu();
			break;
		case 2:
			drawHelp();
			break;
		case 3:
			drawAboutPage();
			break;
		case 4:
			drawGameOver();
			break;
		case 5:
			drawScores();
			break;
		case 6:
			drawSettings();
			break;
		}
	}

	/**
	 * Asks for the title image and cursor only. loadImages drops every other bank slot, so memory
	 * is freed whenever the title is reached.
	 */
	private final void loadMenuImages() {
		loadImages(new int[] { 0, 1 });
		cursor = 0;
	}

	/**
	 * Item numbers follow the menuLabels order. The last item only raises stopRequested, which
	 * ends runGameLoop on its next check.
	 */
	private final void activateMenuItem(int item) {
		switch (item) {
		case 0:
			setScreen(1);
			break;
		case 4:
			setScreen(5);
			break;
		case 1:
			setScreen(2);
			break;
		case 3:
			setScreen(6);
			break;
		case 2:
			setScreen(3);
			break;
		case 5:
			requestStop();
			break;
		}
	}

	private final void updateTitle() {
		requestRepaint();
	}

	/**
	 * Both fire (64) and menu key 1 activate the item. Up and down clamp the cursor to 0 to
	 * itemCount-1 rather than wrapping.
	 */
	private final void handleTitleKey(int key) {
		switch (key) {
		case 64:
		case 1:
			activateMenuItem(cursor);
			break;
		case 16:
			if (cursor > 0) {
				cursor--;
			}
			requestRepaint();
			break;
		case 32:
			if (cursor < itemCount - 1) {
				cursor++;
			}
			requestRepaint();
			break;
		}
	}

	/**
	 * Labels sit 15 px apart from y=38, and the cursor image is drawn 2 px lower on the same
	 * pitch. For example, cursor 2 draws at y=70 beside the label at y=68.
	 */
	private final void drawTitleMenu() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(uiImages[0], screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(255, 255, 255);
		for (int i = 0; i < menuLabels.length; i++) {
			graphics.drawString(menuLabels[i], screenWidth >> 1, 38 + i * 15,
					Graphics.TOP | Graphics.HCENTER);
		}
		graphics.drawImage(uiImages[1], 20, 40 + cursor * 15, 0);
	}

	/**
	 * Drawn over the paused game frame. The highlight bar is 13 px tall per row from top+4, so
	 * subCursor 1 puts the bar at y=77, matching that row's text.
	 */
	private final void drawSubMenu() {
		if (!subMenuOpen) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int left = 5, top = 60, right = 123;
		drawPanel(left, top, right, 100);
		graphics.setColor(0xF67F1F);
		if (subCursor >= 0 && subCursor < subMenuLabels.length) {
			graphics.fillRect(left + 4, top + 4 + 13 * subCursor, right - 8
					- left, 13);
		}
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < subMenuLabels.length; i++) {
			graphics.drawString(subMenuLabels[i], screenWidth >> 1, top + 4
					+ 13 * i, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Confirming row 0 resumes play. Row 1 sets returnRequested rather than switching screens
	 * here, so the switch happens in updateGame after the current tick. Menu key 2 also resumes.
	 */
	private final void handleSubMenuKey(int key) {
		switch (key) {
		case 1:
		case 64:
			switch (subCursor) {
			case 0:
				subMenuOpen = false;
				break;
			case 1:
				returnRequested = true;
				break;
			}
			break;
		case 2:
			subMenuOpen = false;
			break;
		case 16:
			if (subCursor > 0) {
				subCursor--;
			}
			break;
		case 32:
			if (subCursor < subMenuLabels.length - 1) {
				subCursor++;
			}
			break;
		}
	}

	/**
	 * Only menu key 2 leaves. Page turning happens in updateHelpPage from held keys, not from
	 * presses.
	 */
	private final void handleHelpKey(int key) {
		switch (key) {
		case 2:
			setScreen(0);
			break;
		}
	}

	private final void updateStory() {
		requestRepaint();
	}

	/**
	 * Keys are ignored until the reveal has passed 20 steps, so the text cannot be skipped before
	 * it is mostly shown.
	 */
	private final void handleStoryKey(int key) {
		if (fadeStep > 20) {
			setScreen(0);
			fadeStep = 0;
		}
	}

	/**
	 * The clip grows by screenHeight/20 rows per step. On a 128-pixel screen each step uncovers 6
	 * more rows. fadeStep advances here, once per paint, and stops at 30.
	 */
	private final void drawStory() {
		graphics.setColor(0, 0, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 0, screenWidth, screenHeight / 20 * fadeStep);
		graphics.setColor(255, 255, 255);
		graphics.drawString("凭着一身绝顶武功", 5, 4, 0);
		graphics.drawString("戚少正和日本浪人", 5, 24, 0);
		graphics.drawString("武士展开血战。最", 5, 44, 0);
		graphics.drawString("终杀死创建神社的", 5, 64, 0);
		graphics.drawString("的头目。从此民心", 5, 84, 0);
		graphics.drawString("大振，倭寇溃败。", 5, 104, 0);
		if (fadeStep < 30) {
			fadeStep++;
		}
	}

	private final void updateGameOver() {
		requestRepaint();
	}

	private final void handleGameOverKey(int key) {
		if (fadeStep > 20) {
			setScreen(0);
			fadeStep = 0;
		}
	}

	/**
	 * Uses the same clip reveal as drawStory, but fadeStep keeps rising with each paint and has no
	 * cap.
	 */
	private final void drawGameOver() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 0, screenWidth, screenHeight / 20 * fadeStep);
		graphics.setColor(255, 255, 255);
		graphics.drawString("游戏结束", screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
		fadeStep++;
	}

	private int[] scores;

	/**
	 * Copies the 8 stored scores, or zeros if none are stored, and loads the large digit strip in
	 * slot 3 that drawScores uses.
	 */
	private final void loadScores() {
		scores = new int[8];
		loadImages(new int[] { 3 });
		System.arraycopy(readScores(), 0, scores, 0, 8);
	}

	private final void updateScores() {
		requestRepaint();
	}

	private final void handleScoresKey(int key) {
		switch (key) {
		case 2:
			setScreen(0);
			break;
		}
	}

	/**
	 * Draws ranks 1 to 7, each 14 px lower than the last. The scores are right-aligned in large
	 * digits so that they end at x = 128 minus the font height.
	 */
	private final void drawScores() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		fillRectPixels(0, 0, screenWidth, screenHeight, (short) 24576);
		graphics.setColor(15826176);
		graphics.drawString("游戏积分榜", 64, 0, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16777215);
		graphics.drawString("排名", 5, 3 + graphics.getFont().getHeight(), 0);
		graphics.drawString("分数", 93, 3 + graphics.getFont().getHeight(), 0);
		graphics.setColor(16776192);

		graphics.drawLine(0, graphics.getFont().getHeight() + 1, screenWidth,
				graphics.getFont().getHeight() + 1);
		graphics.drawLine(0, 127, screenWidth, 127);
		for (int i = 0; i < 7; i++) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(15826176);
			graphics.drawString((i + 1) + ".", 5, graphics.getFont()
					.getHeight() * 3 + i * 14 - 5, 0);
			drawNumber(scores[i], 128 - graphics.getFont().getHeight(),
					graphics.getFont().getHeight() * 3 - 5 + i * 14, 1, 1);
		}
	}

	private final void resetAboutPage() {
		aboutPage = 0;
	}

	/**
	 * Tests individual bits of heldKeys, so up or down turns the page even when other keys are
	 * held too. The page moves once per tick while the key is held, within pages 0 and 1.
	 */
	private final void updateAboutPage() {
		if ((heldKeys & 0x10) != 0) {
			if (aboutPage > 0) {
				aboutPage--;
			}
		} else if ((heldKeys & 0x20) != 0) {
			if (aboutPage < 1) {
				aboutPage++;
			}
		}
		requestRepaint();
	}

	private final void handleAboutKey(int key) {
		switch (key) {
		case 2:
			setScreen(0);
			break;
		}
	}

	private final void drawAboutPage() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		switch (aboutPage) {
		case 0:
			graphics.drawString("GAMECO.EXAMPLE", 6, 19, 0);
			graphics.drawString("互联网在线集团", 6, 34, 0);
			graphics.drawString("明日在线 今日再现", 6, 49, 0);
			graphics.drawString("网站地址：", 6, 64, 0);
			graphics.drawString("http://www.gameco.example", 6, 79, 0);
			break;
		case 1:
			graphics.drawString("客服电话：", 6, 19, 0);
			graphics.drawString("000-00000000", 6, 34, 0);
			graphics.drawString("邮箱地址", 6, 49, 0);
			graphics.drawString("support@", 6, 64, 0);
			graphics.drawString("gameco.example", 6, 79, 0);
			break;
		}
	}

	/**
	 * Unlike updateAboutPage, this compares the whole mask, so up or down turns the page only when
	 * no other key is held.
	 */
	private final void updateHelpPage() {
		if (heldKeys == 16) {
			if (helpPage > 0)
				helpPage--;
		} else if (heldKeys == 32) {
			if (helpPage < 1)
				helpPage++;
		}
		requestRepaint();
	}

	private final void drawHelp() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		switch (helpPage) {
		case 0:
			graphics.drawString("[游戏描述]", screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("元末时天下大乱，倭寇", 5, 21, 0);
			graphics.drawString("在中国东海岸不断的登", 5, 36, 0);
			graphics.drawString("陆，杀人放火无恶不做", 5, 51, 0);
			graphics.drawString("。并建立横屿神社。戚", 5, 66, 0);
			graphics.drawString("继光之子戚少正身怀国", 5, 81, 0);
			graphics.drawString("恨家仇只身杀入戒备森", 5, 96, 0);
			graphics.drawString("严的横屿神社。", 5, 111, 0);
			break;
		case 1:
			graphics.drawString("[操作指南]", screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("起身：", 5, 21, 0);
			graphics.drawString("向左移动：", 5, 36, 0);
			graphics.drawString("向右移动：", 5, 51, 0);
			graphics.drawString("下蹲：", 5, 66, 0);
			graphics.drawString("挥剑：", 5, 81, 0);
			graphics.drawString("必杀技：", 5, 96, 0);
			graphics.drawString("跳跃：", 5, 111, 0);
			graphics.drawString("2", 85, 22, 0);
			graphics.drawString("4", 85, 37, 0);
			graphics.drawString("6", 85, 52, 0);
			graphics.drawString("8", 85, 67, 0);
			graphics.drawString("9", 85, 82, 0);
			graphics.drawString("0", 85, 97, 0);
			graphics.drawString("*", 85, 112, 0);
			graphics.drawString("/", 93, 21, 0);
			graphics.drawString("/", 93, 36, 0);
			graphics.drawString("/", 93, 51, 0);
			graphics.drawString("/", 93, 66, 0);
			graphics.drawString("/", 93, 111, 0);
			graphics.drawString("上", 100, 20, 0);
			graphics.drawString("左", 100, 35, 0);
			graphics.drawString("右", 100, 50, 0);
			graphics.drawString("下", 100, 65, 0);
			graphics.setColor(16777215);
			graphics.drawString("#", 100, 111, 0);
			break;
		}
	}

	/**
	 * Returns at once if every requested slot is already filled. Otherwise it first nulls all
	 * slots not requested, to free memory before decoding. It then walks the whole bank, decoding
	 * requested empty slots and skipping the rest.
	 */
	private final void loadImages(int[] indices) {
		boolean missing = false;
		for (int i = indices.length - 1; i >= 0; i--) {
			missing |= uiImages[indices[i]] == null;
		}
		if (!missing) {
			return;
		}

		InputStream stream = openResource("/game.bin");
		try {
			int count = stream.read() + (stream.read() << 8);

			boolean[] wanted = new boolean[count];
			for (int i = wanted.length - 1; i >= 0; i--) {
				wanted[i] = false;
			}
			for (int i = indices.length - 1; i >= 0; i--) {
				wanted[indices[i]] = true;
			}

			for (int i = uiImages.length - 1; i >= 0; i--) {
				if (!wanted[i]) {
					uiImages[i] = null;
				}
			}
			System.gc();
			// Skips a table of count 16-bit values. The entries that follow each carry their own
			// 16-bit size prefix, which the loop reads.
			skipBytes(stream, (count << 1));

			for (int i = 0; i < count; i++) {
				int size = stream.read() + (stream.read() << 8);
				if (wanted[i] && uiImages[i] == null) {
					// the stored images lack their GIF header
					byte[] data = new byte[size + 6];
					System.arraycopy("GIF89a".getBytes(), 0, data, 0, 6);
					stream.read(data, 6, size);
					uiImages[i] = Image.createImage(data, 0, data.length);
				} else {
					skipBytes(stream, size);
				}
				System.gc();
			}

			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void releaseUIImages() {
		for (int i = uiImages.length - 1; i >= 0; i--) {
			uiImages[i] = null;
		}
		System.gc();
	}

	/**
	 * The first backObjectCount objects are painted just after the background, behind crates,
	 * enemies and the player; drawFrontObjects paints the rest over them.
	 */
	private final void drawBackObjects() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < backObjectCount; i++) {
			int[] obj = mapObjects[i];
			// The bounds in slots 0 to 3 were computed at load time with the transform applied, so
			// culling here needs no image sizes.
			if (isOnScreen(obj[0], obj[1], obj[2], obj[3])) {
				directGraphics.drawImage(faceImages[obj[5]], obj[0] - cameraX,
						obj[1] - cameraY, 0, obj[4]);
			}
		}
	}

	private final void drawFrontObjects() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = backObjectCount; i < mapObjects.length; i++) {
			int[] obj = mapObjects[i];
			if (isOnScreen(obj[0], obj[1], obj[2], obj[3])) {
				directGraphics.drawImage(faceImages[obj[5]], obj[0] - cameraX,
						obj[1] - cameraY, 0, obj[4]);
			}
		}
	}

	/**
	 * Object coordinates are stored as signed bytes in tile units and shifted to pixels. Rotations
	 * of 90 or 270 swap the image's width and height, so a 16×32 image rotated 90 gets a box 32
	 * wide and 16 tall.
	 */
	private final void readMapObjects(InputStream stream) throws IOException {
		backObjectCount = readShort(stream);
		int objectCount = readShort(stream);
		mapObjects = new int[objectCount][6];
		for (int i = 0; i < objectCount; i++) {
			mapObjects[i][0] = (readByte(stream) << 3);
			mapObjects[i][1] = (readByte(stream) << 3);
			mapObjects[i][4] = toRotation(stream.read());
			mapObjects[i][5] = stream.read();
			if (mapObjects[i][4] != 90 && mapObjects[i][4] != 270) {
				mapObjects[i][2] = mapObjects[i][0]
						+ faceImages[mapObjects[i][5]].getWidth();
				mapObjects[i][3] = mapObjects[i][1]
						+ faceImages[mapObjects[i][5]].getHeight();
			} else {
				mapObjects[i][2] = mapObjects[i][0]
						+ faceImages[mapObjects[i][5]].getHeight();
				mapObjects[i][3] = mapObjects[i][1]
						+ faceImages[mapObjects[i][5]].getWidth();
			}
		}
	}

	/**
	 * Returns -1 outside the map. The shown code treats 0 as empty, 1 as solid wall and floor, and
	 * 2 as floor only: landing accepts 1 and 2, while walls and shots stop only on 1.
	 */
	private final int tileAt(int col, int row) {
		if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
			return -1;
		}
		// two tiles are packed into each byte
		int index = col + row * mapWidth;
		// Even indices use the low nibble and odd indices the high one. Column 3 of row 0 is index
		// 3, the high half of byte 1.
		return (index & 1) == 1 ? tileData[index >> 1] >> 4
				: tileData[index >> 1] & 15;
	}

	/**
	 * Allocates (width × height) / 2 bytes, enough for two tiles per byte.
	 */
	private final void readTileData(InputStream stream) throws IOException {
		tileData = new byte[(mapHeight * mapWidth) >> 1];
		stream.read(tileData);
	}

	/**
	 * Field order in the file: three image indices, two signed 16-bit strip heights, then two
	 * signed scroll speeds. An index outside faceImages turns that layer off.
	 */
	private final void readBackgroundLayers(InputStream stream)
			throws IOException {
		byte bg0 = readByte(stream);
		byte bg1 = readByte(stream);
		byte bg2 = readByte(stream);
		int y1 = readShort(stream), y2 = readShort(stream);
		byte speed1 = readByte(stream), speed2 = readByte(stream);
		if (bg0 >= 0 && bg0 < faceImages.length) {
			layer0Index = bg0;
			bgTileW = faceImages[bg0].getWidth();
			bgTileH = faceImages[bg0].getHeight();
		} else {
			layer0Index = -1;
		}
		if (bg1 >= 0 && bg1 < faceImages.length) {
			layer1Index = bg1;
			layer1Y = y1;
			layer1Width = faceImages[bg1].getWidth();
			layer1Offset = 0;
			layer1Speed = speed1;
		} else {
			layer1Index = -1;
		}
		if (bg2 >= 0 && bg2 < faceImages.length) {
			layer2Index = bg2;
			layer2Y = y2;
			layer2Width = faceImages[bg2].getWidth();
			layer2Offset = 0;
			layer2Speed = speed2;
		} else {
			layer2Index = -1;
		}
	}

	private final void drawBackground() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (layer0Index >= 0) {
			// Starting at -camera % tileSize keeps the tiling aligned with the world. With cameraX
			// 100 and 48-pixel tiles, columns start at -4, 44 and 92.
			for (int y = -cameraY % bgTileH; y < screenHeight; y += bgTileH) {
				for (int x = -cameraX % bgTileW; x < screenWidth; x += bgTileW) {
					graphics.drawImage(faceImages[layer0Index], x, y, 0);
				}
			}
		} else {
			// Layer 2 is painted first so layer 1 covers it where they overlap.
			if (layer2Index >= 0) {
				for (int x = -layer2Offset % layer2Width; x < screenWidth; x += layer2Width) {
					graphics.drawImage(faceImages[layer2Index], x, layer2Y, 0);
				}
			}
			if (layer1Index >= 0) {
				for (int x = -layer1Offset % layer1Width; x < screenWidth; x += layer1Width) {
					graphics.drawImage(faceImages[layer1Index], x, layer1Y, 0);
				}
			}
		}
	}

	/**
	 * A non-zero speed scrolls the strip by that many pixels per tick whatever the camera does. A
	 * zero speed ties it to the camera at 1/8 and 1/4 of its motion, so cameraX 160 gives offsets
	 * 20 and 40.
	 */
	private final void scrollBackground() {
		if (layer2Index >= 0) {
			if (layer2Speed != 0) {
				layer2Offset += layer2Speed;
			} else {
				layer2Offset = cameraX >> 3;
			}
		}
		if (layer1Index >= 0) {
			if (layer1Speed != 0) {
				layer1Offset += layer1Speed;
			} else {
				layer1Offset = cameraX >> 2;
			}
		}
	}

	/**
	 * The kind picks both the effect in collectPickups and the 12-pixel column of the pickup strip
	 * in drawPickups.
	 */
	private final void addPickup(int x, int y, int kind, int value) {
		int[] pickup = new int[4];
		pickup[0] = x;
		pickup[1] = y;
		pickup[2] = kind;
		pickup[3] = value;
		pickups.addElement(pickup);
	}

	/**
	 * A pickup whose point is not inside a tile of type 1 or 2 drops 4 px a tick. Once inside one,
	 * it snaps to that tile row's top, so y=83 in floor row 10 becomes 80.
	 */
	private final void snapPickups() {
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			int tile = tileAt(pickup[0] >> 3, pickup[1] >> 3);
			if (tile != 1 && tile != 2) {
				pickup[1] += 4;
			} else {
				pickup[1] = (pickup[1] >> 3) << 3;
			}
		}
	}

	/**
	 * The 12-pixel-wide clip shows one column of the pickup strip, which is shifted left by kind ×
	 * 12 so that the column lands in the clip.
	 */
	private final void drawPickups() {
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			setWorldClip(pickup[0] - 6, pickup[1] - 19, 12, pickup[1]);
			drawWorldImage(uiImages[7], pickup[0] - pickup[2] * 12 - 6,
					pickup[1] - 19, 0);
		}
	}

	private final void skipByte(InputStream stream) throws IOException {
		stream.read();
	}

	/**
	 * Edges count as inside. The box is read in crate layout: x in slot 1, y in 2, width in 3,
	 * height in 4.
	 */
	private final boolean containsPoint(int[] box, int x, int y) {
		return x >= box[1] && y >= box[2] && x <= box[1] + box[3]
				&& y <= box[2] + box[4];
	}

	/**
	 * Crate coordinates are tile units shifted to pixels. Slot 7 is the value handed to the
	 * dropped pickup. A negative drop kind or effect means none.
	 */
	private final void readCrates(InputStream stream) throws IOException {
		int count = stream.read();
		for (int i = 0; i < count; i++) {
			int[] crate = new int[9];
			crate[0] = stream.read(); // image index
			crate[1] = readByte(stream) << 3; // x
			crate[2] = readByte(stream) << 3; // y
			crate[8] = stream.read(); // hit points
			crate[6] = readByte(stream); // dropped pickup kind
			crate[7] = stream.read();
			crate[5] = readByte(stream); // effect shown when broken
			crate[3] = faceImages[crate[0]].getWidth();
			crate[4] = faceImages[crate[0]].getHeight();
			crates.addElement(crate);
		}
	}

	/**
	 * Each crate probes two points 3 px inside its sides and 4 px below its bottom. With no floor
	 * tile there, it rests on any other crate under either probe or its middle, and otherwise
	 * drops 4 px.
	 */
	private final void settleCrates() {
		int tile = 0;
		for (int i = crates.size() - 1; i >= 0; i--) {
			boolean landed = false;
			int[] crate = (int[]) crates.elementAt(i);
			int left = crate[1] + 3;
			int right = crate[1] + crate[3] - 3;
			int bottom = crate[2] + crate[4] + 4;
			int tileLeft = tileAt(left >> 3, bottom >> 3);
			int tileRight = tileAt(right >> 3, bottom >> 3);
			if (tileLeft != 1 && tileRight != 1 && tileLeft != 2
					&& tileRight != 2) {
				for (int j = crates.size() - 1; j >= 0; j--) {
					if (i != j) {
						int[] other = (int[]) crates.elementAt(j);
						if (containsPoint(other, left, bottom)
								|| containsPoint(other, right, bottom)
								|| containsPoint(other, (left + right) >> 1,
										bottom)) {
							crate[2] = other[2] - crate[4];
							landed = true;
						}
					}
				}
				if (!landed) {
					crate[2] += 4;
				}
			} else {
				// Snaps the crate's bottom to the top of the tile row it touched. A crate at y=50
				// with height 20 probes y=74, row 9, and settles at 72-20=52.
				crate[2] = ((bottom >> 3) << 3) - crate[4];
			}
		}
	}

	/**
	 * Hit points go down first, and nothing more happens while they stay above zero. At zero or
	 * below, the break effect and pickup appear at the crate's centre and the crate is removed.
	 */
	private final void hitCrate(int[] crate, int damageAmount) {
		crate[8] -= damageAmount;
		int centerX = ((crate[1] << 1) + crate[3]) >> 1;
		int centerY = ((crate[2] << 1) + crate[4]) >> 1;
		if (crate[8] > 0) {
			return;
		}
		if (crate[5] >= 0) {
			addEffect(crate[5], centerX, centerY, 0, 0, 0, 0, -1, 0);
		}
		if (crate[6] >= 0) {
			addPickup(centerX, centerY, crate[6], crate[7]);
		}
		crates.removeElement(crate);
	}

	private final void drawCrates() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = crates.size() - 1; i >= 0; i--) {
			int[] crate = (int[]) crates.elementAt(i);
			int x = crate[1];
			int y = crate[2];
			if (isOnScreen(x, y, x + crate[3], y + crate[4])) {
				drawWorldImage(faceImages[crate[0]], crate[1], crate[2], 0);
			}
		}
	}

	/**
	 * Per kind the file gives a faceImages index, frame count, anchor x and anchor y. The frame
	 * width is the strip width divided by the frame count.
	 */
	private final void loadMovieFrames() {
		InputStream stream = openResource("/movi.bin");
		try {
			animInfo = new int[stream.read()][5];
			animFrames = new Image[animInfo.length];
			for (int i = 0; i < animInfo.length; i++) {
				animFrames[i] = faceImages[stream.read()];
				animInfo[i][0] = stream.read();
				animInfo[i][1] = stream.read();
				animInfo[i][2] = stream.read();
				animInfo[i][3] = animFrames[i].getWidth() / animInfo[i][0];
				animInfo[i][4] = animFrames[i].getHeight();
			}
			stream.close();
			stream = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Effects placed in the level get mode 1, which updateEffects has no removal case for, so they
	 * loop for the rest of the level.
	 */
	private final void readAnimations(InputStream stream) throws IOException {
		for (int i = stream.read() - 1; i >= 0; i--) {
			addEffect(stream.read(), readByte(stream) << 3,
					readByte(stream) << 3, 0, 0, 0, 0, -1, 1);
		}
	}

	/**
	 * Slots: 3 and 4 hold the extents left and up of the anchor, 5 and 6 the extents right and
	 * down, 7 and 8 the strip size, 9 the frame width, 10 the frame count, and 11 the current
	 * frame. Slots 12 and 13 hold velocity and 14 and 15 acceleration in hundredths of a pixel.
	 * Slot 16 is -1 for unmirrored, and slot 17 is the mode.
	 */
	private final void addEffect(int kind, int x, int y, int velX, int velY,
			int accelX, int accelY, int mirror, int mode) {
		int[] effect = new int[18];
		effect[0] = kind;
		effect[1] = x;
		effect[2] = y;
		effect[3] = animInfo[kind][1];
		effect[4] = animInfo[kind][2];
		effect[5] = animInfo[kind][3] - animInfo[kind][1];
		effect[6] = animInfo[kind][4] - animInfo[kind][2];
		effect[7] = animFrames[kind].getWidth();
		effect[8] = animFrames[kind].getHeight();
		effect[10] = animInfo[kind][0];
		effect[9] = animInfo[kind][3];
		effect[11] = 0;
		effect[12] = velX;
		effect[13] = velY;
		effect[14] = accelX;
		effect[15] = accelY;
		effect[16] = mirror;
		effect[17] = mode;
		effects.addElement(effect);
	}

	private final void updateEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] effect = (int[]) effects.elementAt(i);
			int left = effect[1]
					- (effect[16] == -1 ? effect[3] : effect[5]);
			int top = effect[2] - effect[4];
			int right = effect[1]
					+ (effect[16] == -1 ? effect[5] : effect[3]);
			int bottom = effect[2] + effect[6];
			// Mode 0 is removed once it reaches its last frame, and mode 2 once it leaves the
			// screen. Removal happens before this tick's move, so the removed array is still
			// stepped, harmlessly.
			switch (effect[17]) {
			case 0:
				if (effect[11] == effect[10] - 1) {
					effects.removeElementAt(i);
				}
				break;
			case 2:
				if (!isOnScreen(left, top, right, bottom)) {
					effects.removeElementAt(i);
				}
				break;
			}
			// Velocities are in hundredths of a pixel per tick. Debris thrown with vertical
			// velocity -300 and acceleration 100 moves -3, -2, -1, 0, then +1 px on successive
			// ticks.
			effect[1] += effect[12] / 100;
			effect[2] += effect[13] / 100;
			effect[12] += effect[14];
			effect[13] += effect[15];
			effect[11] = effect[11] < effect[10] - 1 ? effect[11] + 1 : 0;
		}
	}

	private final void drawEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] effect = (int[]) effects.elementAt(i);
			int left = effect[1]
					- (effect[16] == -1 ? effect[3] : effect[5]);
			int top = effect[2] - effect[4];
			int right = effect[1]
					+ (effect[16] == -1 ? effect[5] : effect[3]);
			int bottom = effect[2] + effect[6];
			// Unmirrored, the strip is shifted left by frame × frameWidth so the current frame
			// sits under the clip. Mirrored, it is drawn with the DirectGraphics horizontal flip,
			// which reverses the strip, so the offset is taken from the right edge.
			int drawX = effect[16] == -1 ? left - effect[11] * effect[9] : right
					+ effect[11] * effect[9] - effect[7];
			if (isOnScreen(left, top, right, bottom)) {
				setWorldClip(left, top, effect[9], effect[8]);
				graphics.drawImage(animFrames[effect[0]], drawX - cameraX, top
						- cameraY, effect[16] == -1 ? 0 : 8192);
			}
		}
	}

	/**
	 * Maps level-file codes to DirectGraphics manipulation values: 1 horizontal flip, 2 vertical
	 * flip, 3 to 5 rotations, and anything else none.
	 */
	private int toRotation(int code) {
		switch (code) {
		case 1:
			return 8192;
		case 2:
			return 16384;
		case 3:
			return 90;
		case 4:
			return 180;
		case 5:
			return 270;
		}
		return 0;
	}

	/**
	 * Damage is ignored while hurtTimer runs, giving 5 painted frames of grace. When health
	 * reaches zero the motion nibble becomes dying (1024), which blanks input until the death
	 * animation ends and respawnPlayer runs.
	 */
	private final void damagePlayer(int amount) {
		if (hurtTimer > 0) {
			return;
		}
		if (amount <= 0) {
			return;
		}
		health -= amount;
		hurtTimer = 5;
		if (health <= 0) {
			setMotionState(1024);
			setAnimation(6);
		}
	}

	/**
	 * Edges touching count as a hit. The player box spans the current frame's half width on each
	 * side, its height above playerY, and down to the feet at playerY+11.
	 */
	private final boolean hitsPlayer(int x1, int y1, int x2, int y2) {
		short[] frame = heroFrames[animId][frameIndex];
		return x1 <= playerX + frame[0] && x2 >= playerX - frame[0] && y1 <= playerY + 11
				&& y2 >= playerY - frame[1];
	}

	/**
	 * The first 16-bit value is the full GIF length including the 6-byte signature. The data is
	 * read in after the signature, which is then written in front, the same scheme loadImages
	 * uses.
	 */
	private final void loadHeroSheet() {
		InputStream stream = openResource("/hero.bin");
		try {
			byte[] data = new byte[readShort(stream)];
			stream.read(data, 6, data.length - 6);
			System.arraycopy("GIF89a".getBytes(), 0, data, 0, 6);
			heroSheet = Image.createImage(data, 0, data.length);
			data = null;
			heroFrames = new short[stream.read()][][];
			for (int i = 0; i < heroFrames.length; i++) {
				int frameCount = stream.read();
				heroFrames[i] = new short[frameCount][27];
				for (int j = 0; j < frameCount; j++) {
					for (int k = 0; k < 6; k++) {
						heroFrames[i][j][k] = (short) (byte) stream.read();
					}
					for (int k = 0; k < 3; k++) {
						for (int m = 0; m < 7; m++) {
							// The first four part values are signed extents. The last three are
							// sheet offsets read as unsigned bytes.
							heroFrames[i][j][6 + k * 7 + m] = m < 4 ? (short) (byte) stream.read()
									: (short) stream.read();
						}
					}
				}
			}
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each setter clears only its own nibble, so the value passed must already be shifted into
	 * place, as in setMotionState(512), not 2. Pose 0 is standing, 4096 crouching and 8192
	 * airborne.
	 */
	private final void setPoseState(int value) {
		stateBits = (stateBits & ~0xF000) | value;
	}

	private final void setMotionState(int value) {
		stateBits = (stateBits & ~0xF00) | value;
	}

	private final void setVerticalState(int value) {
		stateBits = (stateBits & ~0xF0) | value;
	}

	private final void setAttackFlag(int value) {
		stateBits = (stateBits & ~0xF) | value;
	}

	/**
	 * Requesting the animation already playing changes nothing, so selectAnimation can run every
	 * tick without restarting frames.
	 */
	private final void setAnimation(int anim) {
		if (animId == anim) {
			return;
		}
		animId = anim;
		setFrame(0);
	}

	private final void setFrame(int frame) {
		frameIndex = frame;
		halfWidth = heroFrames[animId][frameIndex][0];
		bodyHeight = heroFrames[animId][frameIndex][1];
	}

	/**
	 * Frames loop back to 0. During the special motion (768) the shot fires when the index reaches
	 * the second-to-last frame, so a 5-frame animation fires as the index becomes 3, once per
	 * loop.
	 */
	private final void advanceFrame() {
		frameIndex = frameIndex < heroFrames[animId].length - 1 ? frameIndex + 1
				: 0;
		if ((stateBits & 0xF00) == 768
				&& frameIndex == heroFrames[animId].length - 2) {
			fireSpecial();
		}
	}

	private final boolean isAnimationEnd() {
		return frameIndex == heroFrames[animId].length - 1;
	}

	private final void placePlayerAt(int x, int y) {
		playerX = x;
		playerY = y;
		centerCamera();
	}

	/**
	 * hurtTimer counts down here, once per paint, and the player is skipped on odd values. The 20
	 * set on respawn gives ten hidden and ten shown frames. The sheet faces left, so facing right
	 * draws with the horizontal flip.
	 */
	private final void drawPlayer() {
		short[] frame = heroFrames[animId][frameIndex];
		if (hurtTimer > 0) {
			hurtTimer--;
		}
		// blink while hurt
		if ((hurtTimer & 1) == 1) {
			return;
		}
		int flip = facing == -1 ? 0 : 8192;
		// Each of the three parts is clipped to its own box around the player, and the sheet is
		// offset so that part of it shows through.
		for (int i = 0; i < 3; i++) {
			int clipX = playerX
					- (facing == -1 ? frame[6 + i * 7 + 0]
							: frame[6 + i * 7 + 2]);
			int clipY = playerY - frame[6 + i * 7 + 1];
			int clipW = frame[6 + i * 7 + 0] + frame[6 + i * 7 + 2];
			int clipH = frame[6 + i * 7 + 1] + frame[6 + i * 7 + 3];
			int drawX = playerX
					- (facing == -1 ? frame[6 + i * 7 + 4]
							: frame[6 + i * 7 + 6]);
			int drawY = playerY - frame[6 + i * 7 + 5];
			setWorldClip(clipX, clipY, clipW, clipH);
			drawWorldImage(heroSheet, drawX, drawY, flip);
		}
	}

	private final boolean canStartAction() {
		return true;
	}

	/**
	 * With no lives left it only marks the player dead, and updateGame moves to game over on the
	 * next tick. Otherwise the player gets full health, 2 bombs and 20 frames of blinking, and
	 * drops in 100 px above the spawn point.
	 */
	private final void respawnPlayer() {
		if (lives <= 0) {
			dead = true;
			return;
		}
		resetRespawn();
		hurtTimer = 20;
		health = 15;
		bombs = 2;
		setMotionState(0);
		dead = false;
		lives--;
		velocityY = 0;
		// When the last checkpoint has scrolled off to the left, the player spawns over the first
		// non-empty tile found scanning the visible columns left to right and each column top to
		// bottom.
		if (checkpointX < cameraX) {
			for (int x = (cameraX >> 3) + 1; x < ((cameraX + screenWidth) >> 3)
					- 3; x++) {
				for (int y = cameraY >> 3; y < (cameraY + screenHeight) >> 3; y++) {
					if (tileAt(x, y) > 0) {
						playerX = x << 3;
						playerY = (y << 3) - 100;
						return;
					}
				}
			}
		} else {
			playerX = checkpointX;
			playerY = checkpointY - 100;
		}
	}

	/**
	 * Awards at most one life per call, even if the points cross several multiples. Going from
	 * 4900 to 5100 compares 0 with 1 and adds a life.
	 */
	private final void addScore(int points) {
		// an extra life every 5000 points
		if (score / 5000 < (score + points) / 5000) {
			lives++;
		}
		score += points;
	}

	/**
	 * Touch test between the pickup box (x±6, from y-19 to y) and the player box. Kinds 0 to 3
	 * refill health, add a life, add a bomb, or give 200 points with a popup. Any other kind is
	 * removed with no effect.
	 */
	private final void collectPickups() {
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			if (pickup[0] + 6 > playerX - halfWidth && pickup[1] > playerY - bodyHeight && playerX + halfWidth > pickup[0] - 6
					&& playerY + 11 > pickup[1] - 19) {
				switch (pickup[2]) {
				case 0:
					health = 15;
					break;
				case 1:
					lives++;
					break;
				case 2:
					bombs++;
					break;
				case 3:
					addScore(200);
					addPopup(playerX, playerY - 10, 200);
					break;
				}
				pickups.removeElementAt(i);
			}
		}
	}

	/**
	 * On level 8 the camera eases toward a target that keeps the player 2/3 of the way across,
	 * with the facing side ahead of them. It moves a third of the gap each tick, or jumps to
	 * within 100 px of the target when further away.
	 */
	private final void updateCamera() {
		if (stage == 8) {
			int dx = (facing == -1 ? playerX - screenWidth * 2 / 3
					: playerX + screenWidth * 2 / 3 - screenWidth)
					- cameraX;
			if (dx <= 100 && dx >= -100) {
				cameraX += dx / 3;
			} else {
				cameraX += dx > 0 ? dx - 100 : dx + 100;
			}
		} else if (playerX - screenWidth / 3 > cameraX) {
			cameraX = playerX - screenWidth / 3;
		}
		// Vertical tracking eases a third of the way to centring the player. Both axes are then
		// clamped so the view stays inside the map.
		cameraY += (playerY - screenHeight / 2 - cameraY) / 3;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + screenWidth > mapWidth << 3) {
			cameraX = (mapWidth << 3) - screenWidth;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY + screenHeight > mapHeight << 3) {
			cameraY = (mapHeight << 3) - screenHeight;
		}
	}

	/**
	 * Runs once per tick. It counts down timers, respawns the player on falling below the map,
	 * collects pickups and runs the handler for the current pose. It then picks the animation and
	 * tests sword hits, and finally advances the frame and the camera.
	 */
	private final void updatePlayer() {
		int input = heldKeys;
		// Input is blanked while the world is frozen or the player is dying, so the pose handlers
		// see no keys pressed.
		if (freezeTimer > 0) {
			input = 0;
		}
		if ((stateBits & 0xF00) == 1024) {
			input = 0;
		}
		if (fireCooldown > 0) {
			fireCooldown--;
		}
		if (invulnTimer > 0) {
			invulnTimer--;
		}
		if (attackLock != 0 && stunTimer <= 0) {
			attackLock = 0;
		}
		if (playerY > mapHeight << 3) {
			respawnPlayer();
		} else {
			collectPickups();
			// The cache is refreshed before and after the pose handler, since a state change
			// inside it can switch animations and so change the hitbox.
			halfWidth = heroFrames[animId][frameIndex][0];
			bodyHeight = heroFrames[animId][frameIndex][1];
			switch (stateBits & 0xF000) {
			case 0:
				updateStandingState(input);
				break;
			case 4096:
				updateCrouchState(input);
				break;
			case 8192:
				updateJumpState(input);
				break;
			}
			halfWidth = heroFrames[animId][frameIndex][0];
			bodyHeight = heroFrames[animId][frameIndex][1];
			selectAnimation();
			switch (stateBits & 0xF00) {
			case 512:
				checkAttackHits();
				break;
			}
		}
		advanceFrame();
		updateCamera();
	}

	/**
	 * Press events for the standing pose; held keys are read each tick by updateStandingState.
	 */
	private final void handleStandingKey(int key) {
		switch (key) {
		case 8:
			facing = 1;
			break;
		case 4:
			facing = -1;
			break;
		// Jump only sets the pose and velocity. The movement itself starts in updateJumpState on
		// the next tick.
		case 128:
			setPoseState(8192);
			velocityY = jumpImpulse;
			break;
		case 32:
			setPoseState(4096);
			setAttackFlag(0);
			break;
		case 16:
			setAttackFlag(1);
			break;
		}
	}

	/**
	 * When no floor is under the feet, the player only switches to the air pose, and the fall
	 * begins on the next tick.
	 */
	private final void updateStandingState(int input) {
		if (!checkLanding()) {
			setPoseState(8192);
			return;
		}
		if ((input & 4) != 0) {
			facing = -1;
			setVerticalState(16);
			stepForward();
		} else if ((input & 8) != 0) {
			facing = 1;
			setVerticalState(16);
			stepForward();
		} else {
			setVerticalState(0);
		}
		if ((input & 0x10) != 0) {
			setAttackFlag(1);
		} else {
			setAttackFlag(0);
		}
		// Motion nibble: 0 idle, 256 held ready, 512 sword attack, 768 special attack, 1024 dying.
		// An attack or special runs until its last frame. Fire held then starts another swing,
		// otherwise the player returns to idle.
		switch (stateBits & 0xF00) {
		case 0:
			if ((input & 256) != 0 && fireCooldown <= 0) {
				setMotionState(768);
			} else if ((input & 0x40) != 0) {
				if (canStartAction()) {
					setMotionState(512);
				} else {
					setMotionState(256);
				}
			}
			break;
		case 256:
			if ((input & 256) != 0 && fireCooldown <= 0) {
				setMotionState(768);
			} else if ((input & 0x40) == 0) {
				setMotionState(0);
			} else if (canStartAction()) {
				setMotionState(512);
			}
			break;
		case 512:
			if (isAnimationEnd()) {
				if ((input & 0x40) == 0) {
					setMotionState(0);
				} else if (canStartAction()) {
					setMotionState(512);
				} else {
					setMotionState(256);
				}
			}
			break;
		case 768:
			if (isAnimationEnd()) {
				if ((input & 0x40) == 0) {
					setMotionState(0);
				} else if (canStartAction()) {
					setMotionState(512);
				} else {
					setMotionState(256);
				}
			}
			break;
		case 1024:
			if (isAnimationEnd()) {
				respawnPlayer();
			}
			break;
		}
	}

	/**
	 * Pressing left, right or up stands the player up, and jump works from a crouch. Down is not
	 * handled here, since it is what entered the crouch.
	 */
	private final void handleCrouchKey(int key) {
		switch (key) {
		case 4:
			facing = -1;
			setPoseState(0);
			break;
		case 8:
			facing = 1;
			setPoseState(0);
			break;
		case 16:
			setPoseState(0);
			break;
		case 128:
			velocityY = jumpImpulse;
			setPoseState(8192);
			break;
		}
	}

	/**
	 * Walking off a ledge while crouched switches to the air pose and runs the air logic in the
	 * same tick. A crouched swing that ends with fire still held drops to 256 instead of chaining.
	 */
	private final void updateCrouchState(int input) {
		if (!checkLanding()) {
			setPoseState(8192);
			updateJumpState(input);
			return;
		}
		switch (stateBits & 0xF00) {
		case 0:
			if ((input & 256) != 0 && fireCooldown <= 0) {
				setMotionState(768);
			} else if ((input & 0x40) != 0) {
				if (canStartAction()) {
					setMotionState(512);
				} else {
					setMotionState(256);
				}
			}
			break;
		case 256:
			if ((input & 256) != 0 && fireCooldown <= 0) {
				setMotionState(768);
			} else if ((input & 0x40) == 0) {
				setMotionState(0);
			} else if (canStartAction()) {
				setMotionState(512);
			}
			break;
		case 512:
			if (isAnimationEnd()) {
				if ((input & 0x40) != 0) {
					setMotionState(256);
				} else {
					setMotionState(0);
				}
			}
			break;
		case 768:
			if (isAnimationEnd()) {
				setMotionState(0);
			}
			break;
		case 1024:
			if (isAnimationEnd()) {
				respawnPlayer();
			}
			break;
		}
	}

	/**
	 * Presses are ignored in the air. Steering and attacks there come from held keys in
	 * updateJumpState.
	 */
	private final void handleJumpKey(int key) {
	}

	/**
	 * Landing hands straight to the standing logic in the same tick, so the player never spends a tick
	 * in the air pose while on the ground.
	 */
	private final void updateJumpState(int input) {
		// checkLanding already moved the feet onto the floor, so the standing logic sees the
		// player landed.
		if (checkLanding()) {
			setPoseState(0);
			setVerticalState(0);
			updateStandingState(input);
			return;
		}
		// Air steering moves 8 px a tick, subject to the same wall test as walking.
		if ((input & 4) != 0) {
			facing = -1;
			if (!hitsWall()) {
				playerX -= walkSpeed / 10;
			}
		} else if ((input & 8) != 0) {
			facing = 1;
			if (!hitsWall()) {
				playerX += walkSpeed / 10;
			}
		}
		playerY += velocityY / 10;
		velocityY = velocityY < maxFall ? velocityY + fallAccel : maxFall;
		// These are tested after this tick's acceleration. A velocity within ±9 counts as the apex
		// (48), positive as falling (64) and negative as rising (32).
		if (Math.abs(velocityY) < 10) {
			setVerticalState(48);
		} else if (velocityY > 0) {
			setVerticalState(64);
		} else if (velocityY < 0) {
			setVerticalState(32);
		}
		// In the air, held up sets the attack flag to 1 and down sets it to 2. selectAnimation
		// uses the flag to pick the air animation.
		if ((input & 0x10) != 0) {
			setAttackFlag(1);
		} else if ((input & 0x20) != 0) {
			setAttackFlag(2);
		} else {
			setAttackFlag(0);
		}
		switch (stateBits & 0xF00) {
		case 0:
			if ((input & 256) != 0 && fireCooldown <= 0) {
				setMotionState(768);
			} else if ((input & 0x40) != 0) {
				if (canStartAction()) {
					setMotionState(512);
				} else {
					setMotionState(256);
				}
			}
			break;
		case 256:
			if ((input & 256) != 0 && fireCooldown <= 0) {
				setMotionState(768);
			} else if ((input & 0x40) == 0) {
				setMotionState(0);
			} else if (canStartAction()) {
				setMotionState(512);
			}
			break;
		case 512:
			if (isAnimationEnd()) {
				if ((input & 0x40) != 0) {
					setMotionState(512);
				} else {
					setMotionState(512);
				}
			}
			break;
		case 768:
			if (isAnimationEnd()) {
				setMotionState(0);
			}
			break;
		case 1024:
			if (isAnimationEnd()) {
				respawnPlayer();
			}
			break;
		}
	}

	/**
	 * Maps pose, vertical and motion nibbles, and sometimes the attack flag, to a hero animation.
	 * A combination with no case keeps the current animation. One example is the first airborne
	 * tick, when the vertical nibble still holds a standing value.
	 */
	private final void selectAnimation() {
		switch (stateBits & 0xF000) {
		case 0:
			switch (stateBits & 0xF0) {
			case 16:
				switch (stateBits & 0xF00) {
				case 0:
					switch (stateBits & 0xF) {
					case 1:
						setAnimation(0);
						break;
					case 0:
						setAnimation(1);
						break;
					}
					break;
				case 256:
					switch (stateBits & 0xF) {
					case 1:
						setAnimation(2);
						break;
					case 0:
						setAnimation(2);
						break;
					}
					break;
				case 512:
					setAnimation(2);
					break;
				case 768:
					setAnimation(2);
					break;
				case 1024:
					setAnimation(6);
					break;
				}
				break;
			case 0:
				switch (stateBits & 0xF00) {
				case 0:
					switch (stateBits & 0xF) {
					case 1:
						setAnimation(0);
						break;
					case 0:
						setAnimation(0);
						break;
					}
					break;
				case 256:
					switch (stateBits & 0xF) {
					case 1:
						setAnimation(2);
						break;
					case 0:
						setAnimation(2);
						break;
					}
					break;
				case 512:
					setAnimation(2);
					break;
				case 768:
					setAnimation(2);
					break;
				case 1024:
					setAnimation(6);
					break;
				}
				break;
			}
			break;
		case 4096:
			switch (stateBits & 0xF00) {
			case 256:
				setAnimation(4);
				break;
			case 0:
				setAnimation(3);
				break;
			case 512:
				setAnimation(4);
				break;
			case 768:
				setAnimation(2);
				break;
			case 1024:
				setAnimation(6);
				break;
			}
			break;
		case 8192:
			switch (stateBits & 0xF0) {
			case 64:
				switch (stateBits & 0xF00) {
				case 256:
					switch (stateBits & 0xF) {
					case 0:
						setAnimation(5);
						break;
					case 1:
						setAnimation(5);
						break;
					case 2:
						setAnimation(5);
						break;
					}
					break;
				case 0:
					switch (stateBits & 0xF) {
					case 0:
						setAnimation(5);
						break;
					case 1:
						setAnimation(0);
						break;
					case 2:
						setAnimation(0);
						break;
					}
					break;
				case 512:
					setAnimation(5);
					break;
				case 768:
					setAnimation(2);
					break;
				case 1024:
					setAnimation(6);
					break;
				}
				break;
			case 32:
				switch (stateBits & 0xF00) {
				case 256:
					switch (stateBits & 0xF) {
					case 0:
						setAnimation(5);
						break;
					case 1:
						setAnimation(2);
						break;
					case 2:
						setAnimation(2);
						break;
					}
					break;
				case 0:
					switch (stateBits & 0xF) {
					case 0:
						setAnimation(5);
						break;
					case 1:
						setAnimation(2);
						break;
					case 2:
						setAnimation(0);
						break;
					}
					break;
				case 512:
					setAnimation(5);
					break;
				case 768:
					setAnimation(2);
					break;
				case 1024:
					setAnimation(6);
					break;
				}
				break;
			case 48:
				switch (stateBits & 0xF00) {
				case 256:
					switch (stateBits & 0xF) {
					case 0:
						setAnimation(6);
						break;
					case 1:
						setAnimation(6);
						break;
					case 2:
						setAnimation(6);
						break;
					}
					break;
				case 0:
					switch (stateBits & 0xF) {
					case 0:
						setAnimation(5);
						break;
					case 1:
						setAnimation(0);
						break;
					case 2:
						setAnimation(0);
						break;
					}
					break;
				case 512:
					setAnimation(5);
					break;
				case 768:
					setAnimation(3);
					break;
				case 1024:
					setAnimation(6);
					break;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Acts only on frame 1 of the swing, so one swing lands at most once. The blade box reaches 30
	 * px in the facing direction, from 15 px above playerY to the feet. Every enemy and crate
	 * overlapping it is hit, and each enemy hit scores 100.
	 */
	private final void checkAttackHits() {
		if (frameIndex != 1) {
			return;
		}
		int left = playerX - (facing == -1 ? 30 : 0);
		int right = playerX + (facing == -1 ? 0 : 30);
		int top = playerY - 15;
		int bottom = playerY + 11;
		for (int i = enemies.size() - 1; i >= 0; i--) {
			int[] enemy = (int[]) enemies.elementAt(i);
			// Dying enemies have slot 7 set to 1 and are skipped.
			if (enemy[7] <= 0) {
				int[] frame = getEnemyFrame(enemy);
				if (enemy[2] - frame[0] >= right || enemy[2] + frame[0] <= left || enemy[3] - frame[1] >= bottom
						|| enemy[3] + 11 <= top) {
					continue;
				}
				damageEnemy(enemy, damage);
				addScore(100);
			}
		}
		for (int i = crates.size() - 1; i >= 0; i--) {
			int[] crate = (int[]) crates.elementAt(i);
			if (crate[1] >= right || crate[2] >= bottom || crate[1] + crate[3] <= left
					|| crate[2] + crate[4] <= top) {
				continue;
			}
			hitCrate(crate, damage);
		}
	}

	/**
	 * Climbs one 8-pixel step if the tile ahead at knee height is floor and the tile above it is
	 * empty. It also steps down 8 px onto floor just below an empty tile ahead. With feet at y=80
	 * (tile row 10), solid row 9 and empty row 8 lift playerY by 8.
	 */
	private final void stepForward() {
		int tileX = (playerX + facing * halfWidth) >> 3;
		int tileY = (playerY + 11) >> 3;
		if ((tileAt(tileX, tileY - 1) == 1 || tileAt(tileX, tileY - 1) == 2)
				&& tileAt(tileX, tileY - 2) == 0) {
			playerY -= 8;
		} else {
			if (tileAt(tileX, tileY) == 0
					&& (tileAt(tileX, tileY + 1) == 1 || tileAt(tileX, tileY + 1) == 2)) {
				playerY += 8;
			}
		}
		if (!hitsWall()) {
			playerX += facing * walkSpeed / 10;
		}
	}

	/**
	 * Checks each pixel column from the body edge toward the 8-pixel move target, at three
	 * heights, and only solid tiles (1) block. On contact the player is placed flush against the
	 * wall, and true tells the caller to skip its move.
	 */
	private final boolean hitsWall() {
		int targetX = playerX + facing * (halfWidth + walkSpeed / 10);
		int topY = playerY - bodyHeight + 2;
		int bottomY = playerY + 11 - 2;
		for (int x = playerX + facing * halfWidth; x != targetX; x += facing) {
			if (tileAt(x >> 3, topY >> 3) == 1
					|| tileAt(x >> 3, bottomY >> 3) == 1
					|| tileAt(x >> 3, playerY >> 3) == 1) {
				playerX = x - facing * halfWidth;
				return true;
			}
		}
		// Moving left also stops at the camera's left edge, so the player cannot walk back off
		// screen.
		if (facing == -1
				&& playerX - halfWidth + facing * walkSpeed / 10 < cameraX) {
			return true;
		}
		return false;
	}

	/**
	 * Rising never lands. Each pixel row from the feet down to this tick's fall distance is
	 * checked under two points 2 px inside the body's edges, and the first floor found puts the
	 * feet on top of that tile row.
	 */
	private final boolean checkLanding() {
		if (velocityY < 0) {
			return false;
		}
		int leftHit = 0, rightHit = 0, landed = 0, startY = playerY + 11;
		int endY = playerY + 11 + velocityY / 10;
		int leftX = playerX - halfWidth + 2, rightX = playerX + halfWidth - 2;
		for (int y = startY; y <= endY; y++) {
			int leftTile = tileAt(leftX >> 3, y >> 3);
			leftHit |= leftTile == 1 || leftTile == 2 ? 1 : 0;
			int rightTile = tileAt(rightX >> 3, y >> 3);
			rightHit |= rightTile == 1 || rightTile == 2 ? 1 : 0;
			// A checkpoint is saved only when both probes find floor, so respawns avoid spots
			// where the player hung over an edge.
			if (leftHit != 0 && rightHit != 0) {
				checkpointX = playerX;
				checkpointY = playerY;
			}
			if (leftHit != 0 || rightHit != 0) {
				// With playerY 70 and velocity 100, rows 81 to 91 are scanned. Floor met at y=88
				// sets playerY to 88-11=77.
				playerY = ((y >> 3) << 3) - 11;
				return true;
			}
		}
		return false;
	}

	/**
	 * Per shot kind: flight and impact image indices, their frame counts, a gravity flag in slot
	 * 4, damage in slot 6, and flight and impact anchors in slots 7 to 10. Slots 11 to 18 are
	 * sizes taken from the images.
	 */
	private final void loadBulletSprites() {
		InputStream stream = openResource("/shot.bin");
		try {
			bulletInfo = new int[stream.read()][19];
			bulletImages = new Image[bulletInfo.length][2];
			for (int i = 0; i < bulletInfo.length; i++) {
				bulletInfo[i][0] = stream.read();
				bulletInfo[i][1] = stream.read();
				bulletInfo[i][2] = stream.read();
				bulletInfo[i][3] = stream.read();
				bulletInfo[i][4] = readByte(stream);
				bulletInfo[i][5] = readByte(stream);
				bulletInfo[i][6] = readByte(stream);
				bulletInfo[i][7] = stream.read();
				bulletInfo[i][8] = stream.read();
				bulletInfo[i][9] = stream.read();
				bulletInfo[i][10] = stream.read();
				bulletImages[i][0] = faceImages[bulletInfo[i][0]];
				bulletImages[i][1] = faceImages[bulletInfo[i][1]];
				bulletInfo[i][13] = bulletImages[i][0].getWidth();
				bulletInfo[i][14] = bulletImages[i][0].getHeight();

				// 11: flight frame width
				bulletInfo[i][11] = bulletImages[i][0].getWidth()
						/ bulletInfo[i][2];

				// 12: flight frame height
				bulletInfo[i][12] = bulletImages[i][0].getHeight();

				// 17: impact image width
				bulletInfo[i][17] = bulletImages[i][1].getWidth();

				// 18: impact image height
				bulletInfo[i][18] = bulletImages[i][1].getHeight();

				// 15: impact frame width
				bulletInfo[i][15] = bulletImages[i][1].getWidth()
						/ bulletInfo[i][3];

				// 16: impact frame height
				bulletInfo[i][16] = bulletImages[i][1].getHeight();
			}
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slots: 3 direction, 4 frame, 5 phase (0 flying, 1 impact), 6 and 7 velocity in hundredths of
	 * a pixel per tick, 8 owner (1 for the player). Slot 10 is the vertical gravity step used when
	 * the kind's gravity flag is 1.
	 */
	private final void addShot(int kind, int x, int y, int speedX, int speedY,
			int direction, int fromPlayer, int frame) {
		int[] shot = new int[11];
		shot[0] = kind;
		shot[1] = x;
		shot[2] = y;
		shot[3] = direction;
		shot[4] = frame;
		shot[5] = 0;
		shot[6] = speedX;
		shot[7] = speedY;
		shot[8] = fromPlayer;
		shot[9] = 100;
		shot[10] = 100;
		bullets.addElement(shot);
	}

	private final void drawBullets() {
		for (int i = bullets.size() - 1; i >= 0; i--) {
			int[] bullet = (int[]) bullets.elementAt(i);
			int[] info = bulletInfo[bullet[0]];
			int mode = bullet[5];
			int frameW = mode == 0 ? info[11] : info[15];
			int frameH = mode == 0 ? info[12] : info[16];
			int imgW = mode == 0 ? info[13] : info[17];
			int offX = mode == 0 ? info[7] : info[9];
			int offY = mode == 0 ? info[8] : info[10];
			// Direction 1 draws horizontally flipped. -1 and 4 to 7 draw unflipped. 3 and 2 use
			// the 90 and 270 rotations, with frame width and height swapped in the clip.
			switch (bullet[3]) {
			case 1:
				int x = bullet[1] + offX - frameW;
				int y = bullet[2] - offY;
				int rot = 8192;
				setWorldClip(x, y, frameW, frameH);
				drawWorldImage(bulletImages[bullet[0]][mode], x + bullet[4]
						* frameW + frameW - imgW, y, rot);
				break;
			case -1:
			case 4:
			case 5:
			case 6:
			case 7:
				x = bullet[1] - offX;
				y = bullet[2] - offY;
				rot = 0;
				setWorldClip(x, y, frameW, frameH);
				drawWorldImage(bulletImages[bullet[0]][mode], x - bullet[4]
						* frameW, y, rot);
				break;
			case 3:
				x = bullet[1] - offY;
				y = bullet[2] + offX - frameH;
				rot = 90;
				setWorldClip(x, y, frameH, frameW);
				drawWorldImage(bulletImages[bullet[0]][mode], x, y + bullet[4]
						* frameW + frameW - imgW, rot);
				break;
			case 2:
				x = bullet[1] + offY - frameH;
				y = bullet[2] - offX;
				rot = 270;
				setWorldClip(x, y, frameH, frameW);
				drawWorldImage(bulletImages[bullet[0]][mode], x, y
						- bullet[4] * frameW, rot);
				break;
			}
		}
	}

	private final void updateBullets() {
		for (int i = bullets.size() - 1; i >= 0; i--) {
			int[] bullet = (int[]) bullets.elementAt(i);
			int[] info = bulletInfo[bullet[0]];
			// In the impact phase the shot plays its impact frames once, then is removed.
			if (bullet[5] == 1) {
				if (bullet[4] < info[3] - 1) {
					bullet[4]++;
				} else {
					bullets.removeElementAt(i);
				}
			} else {
				int left, top, right, bottom;
				int frameW = info[11];
				int frameH = info[12];
				int offX = info[7];
				int offY = info[8];
				switch (bullet[3]) {
				case 1:
					left = bullet[1] + offX - frameW;
					top = bullet[2] - offY;
					right = left + frameW;
					bottom = top + frameH;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case -1:
					left = bullet[1] - offX;
					top = bullet[2] - offY;
					right = left + frameW;
					bottom = top + frameH;
					break;
				case 3:
					left = bullet[1] - offY;
					top = bullet[2] + offX - frameH;
					right = left + frameH;
					bottom = top + frameW;
					break;
				case 2:
					left = bullet[1] + offY - frameH;
					top = bullet[2] - offX;
					right = left + frameH;
					bottom = top + frameW;
					break;
				default:
					left = 0;
					top = 0;
					right = 0;
					bottom = 0;
					break;
				}
				// Flying shots are removed as soon as their box leaves the screen.
				if (!isOnScreen(left, top, right, bottom)) {
					bullets.removeElementAt(i);
				} else {
					boolean hit = false;
					// A player shot damages every overlapping on-screen enemy that is not dying,
					// and every overlapping crate, in the same tick, scoring 10 per enemy. Enemy
					// shots test only the player.
					if (bullet[8] == 1) {
						for (int j = enemies.size() - 1; j >= 0; j--) {
							int[] enemy = (int[]) enemies.elementAt(j);
							if (enemy[7] != 1) {
								int[] box = getEnemyFrame(enemy);
								int boxW = box[0];
								int boxH = box[1];
								int ex1 = enemy[2] - boxW;
								int ey1 = enemy[3] - boxH;
								int ex2 = enemy[2] + boxW;
								int ey2 = enemy[3] + 11;
								if (isOnScreen(ex1, ey1, ex2, ey2)) {
									if (ex2 > left && ey2 > top
											&& ex1 < right && ey1 < bottom) {
										damageEnemy(enemy, info[6]);
										addScore(10);
										hit = true;
									}
								}
							}
						}
						for (int j = crates.size() - 1; j >= 0; j--) {
							int[] crate = (int[]) crates.elementAt(j);
							int cx1 = crate[1];
							int cy1 = crate[2];
							int cx2 = cx1 + crate[3];
							int cy2 = cy1 + crate[4];
							if (right > cx1 && bottom > cy1 && left < cx2
									&& top < cy2) {
								hitCrate(crate, info[6]);
								hit = true;
							}
						}
					} else {
						hit = hitsPlayer(left, top, right, bottom);
						if (hit) {
							damagePlayer(info[6]);
						}
					}
					if (!hit) {
						// trace this frame's movement through the tile map
						int stepX = 0, stepY = 0, startX = bullet[1], startY = bullet[2];
						stepX = bullet[6] / 100;
						stepY = bullet[7] / 100;
						int signX = bullet[6] > 0 ? 1 : bullet[6] < 0 ? -1 : 0;
						int signY = bullet[7] > 0 ? 1 : bullet[7] < 0 ? -1 : 0;
						// Moving on both axes, it steps one pixel along the larger axis and scales
						// the other. With steps 6 and 3 the minor offsets are 0, 0, 1, 1, 2, 2.
						// Points are tested up to, but not including, the full step.
						if (signX != 0 && signY != 0) {
							if (Math.abs(stepY) > Math.abs(stepX)) {
								for (int k = 0; k != stepY; k += signY) {
									int dx = k * stepX / stepY;
									if (tileAt((startX + dx) >> 3, (startY + k) >> 3) == 1) {
										hit = true;
										bullet[1] = startX + dx;
										bullet[2] = startY + k;
										break;
									}
								}
							} else {
								for (int k = 0; k != stepX; k += signX) {
									int dy = k * stepY / stepX;
									if (tileAt((startX + k) >> 3, (startY + dy) >> 3) == 1) {
										hit = true;
										bullet[1] = startX + k;
										bullet[2] = startY + dy;
										break;
									}
								}
							}
						} else if (signX != 0) {
							for (int dy = 0, dx = 0; dx != stepX; dx += signX) {
								if (tileAt((startX + dx) >> 3, (startY + dy) >> 3) == 1) {
									hit = true;
									bullet[1] = startX + dx;
									bullet[2] = startY + dy;
									break;
								}
							}
						} else if (signY != 0) {
							for (int dx = 0, dy = 0; dy != stepY; dy += signY) {
								if (tileAt((startX + dx) >> 3, (startY + dy) >> 3) == 1) {
									hit = true;
									bullet[1] = startX + dx;
									bullet[2] = startY + dy;
									break;
								}
							}
						}
					}
					// A hit switches the shot to its impact strip from frame 0. A shot stopped by
					// a tile stays at the blocked pixel found by the trace.
					if (hit) {
						bullet[5] = 1;
						bullet[4] = 0;
					} else {
						bullet[1] += bullet[6] / 100;
						bullet[2] += bullet[7] / 100;
						if (info[4] == 1) {
							bullet[7] += bullet[10];
						}
						if (bullet[4] < info[2] - 1) {
							bullet[4]++;
						} else {
							bullet[4] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Extra slots: 10 is the burst timer and 11 the patrol offset for behaviour kind 3, and 12 is
	 * set when kind 0 starts moving. State codes are 0 idle, 1 moving, 2 attacking, 3 hurt, 4
	 * alert and 5 dying.
	 */
	private final void addEnemy(int type, int x, int y) {
		int[] enemy = new int[15];
		enemy[0] = type; // type
		enemy[1] = enemyStats[type][0]; // image index
		enemy[2] = x; // x
		enemy[3] = y; // y
		enemy[4] = 0; // frame index
		enemy[5] = 1; // facing
		enemy[6] = 0; // state
		enemy[7] = 0; // dead flag
		enemy[8] = enemyStats[enemy[0]][1]; // health
		enemy[9] = 0; // attack cooldown
		enemy[12] = 0;
		enemy[13] = 0; // shot timer
		enemy[14] = 0;
		enemies.addElement(enemy);
	}

	/**
	 * Enemy positions are signed 16-bit pixel values, unlike the tile-unit bytes used for objects
	 * and crates.
	 */
	private final void readEnemies(InputStream stream) throws IOException {
		for (int i = stream.read() - 1; i >= 0; i--) {
			addEnemy(stream.read(), readShort(stream), readShort(stream));
		}
	}

	/**
	 * Per type there are 16 signed stats, then six states of frames. The stats used are: 0 image,
	 * 1 health, 2 melee damage, 3 score, 4 behaviour kind, 5 speed, 6 attack cooldown, 7 attack
	 * frame, 8 and 9 detection half sizes, 10 a fire-every-frame flag, 11 and 12 shot speed, 13
	 * shot kind (negative for melee), 14 death effect, 15 debris effect.
	 */
	private void loadEnemyData() {
		InputStream stream = openResource("/ogre.bin");
		try {
			int count = stream.read();
			enemyStats = new int[count][16];
			enemyFrames = new int[count][6][][];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 16; j++) {
					enemyStats[i][j] = readByte(stream);
				}
				for (int j = 0; j < 6; j++) {
					int frameCount = stream.read();
					enemyFrames[i][j] = new int[frameCount][38];
					for (int k = 0; k < frameCount; k++) {
						for (int m = 0; m < 6; m++) {
							enemyFrames[i][j][k][m] = (byte) stream.read();
						}
						for (int m = 0; m < 4; m++) {
							for (int n = 0; n < 6; n++) {
								enemyFrames[i][j][k][6 + m * 8 + n] = readByte(stream);
							}
							enemyFrames[i][j][k][6 + m * 8 + 6] = readShort(stream);
							enemyFrames[i][j][k][6 + m * 8 + 7] = readShort(stream);
						}
					}
				}
			}
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private final int[] getEnemyFrame(int[] enemy) {
		return enemyFrames[enemy[0]][enemy[6]][enemy[4]];
	}

	private final int[] getEnemyStats(int[] enemy) {
		return enemyStats[enemy[0]];
	}

	/**
	 * Loops the current state's frames and returns true.
	 */
	private final boolean advanceEnemyFrame(int[] enemy) {
		if (enemy[4] < enemyFrames[enemy[0]][enemy[6]].length - 1) {
			enemy[4]++;
		} else {
			enemy[4] = 0;
		}
		return true;
	}

	/**
	 * Advances like advanceEnemyFrame, but returns true only on the tick the frame wraps back to
	 * 0. State changes wait for that.
	 */
	private final boolean enemyAnimEnded(int[] enemy) {
		if (enemy[4] < enemyFrames[enemy[0]][enemy[6]].length - 1) {
			enemy[4]++;
			return false;
		} else {
			enemy[4] = 0;
			return true;
		}
	}

	/**
	 * Uses the same one-tile step up or down as the player's stepForward, then moves stats[5] px
	 * unless enemyBlockedAhead refuses.
	 */
	private final void moveEnemyOnGround(int[] enemy) {
		int[] frame = getEnemyFrame(enemy);
		int tileX = (enemy[2] + enemy[5] * frame[0]) >> 3;
		int tileY = (enemy[3] + 11) >> 3;
		if ((tileAt(tileX, tileY - 1) == 1 || tileAt(tileX, tileY - 1) == 2)
				&& tileAt(tileX, tileY - 2) == 0) {
			enemy[3] -= 8;
		} else {
			if ((tileAt(tileX, tileY + 1) == 1 || tileAt(tileX, tileY + 1) == 2)
					&& tileAt(tileX, tileY) == 0) {
				enemy[3] += 8;
			}
		}
		if (!enemyBlockedAhead(enemy)) {
			enemy[2] += enemy[5] * enemyStats[enemy[0]][5];
		}
	}

	/**
	 * Blocks on a solid tile at body or knee height ahead. It also blocks when the tile just below
	 * the front edge is empty or off the map, so walkers stop at ledges. Floor-only tiles (2) do
	 * not block.
	 */
	private final boolean enemyBlockedAhead(int[] enemy) {
		int[] frame = getEnemyFrame(enemy);
		int frontX = enemy[2] + enemy[5] * frame[0];
		int bottomY = enemy[3] + 11;
		boolean blocked = false;
		blocked |= tileAt(frontX >> 3, (bottomY - 11) >> 3) == 1;
		blocked |= tileAt(frontX >> 3, (bottomY - 4) >> 3) == 1;
		blocked |= tileAt(frontX >> 3, (bottomY + 3) >> 3) == 0;
		blocked |= tileAt(frontX >> 3, (bottomY + 3) >> 3) == -1;
		return blocked;
	}

	/**
	 * On floor tiles the feet are snapped to the tile top. On a crate the enemy is set so its feet
	 * sit 1 px inside the crate's top (crateTop+1), which keeps the same test passing on the next
	 * tick.
	 */
	private final boolean enemyOnFloor(int[] enemy) {
		int[] frame = getEnemyFrame(enemy);
		int feetY = enemy[3] + 11;
		int centerX = enemy[2];
		int leftX = centerX - frame[0] + 3;
		int rightX = centerX + frame[0] - 3;
		boolean blocked = false;
		int tileC = tileAt(centerX >> 3, feetY >> 3);
		blocked |= tileC == 1 || tileC == 2;
		int tileL = tileAt(leftX >> 3, feetY >> 3);
		blocked |= tileL == 1 || tileL == 2;
		int tileR = tileAt(rightX >> 3, feetY >> 3);
		blocked |= tileR == 1 || tileR == 2;
		if (blocked) {
			enemy[3] = ((feetY >> 3) << 3) - 11;
			return true;
		}
		for (int i = crates.size() - 1; i >= 0; i--) {
			int[] crate = (int[]) crates.elementAt(i);
			int crateLeft = crate[1];
			int crateRight = crateLeft + crate[3];
			int crateTop = crate[2];
			int crateBottom = crateTop + crate[4];
			if (feetY > crateTop && feetY < crateBottom) {
				blocked = blocked | (leftX > crateLeft && leftX < crateRight)
						| (rightX > crateLeft && rightX < crateRight)
						| (centerX > crateLeft && centerX < crateRight);
				if (blocked) {
					enemy[3] = crateTop - 10;
					return blocked;
				}
			}
		}
		return blocked;
	}

	/**
	 * Nothing happens while the cooldown in slot 9 runs. The attack acts on the stats[7] frame, or
	 * on every frame when stats[10] is non-zero. A negative shot kind means a melee box test
	 * instead of a projectile.
	 */
	private final void enemyShoot(int[] enemy) {
		if (enemy[9] > 0)
			return;
		int[] stats = getEnemyStats(enemy);
		int[] frame = getEnemyFrame(enemy);
		if (stats[10] != 0 || enemy[4] == stats[7]) {
			if (stats[13] < 0) {
				int x = enemy[2] + enemy[5] * frame[2];
				int y = enemy[3] + frame[3];
				int hw = frame[4];
				int hh = frame[5];
				if (hitsPlayer(x - hw, y - hh, x + hw, y + hh)) {
					damagePlayer(enemyStats[enemy[0]][2]);
				}
			} else {
				// Shot speed is stats[11] px per tick scaled to hundredths, signed by the enemy's
				// facing. The owner flag 0 makes the shot test only the player.
				addShot(stats[13], enemy[2] + enemy[5] * frame[2], enemy[3]
						- frame[3], enemy[5] * stats[11] * 100, stats[12] * 100,
						enemy[5], 0, 0);
			}
		}
	}

	private final void drawEnemies() {
		for (int i = enemies.size() - 1; i >= 0; i--) {
			int[] enemy = (int[]) enemies.elementAt(i);
			if (getEnemyStats(enemy)[4] == 3) {
				if (flashTimer > 0) {
					flashTimer--;
				}
				if ((flashTimer & 1) == 1) {
					continue;
				}
			}
			int image = enemy[1];
			int ex = enemy[2];
			int ey = enemy[3];
			int dir = enemy[5];
			int[] frame = getEnemyFrame(enemy);
			for (int part = 0; part < 4; part++) {
				int boxX = ex - (dir == -1 ? frame[6 + 8 * part + 1] : frame[6 + 8 * part + 3]);
				int boxY = ey - frame[6 + 8 * part + 2];
				int boxW = frame[6 + 8 * part + 1] + frame[6 + 8 * part + 3];
				int boxH = frame[6 + 8 * part + 2] + frame[6 + 8 * part + 4];
				int drawX = ex - (enemy[5] == -1 ? frame[6 + 8 * part + 6] : frame[6 + 8 * part + 7]);
				int drawY = ey - frame[6 + 8 * part + 5];
				// The per-part flag in the first slot inverts the flip, so a part can face the
				// other way from the enemy.
				int flip = enemy[5] * (frame[6 + 8 * part + 0] == 0 ? 1 : -1) == -1
						? 0 : 8192;
				if (isOnScreen(boxX, boxY, boxX + boxW, boxY + boxH)) {
					setWorldClip(boxX, boxY, boxW, boxH);
					drawWorldImage(faceImages[image], drawX, drawY, flip);
				}
			}
		}
	}

	/**
	 * The frame resets only on a real change of state. This keeps frame indices valid for the new
	 * state and stops repeated hits from restarting the hurt animation.
	 */
	private final void setEnemyState(int[] enemy, int state) {
		if (enemy[6] != state) {
			enemy[6] = state;
			enemy[4] = 0;
		}
	}

	private final void updateEnemies() {
		if (freezeTimer > 0) {
			return;
		}
		for (int i = enemies.size() - 1; i >= 0; i--) {
			int[] enemy = (int[]) enemies.elementAt(i);
			int[] stats = getEnemyStats(enemy);
			int[] frame = getEnemyFrame(enemy);
			int ex = enemy[2];
			int ey = enemy[3];
			int left = enemy[2] - frame[0];
			int top = enemy[3] - frame[1];
			int right = enemy[2] + frame[0];
			int bottom = enemy[3] + 11;
			int kind = stats[4];
			int distX = Math.abs(playerX - ex);
			int distY = Math.abs(playerY - ey);
			if (enemy[9] > 0) {
				enemy[9]--;
			}
			// Behaviour kind 0 falls 4 px a tick when unsupported. On screen it idles until the
			// player comes within 71×46 px, plays its alert state facing the player, then moves
			// with its facing set to the side away from the player.
			switch (kind) {
			case 0:
				if (!enemyOnFloor(enemy)) {
					enemy[3] += 4;
				}
				if (isOnScreen(left, top, right, bottom)) {
					switch (enemy[6]) {
					case 0:
						enemy[12] = 0;
						if (distX < 71 && distY < 46) {
							setEnemyState(enemy, 4);
						} else {
							enemy[5] = playerX < ex ? 1 : -1;
							advanceEnemyFrame(enemy);
							break;
						}
						break;
					case 4:
						enemy[5] = playerX > ex ? 1 : -1;
						if (enemyAnimEnded(enemy)) {
							setEnemyState(enemy, 1);
							enemy[12] = 1;
						}
						break;
					case 1:
						if (!isOnScreen(left, top, right, bottom)) {
							enemies.removeElementAt(i);
						} else {
							enemy[5] = playerX > ex ? -1 : 1;
							moveEnemyOnGround(enemy);
							advanceEnemyFrame(enemy);
						}
						break;
					case 5:
						if (enemyAnimEnded(enemy)) {
							enemies.removeElementAt(i);
						}
						break;
					case 3:
						if (enemyAnimEnded(enemy)) {
							setEnemyState(enemy, 0);
						}
						break;
					}
				}
				break;
			// Kind 1 walks toward the player until within stats[5] px. It attacks when the player
			// enters its detection box and the cooldown is done, and after a swing it waits
			// stats[6] ticks.
			case 1:
				if (!enemyOnFloor(enemy)) {
					enemy[3] += 4;
				}
				if (isOnScreen(left, top, right, bottom)) {
					switch (enemy[6]) {
					case 0:
						setEnemyState(enemy, 1);
						enemy[5] = playerX > ex ? 1 : -1;
						break;
					case 1:
						if (!hitsPlayer(ex - stats[8], ey - stats[9], ex + stats[8],
								ey + stats[9]) || enemy[9] > 0) {
							if (distX >= stats[5]) {
								enemy[5] = playerX > ex ? 1 : -1;
								moveEnemyOnGround(enemy);
							}
							advanceEnemyFrame(enemy);
						} else {
							enemy[5] = playerX > ex ? 1 : -1;
							setEnemyState(enemy, 2);
							break;
						}
						break;
					case 2:
						enemyShoot(enemy);
						if (enemyAnimEnded(enemy)) {
							setEnemyState(enemy, 1);
							enemy[9] = stats[6];
						}
						break;
					case 5:
						if (enemyAnimEnded(enemy)) {
							enemies.removeElementAt(i);
						}
						break;
					case 3:
						enemyShoot(enemy);
						if (enemyAnimEnded(enemy)) {
							setEnemyState(enemy, 1);
						}
						break;
					}
				}
				break;
			// Kind 2 ignores gravity. Once seen it closes in, attacks within 35 px, and fires only
			// on frame stats[7]. After attacking it returns to idle, so it re-activates the next
			// time it is on screen.
			case 2:
				switch (enemy[6]) {
				case 0:
					if (isOnScreen(left, top, right, bottom)) {
						enemy[5] = playerX > ex ? 1 : -1;
						setEnemyState(enemy, 1);
					}
					break;
				case 1:
					if (distX < 35 && enemy[9] <= 0) {
						setEnemyState(enemy, 2);
					} else {
						if (distX >= stats[5]) {
							enemy[5] = playerX > ex ? 1 : -1;
							enemy[2] += enemy[5] * stats[5];
						}
						advanceEnemyFrame(enemy);
					}
					break;
				case 2:
					if (enemy[4] == stats[7]) {
						enemyShoot(enemy);
					}
					if (enemyAnimEnded(enemy)) {
						setEnemyState(enemy, 0);
						enemy[9] = stats[6];
					}
					break;
				case 5:
					if (enemyAnimEnded(enemy)) {
						enemies.removeElementAt(i);
					}
					break;
				case 3:
					enemyShoot(enemy);
					if (distX >= stats[5]) {
						enemy[5] = playerX > ex ? 1 : -1;
						enemy[2] += enemy[5] * stats[5];
					}
					if (enemyAnimEnded(enemy)) {
						setEnemyState(enemy, 1);
					}
					break;
				}
				break;
			// Kind 3 patrols up to 50 px either side of its start. Every 50 ticks it starts a
			// 40-tick burst in which its melee box hurts the player. Independently it fires a shot
			// every 15 ticks, counting 14 down to 0. After activation it runs whether or not it is
			// on screen.
			case 3:
				switch (enemy[6]) {
				case 0:
					if (isOnScreen(left, top, right, bottom)) {
						enemy[5] = playerX > ex ? 1 : -1;
						setEnemyState(enemy, 1);
						enemy[9] = 50;
						enemy[11] = 0;
					}
					break;
				case 1:
				case 2:
				case 3:
					// patrols back and forth around its start point
					if (enemy[11] < -50) {
						enemy[5] = 1;
					} else if (enemy[11] > 50) {
						enemy[5] = -1;
					}
					enemy[2] += enemy[5] * stats[5];
					enemy[11] += enemy[5] * stats[5];
					if (enemy[9] <= 0) {
						enemy[10] = 40;
						enemy[9] = 50;
					}
					if (enemy[10] > 0) {
						int bodyY = enemy[3] + frame[3];
						int hw = frame[4];
						int hh = frame[5];
						int shotX = enemy[2] + frame[2];
						if (hitsPlayer(shotX - hw, bodyY - hh, shotX + hw,
								bodyY + hh)) {
							damagePlayer(enemyStats[enemy[0]][2]);
						}
						enemy[6] = 2;
						enemy[10]--;
					} else {
						enemy[6] = 1;
					}
					if (enemy[13] <= 0) {
						addShot(stats[13], enemy[2] + enemy[5] * frame[2],
								enemy[3] - frame[3], enemy[5] * stats[11] * 100,
								stats[12] * 100, enemy[5], 0, 0);
						enemy[13] = 14;
					} else {
						enemy[13]--;
					}
					advanceEnemyFrame(enemy);
					break;
				case 5:
					if (enemyAnimEnded(enemy)) {
						enemies.removeElementAt(i);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Each hit subtracts health. At zero or below, the enemy awards stats[3] points and spawns its
	 * effects. It is then marked dying in slot 7, and the dying state removes it when that
	 * animation wraps.
	 */
	private final void damageEnemy(int[] enemy, int amount) {
		enemy[8] -= amount;
		int[] stats = getEnemyStats(enemy);
		if (stats[4] == 3) {
			flashTimer = 5;
		}
		if (enemy[8] <= 0) {
			int ex = enemy[2];
			int ey = enemy[3];
			addScore(stats[3]);
			if (stats[14] >= 0) {
				addEffect(stats[14], ex, ey, 0, 0, 0, 0, -1, 0);
			}
			// Debris uses velocities in hundredths of a pixel with gravity 100. A single piece
			// flies in the player's facing direction, or four pieces scatter when the stats[10]
			// flag is set.
			if (stats[15] >= 0) {
				if (stats[10] == 0) {
					addEffect(stats[15], ex, ey, facing * 400, -300, 0, 100, -1, 2);
				} else {
					addEffect(stats[15], ex, ey, 400, -700, 0, 100, -1, 2);
					addEffect(stats[15], ex, ey, -200, -800, 0, 100, -1, 2);
					addEffect(stats[15], ex, ey, -500, -600, 0, 100, -1, 2);
					addEffect(stats[15], ex, ey, 700, -400, 0, 100, -1, 2);
				}
			}
			enemy[7] = 1;
			setEnemyState(enemy, 5);
		} else {
			setEnemyState(enemy, 3);
		}
	}

	/**
	 * The level timer starts at 99 and loses one unit every 19 ticks: respawnFrame counts 0 to 18
	 * and the post-increment test passes at 18. At zero it costs a life, or ends the game when
	 * none are left.
	 */
	private final void updateRespawnTimer() {
		if (respawnTimer <= 0) {
			if (lives > 0) {
				respawnPlayer();
			} else {
				dead = true;
			}
		} else if (respawnFrame++ > 17) {
			respawnTimer--;
			respawnFrame = 0;
		}
	}

	private final void resetRespawn() {
		respawnTimer = 99;
		respawnFrame = 0;
	}

	private final void drawCountdown() {
		// && binds before ||. Above 10 the number always shows; at 10 or below it shows only while
		// bit 1 of countdown is set, two ticks on and two off.
		if (respawnTimer <= 10 && (countdown & 2) != 0 || respawnTimer > 10) {
			drawNumber(respawnTimer, 57, 10, 0, 1);
		}
	}

	private final void noopHook() {
	}

	/**
	 * The shared image tables load only on the first game, since faceImages persists. Bank slots 2
	 * to 7 hold the digits, HUD and pickups.
	 */
	private final void startGame() {
		if (faceImages[0] == null) {
			loadAllAssets();
		}
		loadImages(new int[] { 2, 3, 4, 5, 6, 7 });
		score = 0;
		health = 15;
		lives = 3;
		bombs = 2;
		subMenuOpen = false;
		returnRequested = false;
		startLevel(1);
	}

	/**
	 * Clears the bank slots, all per-level lists and the logo. faceImages and the enemy, shot and
	 * effect tables are kept for later games.
	 */
	private final void unloadLevel() {
		for (int i = 0; i < uiImages.length; i++) {
			uiImages[i] = null;
		}
		tileData = null;
		mapObjects = null;
		popups.removeAllElements();
		crates.removeAllElements();
		effects.removeAllElements();
		pickups.removeAllElements();
		enemies.removeAllElements();
		bullets.removeAllElements();
		logoImage = null;
		System.gc();
	}

	/**
	 * Sets the screen directly, so no unloading runs, and stores the score before the game-over
	 * reveal starts.
	 */
	private final void enterGameOver() {
		saveHighScore(score);
		screen = 4;
	}

	private final void enterStory() {
		screen = 8;
	}

	private final void resetStatusTimer() {
		statusTimer = 0;
	}

	/**
	 * While paused, every key goes to the pause menu. Otherwise menu key 1 opens it, and other
	 * presses go to the current pose's handler.
	 */
	private final void handleGameKey(int key) {
		if (subMenuOpen) {
			handleSubMenuKey(key);
		} else if (key == 1) {
			subCursor = 0;
			subMenuOpen = true;
		} else {
			switch (stateBits & 0xF000) {
			case 0:
				handleStandingKey(key);
				break;
			case 4096:
				handleCrouchKey(key);
				break;
			case 8192:
				handleJumpKey(key);
				break;
			}
		}
	}

	/**
	 * A dead player goes straight to game over. The pause menu freezes the whole world but still
	 * repaints. Enemies update before the player, and pickups snap after the player has collected
	 * them.
	 */
	private final void updateGame() {
		if (dead) {
			enterGameOver();
			return;
		}
		// the countdown only ticks while no level-end sequence ran
		if (!runLevelEndSequence()) {
			countdown--;
		}
		if (!subMenuOpen) {
			advanceToNextLevel();
			updateRespawnTimer();
			scrollBackground();
			settleCrates();
			updateEnemies();
			updatePlayer();
			snapPickups();
			updateBullets();
			updatePopups();
			updateEffects();
		}
		requestRepaint();
		if (returnRequested) {
			setScreen(0);
		}
	}

	/**
	 * Painted back to front: background, back objects, actors, shots and popups, then front
	 * objects. The HUD, timer, fade and pause menu go on top.
	 */
	private final void drawGame() {
		drawBackground();
		drawBackObjects();
		drawCrates();
		drawEnemies();
		drawPlayer();
		drawPickups();
		drawEffects();
		drawBullets();
		drawPopups();
		drawFrontObjects();
		noopHook();
		drawHud();
		drawCountdown();
		drawWipe();
		drawSubMenu();
	}

	private final void resetGameState() {
		countdown = 10;
		freezeTimer = 0;
		respawnTimer = 99;
		respawnFrame = 0;
		health = 15;
		dead = false;
		stateBits = 0;
		animId = 0;
		frameIndex = 0;
		attackLock = 0;
		stunTimer = 0;
		invulnTimer = 0;
		fireCooldown = 0;
		playerX = 0;
		playerY = 0;
		velocityY = 0;
		facing = 1;
		hurtTimer = 0;
		halfWidth = 0;
		bodyHeight = 0;
	}

	/**
	 * Only level 1 is handled, and it enables the level-end sequence through pendingMode. The
	 * player starts at (19,100) with the camera placed immediately rather than eased.
	 */
	private final boolean startLevel(int level) {
		pendingMode = level;
		resetGameState();
		switch (level) {
		case 1:
			loadLevel(1);
			placePlayerAt(19, 100);
			return true;
		}
		return false;
	}

	/**
	 * Runs only on stage 8 once its enemy list is empty. Inside one updateGame call it loops the
	 * world, repainting each step, until the player lands. It then plays 30 idle frames, fades to
	 * black, pauses one second and goes to the story screen.
	 */
	private final boolean runLevelEndSequence() {
		switch (pendingMode) {
		case 1:
			if (stage != 8 || enemies.size() != 0) {
				return false;
			}
			// A non-zero freezeTimer blanks player input and stops updateEnemies during the
			// landing and idle loops.
			freezeTimer = 1;
			enemies.removeAllElements();
			bullets.removeAllElements();
			while (!checkLanding()) {
				settleCrates();
				updateEnemies();
				updatePlayer();
				snapPickups();
				updateBullets();
				updatePopups();
				updateEffects();
				requestRepaint();
			}
			setAnimation(0);
			while (freezeTimer < 30) {
				freezeTimer++;
				advanceFrame();
				settleCrates();
				snapPickups();
				updatePopups();
				updateEffects();
				requestRepaint();
			}
			fillWipe(0, 1);
			freezeTimer = 0;
			transitioning = true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			transitioning = false;
			switch (pendingMode) {
			case 1:
				saveHighScore(score);
				setScreen(8);
				break;
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Fires when the player's left edge is within 8 px of the map's right end and the header names
	 * a next level. The player re-enters at x=9 at the same height, and loadLevel has reset the
	 * camera to x=0.
	 */
	private final boolean advanceToNextLevel() {
		if (playerX - halfWidth > (mapWidth << 3) - 8 && nextStage > 0) {
			loadLevel(nextStage);
			playerX = 9;
			return true;
		} else {
			return false;
		}
	}

	private final void loadLevel(int level) {
		stage = level;
		resetRespawn();
		InputStream stream = openResource("/plat.bin");
		try {
			resetRespawn();
			tileData = null;
			mapObjects = null;
			popups.removeAllElements();
			crates.removeAllElements();
			effects.removeAllElements();
			pickups.removeAllElements();
			enemies.removeAllElements();
			bullets.removeAllElements();
			// The file starts with a table of 16-bit entries. The entry at offset level×2 holds
			// the distance from just after it to that level's data, which is skipped in turn.
			skipBytes(stream, (level << 1));
			skipBytes(stream, stream.read() + (stream.read() << 8));
			boolean[] wanted = new boolean[faceImages.length];
			for (int i = stream.read() - 1; i >= 0; i--) {
				wanted[stream.read()] = true;
			}
			// Header bytes in order: width and height in tiles, one skipped, the next level, then
			// two more skipped. The reads after it must follow the file's section order exactly.
			mapWidth = stream.read();
			mapHeight = stream.read();
			stream.read();
			nextStage = stream.read();
			stream.read();
			stream.read();
			readBackgroundLayers(stream);
			readTileData(stream);
			readMapObjects(stream);
			readAnimations(stream);
			readCrates(stream);
			skipByte(stream);
			skipFlagByte(stream);
			readEnemies(stream);
			cameraX = 0;
			stream.close();
			stream = null;
			resetStatusTimer();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			System.gc();
		}
	}

	/**
	 * Size 0 uses 5×6 digits from slot 2 and size 1 uses 8×8 digits from slot 3. Align 0 starts at
	 * x, 1 ends at x and 2 centres on x. 205 in size 1 right-aligned at 52 starts at 28. The clip
	 * is left on the last digit.
	 */
	private final void drawNumber(int value, int x, int y, int align, int size) {
		int digitW, digitH, imageIndex;
		switch (size) {
		case 0:
			digitW = 5;
			digitH = 6;
			imageIndex = 2;
			break;
		case 1:
			digitW = 8;
			digitH = 8;
			imageIndex = 3;
			break;
		default:
			return;
		}
		String text = String.valueOf(value);
		int length = text.length();
		int startX = 0;
		switch (align) {
		case 0:
			startX = x;
			break;
		case 1:
			startX = x - (length * digitW);
			break;
		case 2:
			startX = (((x << 1) - (length * digitW)) >> 1);
			break;
		}
		for (int i = 0; i < length; i++) {
			int digitX = startX + i * digitW;
			graphics.setClip(digitX, y, digitW, digitH);
			// Each digit is clipped to its cell and the strip is shifted left by digit × width, so
			// only that glyph shows.
			graphics.drawImage(uiImages[imageIndex], digitX
					- ((text.charAt(i) - 48) * digitW), y, 0);
		}
	}

	/**
	 * Runs synchronously, repainting after each of its 16 alpha levels. Step 1 goes from
	 * transparent to opaque and -1 the reverse. The low 12 bits of color are the RGB444 part.
	 */
	private void fillWipe(int color, int step) {
		fadeRow = new short[screenWidth];
		fadeActive = true;
		// steps the alpha nibble of an ARGB4444 row through 0..15
		for (short s = (short) (step > 0 ? 0 : 15); s <= 15 && s >= 0; s = (short) (s + step)) {
			short row = (short) (s << 12 | color);
			for (int i = 0; i < screenWidth; i++) {
				fadeRow[i] = row;
			}
			requestRepaint();
		}
		fadeActive = false;
		fadeRow = null;
		System.gc();
	}

	private void drawWipe() {
		if (fadeActive) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The same one-line buffer is blended onto every row of the screen.
			for (int i = 0; i < screenHeight; i++) {
				directGraphics.drawPixels(fadeRow, true, 0, screenWidth, 0, i,
						screenWidth, 1, 0, 4444);
			}
		}
	}

	private final void drawHud() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(uiImages[4], 2, 14, 0);
		graphics.setColor(255, 0, 0);
		// The health bar is health × 32 / 10 px wide, so full health (15) gives 48 px and 7 gives
		// 22 px.
		graphics.fillRect(4, 16, health * 32 / 10, 4);
		graphics.drawImage(uiImages[6], 74, 10, 0);
		graphics.drawImage(uiImages[5], 101, 8, 0);
		drawNumber(bombs, 97, 14, 2, 0);
		drawNumber(lives, 117, 14, 0, 0);
		drawNumber(score, 52, 5, 1, 1);
	}

	private final void drawLogo() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(logoImage, 0, 0, 0);
	}

	/**
	 * faceImages must load first, because the enemy, shot and effect loaders take their images and
	 * sizes from it.
	 */
	private final void loadAllAssets() {
		try {
			for (int i = 0; i < faceImages.length; i++) {
				faceImages[i] = Image.createImage("/face/f" + i + ".png");
			}
			loadEnemyData();
			loadBulletSprites();
			loadMovieFrames();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges the new score into the 8 stored ones, sorts all nine from highest to lowest, and
	 * keeps the top 8, so a score below all of them is dropped. The result is written as record 1
	 * of the record store as 8 big-endian ints.
	 */
	private final void saveHighScore(int newScore) {
		int[] current = readScores();
		int[] ranked = new int[9];
		System.arraycopy(current, 0, ranked, 0, 8);
		ranked[8] = newScore;
		for (int i = 0; i < 8; i++) {
			for (int j = i + 1; j < 9; j++) {
				if (ranked[i] < ranked[j]) {
					int tmp = ranked[i];
					ranked[i] = ranked[j];
					ranked[j] = tmp;
				}
			}
		}

		try {
			RecordStore store = RecordStore.openRecordStore("highmark", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			for (int i = 0; i < 8; i++) {
				output.writeInt(ranked[i]);
			}
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			output.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 8 zeros when the store has no record yet or reading fails.
	 */
	private final int[] readScores() {
		int[] result = new int[8];
		try {
			RecordStore store = RecordStore.openRecordStore("highmark", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(record));
				for (int i = 0; i < 8; i++) {
					result[i] = input.readInt();
				}
			}
			store.closeRecordStore();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * Uses the same facing-based target as the level-8 camera, but jumps there instead of easing,
	 * then clamps to the map.
	 */
	private final void centerCamera() {
		cameraX = facing == -1 ? playerX - screenWidth * 2 / 3
				: playerX + screenWidth * 2 / 3 - screenWidth;
		cameraY = playerY - screenHeight / 2;
		if (cameraX + screenWidth > mapWidth << 3) {
			cameraX = (mapWidth << 3) - screenWidth;
		} else if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY + screenHeight > mapHeight << 3) {
			cameraY = (mapHeight << 3) - screenHeight;
		} else if (cameraY < 0) {
			cameraY = 0;
		}
	}

	private final int toScreenX(int worldX) {
		return worldX - cameraX;
	}

	private final int toScreenY(int worldY) {
		return worldY - cameraY;
	}

	/**
	 * Uses strict comparisons, so a box that only touches the screen edge counts as off screen.
	 */
	private final boolean isOnScreen(int left, int top, int right, int bottom) {
		return right > cameraX && left < cameraX + screenWidth && bottom > cameraY
				&& top < cameraY + screenHeight;
	}

	private final void setWorldClip(int x, int y, int w, int h) {
		graphics.setClip(toScreenX(x), toScreenY(y), w, h);
	}

	private final void drawWorldImage(Image image, int x, int y, int transform) {
		directGraphics.drawImage(image, toScreenX(x), toScreenY(y), 0,
				transform);
	}

	/**
	 * The corners are inclusive, so each row is x2-x1+1 pixels. Rows are ARGB4444 with alpha
	 * blending, drawn through DirectGraphics.
	 */
	private final void fillRectPixels(int x1, int y1, int x2, int y2,
			short color) {
		short[] row = new short[x2 - x1 + 1];
		for (int i = x2 - x1; i >= 0; i--) {
			row[i] = color;
		}
		for (int i = 0; i < y2 - y1 + 1; i++) {
			directGraphics.drawPixels(row, true, 0, x2 - x1 + 1, x1, y1 + i,
					x2 - x1 + 1, 1, 0, 4444);
		}
	}

	/**
	 * Three nested outlines in different colours with 3-pixel cut corners give the framed look of
	 * drawPanel.
	 */
	private final void drawBeveledBox(int x1, int y1, int x2, int y2) {
		graphics.setColor(10772);
		graphics.drawLine(x1 + 3, y1, x2 - 3, y1);
		graphics.drawLine(x2 - 3, y1, x2, y1 + 3);
		graphics.drawLine(x2, y1 + 3, x2, y2 - 3);
		graphics.drawLine(x2, y2 - 3, x2 - 3, y2);
		graphics.drawLine(x1 + 3, y2, x2 - 3, y2);
		graphics.drawLine(x1 + 3, y2, x1, y2 - 3);
		graphics.drawLine(x1, y1 + 3, x1, y2 - 3);
		graphics.drawLine(x1, y1 + 3, x1 + 3, y1);
		graphics.setColor(15500800);
		graphics.drawLine(x1 + 3, y1 + 1, x2 - 3, y1 + 1);
		graphics.drawLine(x2 - 3, y1 + 1, x2 - 1, y1 + 3);
		graphics.drawLine(x2 - 1, y1 + 3, x2 - 1, y2 - 3);
		graphics.drawLine(x2 - 1, y2 - 3, x2 - 3, y2 - 1);
		graphics.drawLine(x1 + 3, y2 - 1, x2 - 3, y2 - 1);
		graphics.drawLine(x1 + 3, y2 - 1, x1 + 1, y2 - 3);
		graphics.drawLine(x1 + 1, y1 + 3, x1 + 1, y2 - 3);
		graphics.drawLine(x1 + 1, y1 + 3, x1 + 3, y1 + 1);
		graphics.setColor(10246663);
		graphics.drawLine(x1 + 3, y1 + 2, x2 - 3, y1 + 2);
		graphics.drawLine(x1 + 3, y2 - 2, x2 - 3, y2 - 2);
		graphics.drawLine(x1 + 2, y1 + 3, x1 + 2, y2 - 3);
		graphics.drawLine(x2 - 2, y1 + 3, x2 - 2, y2 - 3);
	}

	private final void drawPanel(int x1, int y1, int x2, int y2) {
		fillRectPixels(x1, y1, x2, y2, (short) 0x9210);
		drawBeveledBox(x1, y1, x2, y2);
	}

	private void loadMusic() {
		InputStream stream = openResource("/music.bin");
		try {
			// Two header bytes give the data length, and the bytes after them are the tune given
			// to Sound.
			musicData = new byte[(stream.read() * 255) + stream.read()];
			stream.read(musicData);
			stream.close();
			stream = null;
		} catch (IOException e) {
		}
		music = new Sound(musicData, 1);
		music.setGain(100);
	}

	/**
	 * Age rises by one per tick and the popup is removed once it passes 15, so a popup rises 1 px
	 * a tick for 16 ticks.
	 */
	private final void addPopup(int x, int y, int value) {
		int[] popup = new int[5];
		popup[0] = x; // world x
		popup[1] = y; // world y
		popup[2] = value; // number shown
		popup[3] = 0; // age
		popup[4] = 15; // lifetime
		popups.addElement(popup);
	}

	private final void updatePopups() {
		for (int i = popups.size() - 1; i >= 0; i--) {
			int[] popup = (int[]) popups.elementAt(i);
			popup[1]--;
			popup[3]++;
			if (popup[3] > popup[4]) {
				popups.removeElementAt(i);
			}
		}
	}

	private final void drawPopups() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = popups.size() - 1; i >= 0; i--) {
			int[] popup = (int[]) popups.elementAt(i);
			drawNumber(popup[2], toScreenX(popup[0]), toScreenY(popup[1]), 2, 0);
		}
	}

	/**
	 * serviceRepaints makes paint run before this returns, which lets the loops in fillWipe and
	 * runLevelEndSequence show each step.
	 */
	public final void requestRepaint() {
		repaint();
		serviceRepaints();
	}

	public final void stopGameLoop() {
		running = false;
	}

	public final void requestStop() {
		stopRequested = true;
	}

	/**
	 * Runs one update each time frameDelay has passed and sleeps for the rest of the interval. It
	 * returns true when the exit item raised stopRequested, and false when only stopGameLoop ended
	 * it.
	 */
	public final boolean runGameLoop() {
		long lastTick = 0L;
		long nextFrame = 0L;
		running = true;
		while (running && !stopRequested) {
			if (stopRequested) {
				return true;
			}
			updateMusic();
			long now = System.currentTimeMillis();
			if (now >= frameDelay + lastTick) {
				lastTick = now;
				updateScreen();
			} else {
				try {
					Thread.sleep(frameDelay + lastTick - now);
				} catch (InterruptedException e) {
				}
			}
		}
		return stopRequested;
	}

	protected void paint(Graphics g) {
		if (transitioning) {
			return;
		}
		graphics = g;
		// DirectGraphics is used for flipped and rotated sprites and for ARGB pixel rows, which
		// plain Graphics does not provide.
		directGraphics = DirectUtils.getDirectGraphics(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		drawScreen();
	}

	protected final InputStream openResource(String name) {
		InputStream stream = getClass().getResourceAsStream(name);
		while (stream == null) {
			stream = getClass().getResourceAsStream(name);
		}
		return stream;
	}

	/**
	 * skip can pass over fewer bytes than asked, so it is repeated until the whole count is
	 * consumed.
	 */
	protected final void skipBytes(InputStream stream, int count)
			throws IOException {
		while (count != 0) {
			count -= stream.skip(count);
		}
	}

	protected final int readShort(InputStream stream) throws IOException {
		// Little-endian, sign-extended by the short cast, so bytes 0xFE 0xFF give -2.
		return (short) (stream.read() + (stream.read() << 8));
	}

	protected final byte readByte(InputStream stream) throws IOException {
		return (byte) stream.read();
	}

	/**
	 * The negative codes give the same masks as the keypad directions: up 16, down 32, left 4,
	 * right 8. Both star and pound give jump, 0 gives special, and unmapped keys give 0, which is
	 * ignored.
	 */
	private int keyCodeToMask(int code) {
		switch (code) {
		case -7:
			return 2;
		case -6:
			return 1;
		case -5:
			return 64;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 32;
		case -1:
			return 16;
		case KEY_POUND:
			return 128;
		case KEY_STAR:
			return 128;
		case KEY_NUM0:
			return 256;
		case KEY_NUM2:
			return 16;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM8:
			return 32;
		case KEY_NUM9:
			return 64;
		}
		return 0;
	}

	private void setKeyState(int mask, boolean pressed) {
		if (pressed) {
			heldKeys |= mask;
		} else {
			heldKeys &= ~mask;
		}
		switch (mask) {
		case 1:
			keyTimers[0] = pressed ? 3 : 0;
			break;
		case 2:
			keyTimers[1] = pressed ? 3 : 0;
			break;
		case 4:
			keyTimers[2] = pressed ? 3 : 0;
			break;
		case 8:
			keyTimers[3] = pressed ? 3 : 0;
			break;
		case 16:
			keyTimers[4] = pressed ? 3 : 0;
			break;
		case 32:
			keyTimers[5] = pressed ? 3 : 0;
			break;
		case 64:
			keyTimers[6] = pressed ? 3 : 0;
			break;
		case 128:
			keyTimers[7] = pressed ? 3 : 0;
			break;
		case 256:
			keyTimers[8] = pressed ? 3 : 0;
			break;
		}
	}

	/**
	 * The held mask is updated before dispatch, so a press handler already sees its key as held.
	 */
	protected void keyPressed(int keyCode) {
		setKeyState(keyCodeToMask(keyCode), true);
		handleKeyAction(keyCodeToMask(keyCode));
	}

	/**
	 * Repeats only keep the key marked as held. They do not repeat press actions.
	 */
	protected void keyRepeated(int keyCode) {
		setKeyState(keyCodeToMask(keyCode), true);

	}

	protected void keyReleased(int keyCode) {
		setKeyState(keyCodeToMask(keyCode), false);
		canToggleSound = true;
	}

	/**
	 * Uses one bomb. The shot travels 20 px a tick in the facing direction, and owner flag 1 makes
	 * it hit enemies and crates.
	 */
	private final void fireSpecial() {
		if (bombs > 0 && fireCooldown <= 0) {
			addShot(1, playerX + facing * 10 + 12, playerY - 12, facing * 2000,
					0, -facing, 1, 0);
			fireCooldown = fireDelay;
			bombs -= 1;
		}
	}

	public void playMusic() {
		if (soundOn) {
			try {
				music.play(0);
			} catch (Exception ex) {
			}
		}
	}

	public void stopMusic() {
		if (soundOn) {
			try {
				music.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Music plays only on the game screen. It is stopped on every other screen, and when sound is
	 * turned off.
	 */
	private void updateMusic() {
		if (soundOn && music.getState() == Sound.SOUND_STOPPED
				&& screen == 1) {
			playMusic();
		}
		if (soundOn == false && music.getState() == Sound.SOUND_PLAYING) {
			stopMusic();
		}
		if (screen != 1)
			stopMusic();
	}

	private void enterSettings() {
	}

	/**
	 * Menu key 1 leaves without changing anything.
	 */
	private void handleSettingsKey(int key) {
		switch (key) {
		case 2:
			soundOn = !soundOn;
			// falls through: leave the settings screen as well
		case 1:
			setScreen(0);
			break;
		}
	}

	/**
	 * Left or right flips the sound once. canToggleSound stays cleared until a key is released, so
	 * holding the key does not flip it every tick.
	 */
	private void updateSettings() {
		if ((heldKeys & 4) != 0 || (heldKeys & 8) != 0) {
			if (canToggleSound) {
				soundOn = !soundOn;
				canToggleSound = false;
			}
		}
		requestRepaint();
	}

	private void drawSettings() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawString("声音设置", 64 - graphics.getFont().getHeight() * 2, 40, 0);
		// Both options are drawn in white, then the chosen one is redrawn in red on top.
		graphics.drawString("[开]", 64 - graphics.getFont().getHeight() * 2, 70, 0);
		graphics.drawString("[关]", 64 + graphics.getFont().getHeight() - 6, 70, 0);
		if (soundOn) {
			graphics.setColor(255, 0, 0);
			graphics.drawString("[开]", 64 - graphics.getFont().getHeight() * 2, 70, 0);
		} else {
			graphics.setColor(255, 0, 0);
			graphics.drawString("[关]", 64 + graphics.getFont().getHeight() - 6, 70, 0);
		}
	}

	private final void skipFlagByte(InputStream stream) throws IOException {
		stream.read();
	}

	/**
	 * Called when the canvas is hidden. During play it opens the pause menu, so the world is
	 * frozen when the canvas returns.
	 */
	public void hideNotify() {
		if (screen == 1) {
			subCursor = 0;
			subMenuOpen = true;
		}
	}
}
