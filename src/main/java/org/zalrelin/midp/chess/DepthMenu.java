/*
 * Offers a four-entry implicit list with queen, knight, bishop and rook images. When an entry is
 * selected, it passes a piece code for that entry to the owner's choosePromotion. The codes 12, 8,
 * 10 and 6 are the ones MoveSearch.pieceValue scores at 900, 300, 320 and 500.
 */
package org.zalrelin.midp.chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class DepthMenu extends List implements CommandListener {

    private GameMidlet owner;

    DepthMenu(GameMidlet owner, Image queenImage, Image knightImage,
            Image bishopImage, Image rookImage) {
        // An IMPLICIT list reports a selection as List.SELECT_COMMAND, which commandAction checks
        // for.
        super(xorDecode(""), IMPLICIT);
        this.append(xorDecode(""), queenImage);
        this.append(xorDecode(""), knightImage);
        this.append(xorDecode(""), bishopImage);
        this.append(xorDecode(""), rookImage);
        this.owner = owner;
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {

        if (c == List.SELECT_COMMAND) {
            int kind = 0;

            // Indices follow the append order: index 0 is the queen-image entry and maps to 12,
            // and index 3 is the rook-image entry and maps to 6. An index outside 0..3 leaves kind
            // at 0.
            switch (this.getSelectedIndex()) {
                case 3:
                    kind = 6;
                    break;
                case 2:
                    kind = 10;
                    break;
                case 1:
                    kind = 8;
                    break;
                case 0:
                    kind = 12;
                    break;
            }
            owner.choosePromotion(kind);
        }
    }

    /**
     * Each character is XORed with one of five keys picked by its index mod 5, so running the
     * result through again with the same keys gives back the input.
     */
    private static String xorDecode(String c){final char[] B=c.toCharArray();for(int d=0;d<B.length;d++){final int longInt=d%5;final int CHAR_KEY=(longInt==0)?3:(longInt==1)?124:(longInt==2)?51:(longInt==3)?95:22;B[d]^=CHAR_KEY;}return new String(B);}
}
