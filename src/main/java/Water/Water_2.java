/*
 * Serves as the application entry point: startApp builds the battle canvas and shows it, and
 * pauseApp clears the canvas's running flag before telling the platform it is paused. quit runs
 * destroyApp and then notifyDestroyed.
 */
package Water;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Water_2 extends MIDlet implements CommandListener {
	private BattleCanvas game; // 主画布
	private Display display = Display.getDisplay(this);
	
	public void initialize() throws MIDletStateChangeException {
	}
	
	public void startApp() throws MIDletStateChangeException {
		// 进入游戏
		game = new BattleCanvas(display,this);
		game.show();
	}
	
	public void pauseApp() {
		game.running = false;
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional) {    
		// Clears the screen first, then calls resetIdle on the canvas.
		display.setCurrent(null);
		game.resetIdle();
	}
	
	
	public void commandAction(Command command, Displayable displayable) {
	}
    
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
