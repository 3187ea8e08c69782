/*
 * Drives the Game MIDlet one player action at a time: each test steps the stopped loop with ticks,
 * taps or holds keys, reads or sets GameCanvas fields by reflection, and checks screens, counters
 * and painted pixels. The screen numbers seen here are 7 logo, 0 menu, 1 play, 2 help, 3 about, 4
 * game over, 5 high scores, 6 settings and 8 win. Tests that need play start with newGame, which
 * opens menu item 0 and runs four ticks. The last two tests go through the host's MIDlet lifecycle
 * rather than stepping the loop.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing the game lets a player do.
 */
public class GameTest extends GameHarness {

	@Test
	public void startShowsTheLogoFor21TicksThenTheMenu() throws Exception {
		assertSame(canvas, Display.getDisplay(game).getCurrent());
		assertEquals(7, screen());
		assertEquals(0x203060, pixel(64, 64));
		// The count starts from fadeStep as the harness read it when it stopped the loop, so the
		// ticks the real loop ran before the stop count toward the total.
		int ticks = ticksBeforeStop;
		while (screen() == 7) {
			ticks(1);
			ticks++;
		}
		// The logo screen, started by the real loop and then stepped by hand, lasts 22 ticks in
		// all.
		assertEquals(22, ticks);
		assertEquals(0, screen());
		assertEquals(0xC08020, pixel(64, 10));
		assertEquals(0xF0F000, pixel(22, 42));
	}

	@Test
	public void menuCursorMovesClampedAndOpensItems() throws Exception {
		// UP at cursor 0 stays at 0 and eight DOWNs stop at 5, so the cursor is clamped to items 0
		// to 5; the four UPs then leave it at 1.
		toMenu();
		tap(UP);
		assertEquals(0, (int) get("cursor"));
		for (int i = 0; i < 8; i++) {
			tap(DOWN);
		}
		assertEquals(5, (int) get("cursor"));
		for (int i = 0; i < 4; i++) {
			tap(UP);
		}
		tap(LEFT_SOFT);
		assertEquals(2, screen());
		tap(RIGHT_SOFT);
		// After RIGHT_SOFT leaves help, counting four DOWNs from the top reaches the high-score
		// item.
		openMenuItem(4);
		assertEquals(5, screen());
	}

