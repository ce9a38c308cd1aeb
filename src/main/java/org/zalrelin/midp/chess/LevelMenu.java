/*
 * Shows an exclusive list of six unlabelled entries with OK and Cancel, preselecting the level the
 * owner passes in. OK hands the selected index to setLevel and Cancel calls refreshState. Either
 * way, the owner is made the current screen again. Building the menu also flips DebugLog.debug
 * whenever GameMidlet.debugCounter is nonzero.
 */
package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Displays all level options to user
 */
class LevelMenu extends List implements CommandListener {

    private GameMidlet owner;
    private Command okCommand = new Command(xorDecode(""), Command.OK, 0);
    private Command cancelCommand = new Command(xorDecode(""), Command.CANCEL, 0);

    LevelMenu(GameMidlet owner, int level) {
        super(xorDecode(""), EXCLUSIVE);
        this.append("", null);
        this.append("", null);
        this.append("", null);
        this.append("", null);
        this.append("", null);
        this.append("", null);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        // level must be 0 to 5, the indices of the six entries; MIDP's List throws
        // IndexOutOfBoundsException otherwise.
        this.setSelectedIndex(level, true);
        this.owner = owner;
        this.setCommandListener(this);
        // Each construction while the counter is nonzero toggles the flag, so opening the menu
        // twice in that state restores it.
        if (GameMidlet.debugCounter != 0) {
            DebugLog.debug = !DebugLog.debug;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // The index itself, 0 to 5, is the level value passed on.
            owner.setLevel(this.getSelectedIndex());
        } else {
            owner.refreshState();
        }
        owner.display.setCurrent(owner);
    }

    /**
     * Each character is XORed with one of five keys picked by its index mod 5; the transform is
     * its own inverse.
     */
    private static String xorDecode(String c){final char[] B=c.toCharArray();for(int d=0;d<B.length;d++){final int longInt=d%5;final int CHAR_KEY=(longInt==0)?27:(longInt==1)?55:(longInt==2)?11:(longInt==3)?117:71;B[d]^=CHAR_KEY;}return new String(B);}
}
