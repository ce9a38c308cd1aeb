package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class DepthMenu extends List implements CommandListener {

    private GameMidlet owner;

    DepthMenu(GameMidlet owner, Image i0, Image i1,
            Image i2, Image i3) {
        super(xorDecode(""), IMPLICIT);
        this.append(xorDecode(""), i0);
        this.append(xorDecode(""), i1);
        this.append(xorDecode(""), i2);
        this.append(xorDecode(""), i3);
        this.owner = owner;
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {

        if (c == List.SELECT_COMMAND) {
            int depth = 0;

            switch (this.getSelectedIndex()) {
                case 3:
                    depth = 6;
                    break;
                case 2:
                    depth = 10;
                    break;
                case 1:
                    depth = 8;
                    break;
                case 0:
                    depth = 12;
                    break;
            }
            owner.choosePromotion(depth);
        }
    }

    private static String xorDecode(String c){final char[] B=c.toCharArray();for(int d=0;d<B.length;d++){final int longInt=d%5;final int CHAR_KEY=(longInt==0)?3:(longInt==1)?124:(longInt==2)?51:(longInt==3)?95:22;B[d]^=CHAR_KEY;}return new String(B);}
}