	@Test
	public void newGameStartsStageOne() throws Exception {
		// Menu item 0 starts stage 1 at once, with no ticks, at 19,100 with 15 health, 3 lives and
		// 2 bombs; after 20 ticks the player is at y 101 and respawnTimer has fallen to 98.
		openMenuItem(0);
		assertEquals(1, screen());
		assertEquals(1, (int) getStatic(GameCanvas.class, "stage"));
		assertEquals(19, (int) get("playerX"));
		assertEquals(100, (int) get("playerY"));
		assertEquals(15, (int) get("health"));
		assertEquals(3, (int) get("lives"));
		assertEquals(2, (int) get("bombs"));
		assertEquals(0, (int) get("score"));
		ticks(20);
		assertEquals(101, (int) get("playerY"));
		assertEquals(98, (int) get("respawnTimer"));
		assertEquals(0xFF0000, pixel(5, 17));
		Thread loop = new Thread(canvas::runGameLoop);
		loop.start();
		Thread.sleep(150);
		canvas.stopGameLoop();
		loop.join();
		Object music = get("music");
		assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, ((com.nokia.mid.sound.Sound) music).getState());
	}

	@Test
	public void moveWalksClimbsStopsJumpsAndCrouches() throws Exception {
		// Holding LEFT for 3 ticks moves x from 19 to 13; a single tick with RIGHT held then adds
		// 8.
		newGame();
		int y = get("playerY");
		hold(LEFT, 3);
		assertEquals(13, (int) get("playerX"));
		int x = get("playerX");
		canvas.keyPressed(RIGHT);
		ticks(1);
		assertEquals(x + 8, (int) get("playerX"));
		int far = get("layer2Offset");
		// Walking right until y changes finds the step, which lifts the player 8 pixels; ten more
		// ticks carry the player off it and back down to y.
		while ((int) get("playerY") == y) {
			ticks(1);
		}
		assertEquals(y - 8, (int) get("playerY"));
		ticks(10);
		canvas.keyReleased(RIGHT);
		ticks(1);
		assertEquals(y, (int) get("playerY"));
		int cameraX = get("cameraX");
		assertTrue(cameraX > 0);
		// The far layer scrolls at a quarter of the camera: a cameraX of 40 would give 10.
		assertEquals(cameraX >> 2, (int) get("layer1Offset"));
		assertTrue((int) get("layer2Offset") > far);
		// '*' jumps: after 3 ticks the player is more than 40 pixels up, and after 12 more ticks
		// the player has landed back at y.
		tap('*');
		ticks(3);
		assertTrue((int) get("playerY") < y - 40);
		ticks(12);
		assertEquals(y, (int) get("playerY"));
		// DOWN crouches, showing animId 3, and UP stands the player back up at 0.
		tap(DOWN);
		ticks(1);
		assertEquals(3, (int) get("animId"));
		tap(UP);
		ticks(1);
		assertEquals(0, (int) get("animId"));
	}

	@Test
	public void swordBreaksACrateAndKillsAnEnemy() throws Exception {
		newGame();
		// Three ticks holding '9' swing the sword at the nearest crate, leaving 3 crates and a
		// kind 0 drop at x 56 with a kind 0 effect.
		hold('9', 3);
		assertEquals(3, ((Vector) get("crates")).size());
		int[] drop = (int[]) ((Vector) get("pickups")).firstElement();
		assertEquals(56, drop[0]);
		assertEquals(0, drop[2]);
		assertTrue(hasEffect(0));
		int[] ogre = enemy(0);
		// Placing the ogre 16 pixels ahead at the player's height puts it in reach: the first hit
		// scores 100 and sets ogre[6] to 3, the second scores 150 more and sets it to 5, and four
		// ticks later the ogre is gone.
		ogre[2] = (int) get("playerX") + 16;
		ogre[3] = get("playerY");
		hold('9', 3);
		assertEquals(100, (int) get("score"));
		assertEquals(3, ogre[6]);
		hold('9', 3);
		assertEquals(250, (int) get("score"));
		assertEquals(5, ogre[6]);
		assertTrue(hasEffect(1) && hasEffect(2));
		ticks(4);
		assertNull(enemy(0));
	}

	/**
	 * Scans the effects list for an entry whose first slot is kind; an empty list gives false.
	 */
	boolean hasEffect(int kind) throws Exception {
		for (Object o : (Vector) get("effects")) {
			if (((int[]) o)[0] == kind) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void specialCostsABombAndHitsWhatItMeets() throws Exception {
		// A kind 0 enemy at 60,101 stands in the path of the special shot.
		newGame();
		Vector bullets = get("bullets");
		call("addEnemy", 0, 60, 101);
		// Holding '0' for 2 ticks spends one bomb and fires a kind 1 shot from x 61; on the next
		// tick it hits the enemy for 60 points, sets shot[5] to 1, and leaves the crates
		// untouched.
		hold('0', 2);
		assertEquals(1, (int) get("bombs"));
		int[] shot = (int[]) bullets.firstElement();
		assertEquals(1, shot[0]);
		assertEquals(61, shot[1]);
		ticks(1);
		assertEquals(3, ((Vector) get("crates")).size());
		assertEquals(60, (int) get("score"));
		assertEquals(1, shot[5]);
		ticks(4);
		assertTrue(bullets.isEmpty());
		// After turning left, the shot starts at x 7 and likewise sets shot[5] to 1 on its first
		// tick.
		hold(LEFT, 1);
		hold('0', 2);
		shot = (int[]) bullets.firstElement();
		ticks(1);
		assertEquals(1, shot[5]);
		assertEquals(7, shot[1]);
		ticks(4);
		set("bombs", 0);
		// With no bombs left, holding '0' fires nothing.
		hold('0', 3);
		assertTrue(bullets.isEmpty());
	}

	@Test
	public void pickupsRestoreHealthAndAddLifeBombAndScore() throws Exception {
		// Starting at 5 health, walking right with the sword held for 20 ticks breaks every crate
		// and collects every drop: health is back to 15, plus one life, one bomb and 200 points,
		// and a popup shows the 200.
		newGame();
		set("health", 5);
		canvas.keyPressed(RIGHT);
		canvas.keyPressed('9');
		ticks(20);
		assertTrue(((Vector) get("crates")).isEmpty());
		assertTrue(((Vector) get("pickups")).isEmpty());
		assertEquals(15, (int) get("health"));
		assertEquals(4, (int) get("lives"));
		assertEquals(3, (int) get("bombs"));
		assertEquals(200, (int) get("score"));
		assertEquals(200, ((int[]) ((Vector) get("popups")).firstElement())[2]);
	}

	@Test
	public void enemiesActByKind() throws Exception {
		newGame();
		Vector enemies = get("enemies");
		int x = get("playerX");
		enemies.removeAllElements();
		// A kind 0 enemy 40 pixels ahead moves away, so its x grows.
		call("addEnemy", 0, x + 40, 101);
		ticks(4);
		int[] e = (int[]) enemies.firstElement();
		int fled = e[2];
		ticks(3);
		assertTrue(e[2] > fled);
		enemies.removeAllElements();
		// A kind 1 enemy 20 pixels ahead costs 2 health within 6 ticks, 15 to 13.
		call("addEnemy", 1, x + 20, 101);
		ticks(6);
		assertEquals(13, (int) get("health"));
		enemies.removeAllElements();
		// A kind 2 enemy placed at y 92 costs 2 more health within 12 ticks.
		call("addEnemy", 2, x + 40, 92);
		ticks(12);
		assertEquals(11, (int) get("health"));
		enemies.removeAllElements();
		// A kind 3 enemy 60 pixels ahead steps 2 pixels closer in 2 ticks, fires a kind 0 bullet,
		// and has cost 2 more health 18 ticks later.
		call("addEnemy", 3, x + 60, 101);
		ticks(2);
		e = (int[]) enemies.firstElement();
		assertEquals(x + 58, e[2]);
		assertEquals(0, ((int[]) ((Vector) get("bullets")).lastElement())[0]);
		ticks(18);
		assertEquals(9, (int) get("health"));
		// a hit kind 3 enemy blinks alone: the enemies drawn after it still show
		enemies.removeAllElements();
		call("addEnemy", 1, x + 20, 101);
		call("addEnemy", 3, x + 40, 101);
		set("flashTimer", 2);
		assertTrue(shows(0xC03030));
	}

	@Test
	public void deathRespawnsAtTheCheckpointForALife() throws Exception {
		newGame();
		set("health", 2);
		Vector enemies = get("enemies");
		enemies.removeAllElements();
		call("addEnemy", 1, (int) get("playerX") + 20, 101);
		ticks(4);
		assertEquals(6, (int) get("animId"));
		// Losing the life resets health to 15 and bombs to 2 and puts the player at checkpointY
		// minus 100.
		while ((int) get("lives") == 3) {
			ticks(1);
		}
		assertEquals(15, (int) get("health"));
		assertEquals(2, (int) get("bombs"));
		assertEquals((int) get("checkpointY") - 100, (int) get("playerY"));
		enemies.removeAllElements();
		set("playerY", 200);
		ticks(1);
		assertEquals(1, (int) get("lives"));
		set("respawnTimer", 0);
		ticks(1);
		assertEquals(0, (int) get("lives"));
		assertEquals(99, (int) get("respawnTimer"));
		ticks(12);
		set("score", 4950);
		call("addEnemy", 1, (int) get("playerX") + 16, (int) get("playerY"));
		hold('9', 3);
		assertEquals(5050, (int) get("score"));
		assertEquals(1, (int) get("lives"));
	}

	@Test
	public void theMapsRightEndLoadsTheStageItNames() throws Exception {
		newGame();
		set("playerX", 750);
		hold(RIGHT, 3);
		ticks(1);
		assertEquals(8, (int) getStatic(GameCanvas.class, "stage"));
		assertEquals(9, (int) get("playerX"));
		assertEquals(32, (int) getStatic(GameCanvas.class, "mapWidth"));
		assertEquals(3, ((int[]) ((Vector) get("enemies")).firstElement())[0]);
	}

	@Test
	public void killingTheBossOnStageEightWinsAndSavesTheScore() throws Exception {
		newGame();
		set("playerX", 760);
		hold(RIGHT, 2);
		int[] boss = enemy(3);
		boss[2] = (int) get("playerX") + 16;
		boss[8] = 1;
		hold('9', 3);
		assertEquals(5, boss[6]);
		// The boss's death, with boss[6] at 5, ends play on the win screen with 220 points, which
		// are stored first in the score list.
		while (screen() == 1) {
			ticks(1);
		}
		assertEquals(8, screen());
		int score = get("score");
		assertEquals(220, score);
		assertEquals(score, storedScores()[0]);
		// A SELECT straight away is ignored; after 21 painted frames, SELECT returns to the menu.
		tap(SELECT);
		assertEquals(8, screen());
		for (int i = 0; i < 21; i++) {
			paint();
		}
		tap(SELECT);
		assertEquals(0, screen());
	}

	@Test
	public void noLivesLeftEndsTheGameAndSavesTheScore() throws Exception {
		newGame();
		set("lives", 0);
		set("score", 700);
		set("respawnTimer", 0);
		ticks(2);
		assertEquals(4, screen());
		assertEquals(700, storedScores()[0]);
		for (int i = 0; i < 21; i++) {
			paint();
		}
		tap(SELECT);
		assertEquals(0, screen());
		openMenuItem(4);
		assertEquals(700, ((int[]) get("scores"))[0]);
	}

	@Test
	public void pauseMenuStopsTheWorldAndResumesOrReturns() throws Exception {
		newGame();
		int[] ogre = enemy(2);
		int x = ogre[2];
		// LEFT_SOFT opens the pause menu; while it is open, five ticks with RIGHT held move
		// neither the player nor the ogre.
		tap(LEFT_SOFT);
		assertTrue((boolean) get("subMenuOpen"));
		canvas.keyPressed(RIGHT);
		ticks(5);
		canvas.keyReleased(RIGHT);
		assertEquals(19, (int) get("playerX"));
		assertEquals(x, ogre[2]);
		tap(SELECT);
		assertFalse((boolean) get("subMenuOpen"));
		// hideNotify, sent by the host when the canvas is hidden, opens the pause menu again; its
		// second item and one tick lead back to the menu.
		canvas.hideNotify();
		assertTrue((boolean) get("subMenuOpen"));
		tap(DOWN);
		tap(SELECT);
		ticks(1);
		assertEquals(0, screen());
	}

	@Test
	public void helpHasTwoPages() throws Exception {
		openMenuItem(1);
		assertEquals(2, screen());
		// Help turns a page on a DOWN held for one tick and back on UP.
		hold(DOWN, 1);
		assertEquals(1, (int) get("helpPage"));
		hold(UP, 1);
		assertEquals(0, (int) get("helpPage"));
		tap(RIGHT_SOFT);
		assertEquals(0, screen());
	}

	@Test
	public void aboutHasTwoPages() throws Exception {
		openMenuItem(2);
		assertEquals(3, screen());
		// About pages are turned here with the key held for two ticks.
		hold(DOWN, 2);
		assertEquals(1, (int) get("aboutPage"));
		hold(UP, 2);
		assertEquals(0, (int) get("aboutPage"));
		tap(RIGHT_SOFT);
		assertEquals(0, screen());
	}

	@Test
	public void settingsFlipTheSoundOncePerPress() throws Exception {
		openMenuItem(3);
		assertEquals(6, screen());
		// Holding RIGHT for 3 ticks flips the sound once, not once per tick, and LEFT flips it
		// back; leaving with LEFT_SOFT keeps the setting.
		hold(RIGHT, 3);
		assertFalse((boolean) get("soundOn"));
		hold(LEFT, 3);
		assertTrue((boolean) get("soundOn"));
		tap(LEFT_SOFT);
		assertEquals(0, screen());
		assertTrue((boolean) get("soundOn"));
	}

	@Test
	public void highScoresShowTheStoredScoresBestFirst() throws Exception {
		// Writes one record to the highmark store holding eight big-endian ints, 800 down to 100,
		// 32 bytes in all, before the screen reads it.
		RecordStore store = RecordStore.openRecordStore("highmark", true);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		for (int i = 8; i > 0; i--) {
			out.writeInt(i * 100);
		}
		store.addRecord(bytes.toByteArray(), 0, 32);
		store.closeRecordStore();
		openMenuItem(4);
		assertEquals(5, screen());
		assertArrayEquals(new int[] { 800, 700, 600, 500, 400, 300, 200, 100 }, (int[]) get("scores"));
		assertTrue(shows(0xFFE080));
		tap(RIGHT_SOFT);
		assertEquals(0, screen());
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		// Picks the exit item, then startApp runs the loop again; the test waits up to 200 times 5
		// ms for the MIDlet to stop being current.
		openMenuItem(5);
		MIDletBridge.getMIDletAccess(game).startApp();
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == game; i++) {
			Thread.sleep(5);
		}
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}

	@Test(timeout = 10000)
	public void hostPauseStopsTheLoopAndStartRunsItAgain() throws Exception {
		// Runs twice, to check that a restart after a pause works again.
		for (int run = 0; run < 2; run++) {
			int step = get("fadeStep");
			long start = System.currentTimeMillis();
			MIDletBridge.getMIDletAccess(game).startApp();
			awaitLoop();
			// Paused and started again before the loop has seen the pause: one loop runs on.
			MIDletBridge.getMIDletAccess(game).pauseApp();
			MIDletBridge.getMIDletAccess(game).startApp();
			Thread.sleep(450);
			assertTrue((boolean) getStatic(GameCanvas.class, "running"));
			MIDletBridge.getMIDletAccess(game).pauseApp();
			// Locking the MIDlet waits until the loop's thread, which holds that lock, has ended,
			// so fadeStep is final when read.
			synchronized (game) {
				int ticks = (int) get("fadeStep") - step;
				assertTrue(ticks > 2);
				// The tick count is bounded by the elapsed time at one tick per 100 ms plus 2:
				// after 460 ms, at most 6 ticks.
				assertTrue(ticks <= (System.currentTimeMillis() - start) / 100 + 2);
			}
			assertSame(game, MIDletBridge.getCurrentMIDlet());
		}
	}
}
