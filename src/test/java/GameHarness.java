import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the Game MIDlet in MicroEmulator without a display, with an in-memory record store. Each
 * test stops the running loop and then steps the game itself.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	Game game;
	GameCanvas canvas;
	int ticksBeforeStop;

	@Before
	public void launch() throws Exception {
		System.setProperty("java.awt.headless", "true");
		setStatic(GameCanvas.class, "stopRequested", false);
		setStatic(GameCanvas.class, "heldKeys", 0);
		setStatic(GameCanvas.class, "running", false);
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "128", "Game" });
		game = (Game) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) getStatic(Game.class, "canvas");
		awaitLoop();
		stopLoop();
		ticksBeforeStop = get("fadeStep");
	}

	/** A stop before the loop's thread has begun is lost, so this waits until the loop runs. */
	void awaitLoop() throws Exception {
		while (!(boolean) getStatic(GameCanvas.class, "running")) {
			Thread.sleep(5);
		}
	}

	/** Stops the loop and waits until its thread, which holds the MIDlet's lock, has ended. */
	void stopLoop() {
		canvas.stopGameLoop();
		synchronized (game) {
		}
	}

	/** Ends the MIDlet as the host does, so the next launch finds no MIDlet to destroy. */
	@After
	public void destroy() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == game) {
			MIDletBridge.getMIDletAccess(game).destroyApp(true);
			MIDletBridge.notifyDestroyed();
		}
	}

	// ---- helpers ----

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		return field(type, name).get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		field(type, name).set(null, value);
	}

	<T> T get(String name) throws Exception {
		return (T) field(GameCanvas.class, name).get(canvas);
	}

	void set(String name, Object value) throws Exception {
		field(GameCanvas.class, name).set(canvas, value);
	}

	Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(canvas, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	void ticks(int n) {
		for (int i = 0; i < n; i++) {
			canvas.updateScreen();
		}
	}

	void tap(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	void hold(int key, int n) {
		canvas.keyPressed(key);
		ticks(n);
		canvas.keyReleased(key);
	}

	int screen() throws Exception {
		return get("screen");
	}

	/** Paints the canvas into an offscreen image and returns its pixels. */
	int[] paint() {
		Image image = Image.createImage(128, 128);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[128 * 128];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		return rgb;
	}

	int pixel(int x, int y) {
		return paint()[y * 128 + x] & 0xFFFFFF;
	}

	boolean shows(int colour) {
		for (int p : paint()) {
			if ((p & 0xFFFFFF) == colour) {
				return true;
			}
		}
		return false;
	}

	void toMenu() throws Exception {
		while (screen() != 0) {
			ticks(1);
		}
	}

	void openMenuItem(int item) throws Exception {
		toMenu();
		for (int i = 0; i < item; i++) {
			tap(DOWN);
		}
		tap(SELECT);
	}

	void newGame() throws Exception {
		openMenuItem(0);
		ticks(4);
	}

	int[] enemy(int type) throws Exception {
		for (Object o : (Vector) get("enemies")) {
			if (((int[]) o)[0] == type) {
				return (int[]) o;
			}
		}
		return null;
	}

	int[] storedScores() throws Exception {
		return (int[]) call("readScores");
	}
}
