/*
 * Checks GameCanvas's rules one private method at a time, calling tileAt, checkLanding,
 * updateCamera and others by reflection after setting fields to a chosen state. Most tests first
 * run newGame so that stage 1's map, crates and enemies are loaded; loadLevel 8 switches to the
 * last stage where a test needs it. Expected values are worked out from the shipped stage data and
 * from GameHarness's 128 by 128 screen.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the player's actions rest on, each group on the shipped stage 1 unless it says otherwise.
 */
public class RulesTest extends GameHarness {

	/**
	 * Unboxes tileAt's result; -1 means outside the map.
	 */
	int tile(int col, int row) throws Exception {
		return (int) call("tileAt", col, row);
	}

	@Test
	public void tileLookupReadsBothNibblesAndOffMapAsMinusOne() throws Exception {
		newGame();
		assertEquals(1, tile(0, 6));
		assertEquals(0, tile(1, 6));
		assertEquals(1, tile(31, 13));
		assertEquals(0, tile(32, 13));
		assertEquals(2, tile(40, 9));
		assertEquals(2, tile(47, 9));
		assertEquals(-1, tile(-1, 14));
		assertEquals(-1, tile(96, 14));
		assertEquals(-1, tile(0, 16));
		assertEquals(-1, tile(0, -1));
	}

	@Test
	public void landingSnapsTheFeetToTheFloorTop() throws Exception {
		// Falling at y 90 with velocityY 200 lands and snaps the feet to 101, and checkpointY
		// becomes 90.
		newGame();
		set("playerY", 90);
		set("velocityY", 200);
		assertTrue((boolean) call("checkLanding"));
		assertEquals(101, (int) get("playerY"));
		assertEquals(90, (int) get("checkpointY"));
		set("velocityY", -10);
		assertFalse((boolean) call("checkLanding"));
		set("velocityY", 0);
		set("playerY", 20);
		assertFalse((boolean) call("checkLanding"));
		// one foot on the ledge's edge lands without moving the checkpoint
		set("playerX", 318);
		set("playerY", 60);
		set("velocityY", 50);
		assertTrue((boolean) call("checkLanding"));
		assertEquals(61, (int) get("playerY"));
		assertEquals(90, (int) get("checkpointY"));
	}

	/**
	 * From x 186, stepForward climbs the step, moving up 8 to y 93 and on 8 to x 194; from x 250
	 * it drops back to 101. Facing left at x 17, the player meets the wall and is pushed back to
	 * 13.
	 */
	@Test
	public void stepsClimbAndDropAndWallsStop() throws Exception {
		newGame();
		set("playerX", 186);
		call("stepForward");
		assertEquals(93, (int) get("playerY"));
		assertEquals(194, (int) get("playerX"));
		set("playerX", 250);
		call("stepForward");
		assertEquals(101, (int) get("playerY"));
		set("facing", -1);
		set("playerX", 17);
		assertTrue((boolean) call("hitsWall"));
		assertEquals(13, (int) get("playerX"));
		// tile 2 never blocks sideways
		set("facing", 1);
		set("playerX", 310);
		set("playerY", 70);
		set("cameraX", 250);
		assertFalse((boolean) call("hitsWall"));
		// nor can the player walk left out of the view
		set("facing", -1);
		set("playerX", 260);
		// With the camera at 250, x 260 facing left is the view's left edge and counts as a wall.
		assertTrue((boolean) call("hitsWall"));
	}

	@Test
	public void cameraStaysOnTheMapAndOnlyMovesRightBeforeStageEight() throws Exception {
		newGame();
		assertEquals(0, (int) get("cameraX"));
		set("playerX", 760);
		call("centerCamera");
		assertEquals(640, (int) get("cameraX"));
		assertEquals(0, (int) get("cameraY"));
		set("cameraX", 100);
		set("playerX", 100);
		// Outside stage 8 the camera never moves left: a player at 100 leaves it at 100, and a
		// player at 300 pulls it to 258.
		call("updateCamera");
		assertEquals(100, (int) get("cameraX"));
		set("playerX", 300);
		call("updateCamera");
		assertEquals(258, (int) get("cameraX"));
		set("playerX", 1000);
		call("updateCamera");
		assertEquals(640, (int) get("cameraX"));
		// stage 8 eases toward a lead, but never trails by more than 100 pixels
		call("loadLevel", 8);
		set("cameraX", 0);
		set("playerX", 9);
		set("facing", 1);
		// On stage 8, a player at 9 facing right leaves the camera at 0, and a player at 250 moves
		// it to 107.
		call("updateCamera");
		assertEquals(0, (int) get("cameraX"));
		set("playerX", 250);
		call("updateCamera");
		assertEquals(107, (int) get("cameraX"));
	}

	@Test
	public void anExtraLifeComesAtEach5000Points() throws Exception {
		newGame();
		// 4900 points earn no life; 200 more reach 5100 and add one; a single 10000 reaches 15100
		// and adds one more, to 5.
		call("addScore", 4900);
		assertEquals(3, (int) get("lives"));
		call("addScore", 200);
		assertEquals(4, (int) get("lives"));
		call("addScore", 10000);
		assertEquals(15100, (int) get("score"));
		assertEquals(5, (int) get("lives"));
	}

