/*
 * Shows an exclusive two-entry list with OK and Cancel, where index 0 stands for color 1 and index
 * 1 for color 0. OK passes the chosen color to onOptionChanged and Cancel calls refreshState. Both
 * return the display to the owner.
 */
package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class SideMenu extends List implements CommandListener {

    private GameMidlet owner;
    private Command okCommand = new Command(xorDecode(""), Command.OK, 0);
    private Command cancelCommand = new Command(xorDecode(""), Command.CANCEL, 0);

    SideMenu(GameMidlet owner, int color) {
        super(xorDecode(""), EXCLUSIVE);
        this.append(xorDecode(""), null);
        this.append(xorDecode(""), null);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        // Any color other than 1 preselects index 1.
        this.setSelectedIndex(color == 1 ? 0 : 1, true);
        this.owner = owner;
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            int i = this.getSelectedIndex();
            // Reverses the constructor's mapping: index 0 gives 1 and index 1 gives 0.
            owner.onOptionChanged(i == 0 ? 1 : 0);
        } else {
            owner.refreshState();
        }

        owner.display.setCurrent(owner);
    }

    /**
     * Each character is XORed with one of five keys picked by its index mod 5; the transform is
     * its own inverse.
     */
    private static String xorDecode(String c){final char[] B=c.toCharArray();for(int d=0;d<B.length;d++){final int longInt=d%5;final int CHAR_KEY=(longInt==0)?73:(longInt==1)?69:(longInt==2)?38:(longInt==3)?48:22;B[d]^=CHAR_KEY;}return new String(B);}
}
