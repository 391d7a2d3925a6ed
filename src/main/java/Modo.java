import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: Main runs init once when the mode is queued and update on each tick;
 * GameCanvas calls paint when it paints and handleInput on each key press.
 */
public abstract class Modo
{
	public abstract void init();

	public abstract void update();

	public abstract void paint(Graphics g);

	public abstract void handleInput();
}