	@Test
	public void damageStartsTheHurtBlinkThatIgnoresFurtherBlows() throws Exception {
		newGame();
		// A 3-point blow takes health from 15 to 12 and sets hurtTimer to 5; a second blow while
		// that timer runs is ignored, and a 0-point blow starts no timer.
		call("damagePlayer", 3);
		assertEquals(12, (int) get("health"));
		assertEquals(5, (int) get("hurtTimer"));
		call("damagePlayer", 3);
		assertEquals(12, (int) get("health"));
		set("hurtTimer", 0);
		call("damagePlayer", 0);
		assertEquals(0, (int) get("hurtTimer"));
		set("hurtTimer", 2);
		// With hurtTimer at 2, successive paints hide the hero's colour 0x3060E0 and then show it.
		assertFalse(shows(0x3060E0));
		assertTrue(shows(0x3060E0));
		// A blow of 12 at 12 health kills: animId 6, and the 0xF00 bits of stateBits hold 1024.
		call("damagePlayer", 12);
		assertEquals(6, (int) get("animId"));
		assertEquals(1024, (int) get("stateBits") & 0xF00);
	}

	@Test
	public void highScoresMergeBestFirstAndKeepEight() throws Exception {
		// The nine saved scores keep the best eight in descending order, so 5 is dropped.
		for (int score : new int[] { 5, 90, 10, 70, 30, 80, 20, 60, 40 }) {
			call("saveHighScore", score);
		}
		assertArrayEquals(new int[] { 90, 80, 70, 60, 40, 30, 20, 10 }, (int[]) call("readScores"));
	}

	@Test
	public void keyCodesMapToMasks() throws Exception {
		// Soft keys map to 1 and 2, the arrows and the digit keys 2, 4, 6 and 8 to the same four
		// masks, '9' and the centre key to 64, '0' to 256, and '*' and '#' both to 128; '1' and
		// 'a' give 0.
		int[][] pairs = { { -1, 16 }, { -2, 32 }, { -3, 4 }, { -4, 8 }, { -5, 64 }, { -6, 1 }, { -7, 2 },
				{ '2', 16 }, { '4', 4 }, { '6', 8 }, { '8', 32 }, { '9', 64 }, { '0', 256 }, { '*', 128 },
				{ '#', 128 }, { '1', 0 }, { 'a', 0 } };
		for (int[] pair : pairs) {
			assertEquals(pair[1], (int) call("keyCodeToMask", pair[0]));
		}
		// Held masks are ORed: '6' and '0' give 8 | 256 = 264, and releasing '6' clears only its
		// 8.
		canvas.keyPressed('6');
		canvas.keyPressed('0');
		assertEquals(264, (int) getStatic(GameCanvas.class, "heldKeys"));
		canvas.keyReleased('6');
		assertEquals(256, (int) getStatic(GameCanvas.class, "heldKeys"));
	}

	@Test
	public void valuesAreReadLittleEndianAndSigned() throws Exception {
		// Low byte first: FE FF gives 0xFFFE, read as -2, and 10 01 gives 0x0110 = 272; a byte of
		// FF reads as -1.
		assertEquals(-2, (int) call("readShort", new ByteArrayInputStream(new byte[] { (byte) 0xFE, (byte) 0xFF })));
		assertEquals(272, (int) call("readShort", new ByteArrayInputStream(new byte[] { 0x10, 0x01 })));
		assertEquals(-1, (byte) call("readByte", new ByteArrayInputStream(new byte[] { (byte) 0xFF })));
		assertEquals(127, (byte) call("readByte", new ByteArrayInputStream(new byte[] { 0x7F })));
		// /game.bin holds 8 resources.
		assertEquals(8, (int) call("readResourceCount", "/game.bin"));
	}

