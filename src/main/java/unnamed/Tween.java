/*
 * Slides a card between two points over duration, drawing its state at the interpolated position
 * through the active game.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class Tween {	
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public long duration;
	public SaveState state;
	public Stopwatch timer;
	
	public Tween() {
		state = new SaveState();
		timer = new Stopwatch();
		timer.start(0L);
	}
	
	public boolean isRunning() {
		if (timer.isExpired())
			return false;
		return true;
	}
	
	public void draw(Graphics g) {
		long t = timer.getElapsed();
		if (t > duration)
			t = duration;
		// Use fixed point arithmetic
		int frac1000 = (int)((t * 1000L)/duration);
		int deltaX = endX - startX;
		int deltaY = endY - startY;
		int x = startX + (deltaX * frac1000) / 1000;
		int y = startY + (deltaY * frac1000) / 1000;
		GameMidlet.instance.activeGame.drawCard(g, state, x, y);
	}
}
