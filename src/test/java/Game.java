import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in this JVM on MicroEmulator's headless host and presses its keys through
 * GameCanvas.instance, as the device would. Each test class runs in a JVM of its own.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
	static final int POUND = Canvas.KEY_POUND;

	/** Everything the game printed since start, such as the vibration stand-in's lines. */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private Game() {}

	/** Starts the MIDlet and waits for the first-run language menu, passing the intro's logos quickly. */
	static void start()
	{
		launch();
		waitUntil("the language menu opens", () -> {
			GameMode.introStartTime = 0;
			return GameMode.currentState == 1;
		});
		settle();
	}

	/** Starts the MIDlet and waits for its intro. */
	static void launch()
	{
		System.setOut(new PrintStream(out, true));
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
		waitUntil("the intro runs", () -> Main.currentMode instanceof GameMode && GameMode.currentState == 0);
	}

	/** From the start, chooses the first language and the loudest volume, then waits for the main menu. */
	static void toMainMenu()
	{
		start();
		press(FIRE);
		waitForState(2);
		press(FIRE);
		waitForState(5);
	}

	/** From the start, a new career through Play, both choices and the story pages, to the guided-run question. */
	static void toGuidedRunQuestion()
	{
		toMainMenu();
		press(FIRE);
		waitForState(14);
		press(FIRE, 2);
		waitForState(15);
		waitUntil("the story asks about the guided run", () -> {
			if (OptionMenu.optionIds == GameMode.stateOptionIds[10])
				return true;
			press(FIRE);
			return false;
		});
		settle();
	}

	/** Presses and holds a key for a few ticks, then lets it go. */
	static void press(int keyCode)
	{
		GameCanvas.instance.keyPressed(keyCode);
		sleep(150);
		GameCanvas.instance.keyReleased(keyCode);
		sleep(100);
	}

	static void press(int keyCode, int times)
	{
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	/**
	 * Holds a key until the condition holds, for what acts on the loop's ticks while the key is
	 * down rather than on the press, then lets it go.
	 */
	static void hold(int keyCode, BooleanSupplier condition)
	{
		GameCanvas.instance.keyPressed(keyCode);
		try
		{
			waitUntil("the held key acts", condition, 900);
		}
		finally
		{
			GameCanvas.instance.keyReleased(keyCode);
			sleep(100);
		}
	}

	/** Waits until the menu has reached the state and its wipes and fades are over. */
	static void waitForState(int state)
	{
		waitUntil("menu state " + state, () -> Main.currentMode instanceof GameMode && GameMode.currentState == state
				&& GameMode.pendingState == state);
		settle();
	}

	/** Waits until the loop has taken up the queued mode and no wipe or fade holds the input back. */
	static void settle()
	{
		waitUntil("input is taken", () -> Main.modeCount == 0 && Main.modeStackChanged
				&& GameMode.transitionTimer <= 0 && GameMode.fadeTimer <= 0);
		sleep(100);
	}

	/** Saves a career whose last won stage is savedStage, then chooses Play and Continue. */
	static void continueCareerFrom(int savedStage)
	{
		toMainMenu();
		byte[] record = {(byte) savedStage, 0, 0, 1, 'A', 1, 'B'};
		System.arraycopy(record, 0, Main.saveBuffer, 0, record.length);
		Main.writeRecord("PT2", record.length);
		continueCareer();
	}

	/** From the main menu with a saved career, chooses Play and Continue and waits for the briefing. */
	static void continueCareer()
	{
		press(FIRE);
		waitForState(6);
		press(DOWN);
		press(FIRE);
		waitUntil("the briefing takes keys", () -> Main.currentMode instanceof GameMode2 && Main.modeStackChanged
				&& GameMode2.stage == 1 && GameMode2.flashTimer == 0);
	}

	/** From the briefing, through the summary and the countdown, until the horse runs. */
	static void toRacing()
	{
		press(FIRE);
		press(FIRE);
		waitUntil("the horse runs", () -> GameMode2.stage == 3 && GameMode2.phase == 3
				&& GameMode2.racerKind[0] == 1, 8000);
	}

	/** Runs change between two loop ticks, while the loop holds. */
	static void betweenTicks(Runnable change)
	{
		Main.ms_bRequestPause = true;
		waitUntil("the loop holds", () -> Main.ms_bPausado, 1000);
		change.run();
		Main.ms_bRequestUnpause = true;
		waitUntil("the loop runs", () -> !Main.ms_bPausado, 1000);
	}

	/** Moves the player, and the camera with it, to track position x. */
	static void moveTo(int x)
	{
		betweenTicks(() -> {
			int d = x - GameMode2.racerX[0];
			GameMode2.racerX[0] += d;
			GameMode2.cameraX += d;
			GameMode2.nextCameraX += d;
		});
	}

	static void waitUntil(String what, BooleanSupplier condition)
	{
		waitUntil(what, condition, 20000);
	}

	static void waitUntil(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for: " + what);
			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