	@Test
	public void eachResourceIsReadIntoItsTables() throws Exception {
		newGame();
		// Checks samples of each table filled from the resources: UI image sizes with slot 0
		// empty, the hero's sheet and frames, per-kind enemy stats whose slot 4 equals the kind,
		// bullet and animation info, and 27 bytes of music.
		Image[] ui = get("uiImages");
		assertEquals(50, ui[2].getWidth());
		assertEquals(19, ui[7].getHeight());
		assertNull(ui[0]);
		Image sheet = get("heroSheet");
		assertEquals(32, sheet.getWidth());
		short[][][] hero = get("heroFrames");
		assertEquals(7, hero.length);
		assertEquals(3, hero[2].length);
		assertEquals(24, hero[2][1][13]);
		int[][] stats = get("enemyStats");
		for (int kind = 0; kind < 4; kind++) {
			assertEquals(kind, stats[kind][4]);
		}
		assertEquals(-1, stats[1][13]);
		int[][][][] frames = get("enemyFrames");
		assertEquals(3, frames[1][2].length);
		assertEquals(8, frames[1][2][1][13]);
		int[][] shots = get("bulletInfo");
		assertEquals(8, shots[1][11]);
		assertEquals(16, shots[1][15]);
		assertEquals(3, shots[1][6]);
		int[][] movies = get("animInfo");
		assertEquals(16, movies[0][3]);
		assertEquals(8, movies[2][3]);
		assertEquals(27, ((byte[]) get("musicData")).length);
		// stage 1
		assertEquals(96, (int) getStatic(GameCanvas.class, "mapWidth"));
		assertEquals(8, (int) getStatic(GameCanvas.class, "nextStage"));
		assertEquals(15, (int) get("backObjectCount"));
		// The last of the 15 back objects, and the first crate, resting at y 96 with a size of 16
		// by 16.
		assertArrayEquals(new int[] { 0, 48, 16, 112, 90, 2 }, ((int[][]) get("mapObjects"))[14]);
		assertArrayEquals(new int[] { 3, 48, 96, 16, 16, 0, 0, 0, 1 }, (int[]) ((Vector) get("crates")).firstElement());
		int[] walker = enemy(1);
		assertEquals(420, walker[2]);
		assertEquals(1, (int) get("layer1Index"));
		assertEquals(-1, (int) get("layer0Index"));
		// stage 8
		call("loadLevel", 8);
		assertEquals(32, (int) getStatic(GameCanvas.class, "mapWidth"));
		assertEquals(0, (int) getStatic(GameCanvas.class, "nextStage"));
		assertEquals(0, (int) get("layer0Index"));
		assertEquals(1, ((Vector) get("enemies")).size());
		assertEquals(200, enemy(3)[2]);
	}

	@Test
	public void cratesAndPickupsSettleOnTheFloorAndOnEachOther() throws Exception {
		newGame();
		// A copy of the first crate is dropped from y 40; 20 settle passes rest the lower one on
		// the floor at 96 and the upper one on top of it at 80, 16 higher.
		Vector crates = get("crates");
		int[] lower = (int[]) crates.firstElement();
		int[] upper = lower.clone();
		upper[2] = 40;
		crates.addElement(upper);
		for (int i = 0; i < 20; i++) {
			call("settleCrates");
		}
		assertEquals(96, lower[2]);
		assertEquals(80, upper[2]);
		call("addPickup", 200, 50, 3, 0);
		for (int i = 0; i < 20; i++) {
			call("snapPickups");
		}
		// x 200 is over the step, whose top is at 104
		assertEquals(104, ((int[]) ((Vector) get("pickups")).firstElement())[1]);
	}

	@Test
	public void walkersStopAtLedgeEnds() throws Exception {
		newGame();
		// A walker on the ledge at x 380 facing right is blocked at the ledge's end, at 350 it is
		// not, and turned to face left at 324 it is blocked at the other end.
		call("addEnemy", 1, 380, 61);
		int[] walker = (int[]) ((Vector) get("enemies")).lastElement();
		assertTrue((boolean) call("enemyBlockedAhead", walker));
		walker[2] = 350;
		assertFalse((boolean) call("enemyBlockedAhead", walker));
		walker[5] = -1;
		walker[2] = 324;
		assertTrue((boolean) call("enemyBlockedAhead", walker));
	}

	@Test
	public void effectsPlayOnceLoopOrLiveUntilOffScreen() throws Exception {
		newGame();
		Vector effects = get("effects");
		effects.removeAllElements();
		// After 4 updates one of the three effects has ended, and after 30 more only the kind 3
		// effect is left.
		call("addEffect", 0, 60, 100, 0, 0, 0, 0, -1, 0);
		call("addEffect", 3, 60, 100, 0, 0, 0, 0, -1, 1);
		call("addEffect", 2, 60, 100, 400, -300, 0, 100, -1, 2);
		for (int i = 0; i < 4; i++) {
			call("updateEffects");
		}
		assertEquals(2, effects.size());
		for (int i = 0; i < 30; i++) {
			call("updateEffects");
		}
		assertEquals(1, effects.size());
		assertEquals(3, ((int[]) effects.firstElement())[0]);
	}

	@Test
	public void theCountdownBlinksTwoTicksOnAndTwoOffAtTenOrBelow() throws Exception {
		newGame();
		// Above ten, the countdown at pixel 60,14 is drawn on every tick.
		String shown = "";
		for (int i = 0; i < 4; i++) {
			ticks(1);
			shown += pixel(60, 14) == 0xFFE080 ? "1" : "0";
		}
		assertEquals("1111", shown);
		set("respawnTimer", 10);
		shown = "";
		for (int i = 0; i < 8; i++) {
			ticks(1);
			shown += pixel(60, 14) == 0xFFE080 ? "1" : "0";
		}
		// At ten or below it blinks with a period of four ticks, two on and two off; any of the
		// four phases passes, since the starting phase depends on the timer.
		assertTrue(shown, shown.equals("11001100") || shown.equals("01100110") || shown.equals("00110011")
				|| shown.equals("10011001"));
	}
}
