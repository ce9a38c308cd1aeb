/*
 * Starts the chess application: startApp builds a GameMidlet canvas, attaches ten commands whose
 * labels come from decodeString, registers itself as their listener and shows the canvas.
 * commandAction routes each chosen command either to an information alert or to a GameMidlet
 * method such as newGame, undoMove or saveGame. On exit, destroyApp stops the canvas's search and
 * signals any memory monitor to end.
 */
package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class SpruceChessMidlet extends MIDlet implements CommandListener
{
	MemoryMonitor monitor =null;
	private List list = null;
	private static final String emptyTextA = "";
	private static final String emptyTextB = "";
	/**
	 * Each label comes from decodeString; commandAction matches these instances by reference, so
	 * they must stay the same objects that were added to the canvas.
	 */
	private Command exitCommand = new Command(decodeString(""), Command.OK, 2);
	private Command aboutCommand = new Command(decodeString(""), Command.HELP, 2);
	private Command helpCommand = new Command(decodeString(""), Command.HELP, 2);
	private Command newGameCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command redoCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command undoCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command saveCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command loadCommand = new Command(decodeString(""), Command.SCREEN, 2);
	private Command levelCommand = new Command(decodeString(emptyTextA), Command.SCREEN, 2);
	private Command sideCommand = new Command(decodeString(emptyTextB), Command.SCREEN, 2);

	private Display display;
	private GameMidlet canvas;
	private Alert aboutAlert;
	private Alert helpAlert;

	public SpruceChessMidlet()
	{
		// Both alerts have a null image and are built once here, then reused each time about or
		// help is chosen.
		aboutAlert = new Alert(decodeString(""), decodeString(""), null, AlertType.INFO);
		helpAlert = new Alert(decodeString(""), decodeString(""), null, AlertType.INFO);
		// The counter on GameMidlet is bumped only while the debug flag is set.
		if (DebugLog.debug) GameMidlet.debugCounter++;		
	}


	/**
	 * called when it is time to start MIDlet operation 
	 */
	public void startApp()
	{
		display = Display.getDisplay(this);

		// A fresh canvas is created on every startApp call, and all ten commands are attached
		// before the listener is set and the canvas is shown.
		canvas = new GameMidlet(this);
		canvas.addCommand(exitCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(newGameCommand);
		canvas.addCommand(undoCommand);
		canvas.addCommand(redoCommand);
		canvas.addCommand(saveCommand);
		canvas.addCommand(loadCommand);
		canvas.addCommand(levelCommand);
		canvas.addCommand(sideCommand);
		canvas.setCommandListener(this);	

		display.setCurrent(canvas);
	}

	/**
	 * called when the MIDlet is temporarily paused 
	 */	
	public void pauseApp()
	{
	}

	/**
	 * called when a command is selected 
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == exitCommand)
		{
			// Cleanup runs first because the platform does not call destroyApp after
			// notifyDestroyed.
			destroyApp(false);
			notifyDestroyed();
		}else if(command == aboutCommand)
		{
			// The two-argument setCurrent shows the alert and returns to the canvas once it is
			// dismissed.
			Display.getDisplay(this).setCurrent(aboutAlert,canvas);
		}else if (command == helpCommand)
		{
			Display.getDisplay(this).setCurrent(helpAlert,canvas);
		}
		else if (command == newGameCommand)
		{
			canvas.newGame();
		}
		else if (command == undoCommand)
		{
			canvas.undoMove();
		}
		else if (command == redoCommand)
		{
			canvas.redoMove();
		}
		else if (command == saveCommand)
		{
			canvas.saveGame();
		}
		else if (command == loadCommand)
		{
			canvas.loadGame();
		}
		else if (command == levelCommand)
		{
			canvas.showLevelScreen();
		}
		else if (command == sideCommand)
		{
			canvas.showMenu();
		}
	}
	/**
	 * called before MIDlet is terminated 
	 */
	public void destroyApp(boolean unconditional)
	{
		canvas.stopSearch();
		// Clearing running lets the monitor's loop end after its current 10 ms sleep.
		if (monitor != null)
			monitor.running=false;
	}	
	
	 // Reverses the XOR obfuscation applied to string literals
	 private static String decodeString(String s) {
	        char chars[] = s.toCharArray();
	        int len = chars.length;
	        int i = 0;
	        // Each character is XORed with a key picked by index mod 5, e.g. index 7 gives 7 % 5 =
	        // 2 and key 94; an empty string skips the loop and comes back empty.
	        while (i < len) {
	            int key;
	            switch (i % 5) {
	                case 0:
	                    key = 62;
	                    break;
	                case 1:
	                    key = 113;
	                    break;
	                case 2:
	                    key = 94;
	                    break;
	                case 3:
	                    key = 100;
	                    break;
	                default:
	                    key = 24;
	                    break;
	            }
	            chars[i] = (char) (chars[i] ^ key);
	            i++;
	        }
	        return new String(chars);
	}	
}
