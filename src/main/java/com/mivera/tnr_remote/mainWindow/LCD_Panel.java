/*
 * Draws a two-line, sixteen-column character display on a light blue field, each character as a
 * 5x8 grid of 3-pixel dots. paintComponent walks the 32-entry text buffer row by row and hands
 * each code to paintCharacter, which takes codes 0 to 7 from the local patterns and higher codes
 * from CharacterGenerator. The setters change state without repainting, so changes show at the
 * next paint.
 */
package com.mivera.tnr_remote.mainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JPanel;

public class LCD_Panel extends JPanel {

	private static final long serialVersionUID = 452794076092765210L;

	private final static int RECT_X = 10;
    private final static int RECT_Y = 10;

    /**
     * Each cell is 24 pixels wide and 34 high, so the frame is 388 by 70; the preferred size adds
     * a 10-pixel margin on each side, giving 408 by 90.
     */
    private final static int RECT_WIDTH = (16 * 24) +4;
    private final static int RECT_HEIGHT = (2 * 34) +2;
    
    private final static Color BackLightColor = new Color(129, 212, 250);
    private final static Color PixelColor = new Color(0, 0, 0);

    private char Text4Display[] = new char[32];
    
    // Definitions of the 8 user-defined characters (codes 0..7)
    private char LocalChars[][] = new char[8][8];

    
    LCD_Panel() {
        Arrays.fill(Text4Display, ' ');
        for (int i=0; i<8; i++)
        	Arrays.fill(this.LocalChars[i], (char) 0);
    }

    private void paintCharacter (Graphics g, char c, int iLine, int iColumn) {
        char[] Alpha;
        // Masking to the low byte turns a char made from a sign-extended byte, such as 0xFFE4,
        // back into code 0xE4.
        int iCh = 0xFF & c;
        
        if (iCh >= 8)
        	Alpha = CharacterGenerator.get_char_code(iCh);
        else
        	Alpha = this.LocalChars[iCh];
        
        g.setColor(PixelColor);
        
        // 5x8 dot matrix, bit 4 is the leftmost column
        for (int i=0; i < 5; i++) {
            for (int k=0; k<8; k++) {
                if ((Alpha[k] & (0x10 >> i)) != 0) {
                    int x = RECT_X + 3 + 4 * i + iColumn * 24;
                    int y = RECT_Y + 3 + k * 4 + iLine * 34 ;
                    g.fillRect(x, y, 3, 3);
                }
            }
        }
    }
    
    @Override
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);
        g.setColor(PixelColor);

        g.drawRect(RECT_X, RECT_Y, RECT_WIDTH, RECT_HEIGHT);
        
        g.setColor(BackLightColor);
        g.fillRect(RECT_X+1, RECT_Y+1, RECT_WIDTH-1, RECT_HEIGHT-1);
        
        for (int iLine=0; iLine < 2; iLine++)
            for (int iColumn=0; iColumn < 16; iColumn++) {
                paintCharacter(g, Text4Display[iLine*16 + iColumn], iLine, iColumn);
            }
        }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(RECT_WIDTH + 2 * RECT_X, RECT_HEIGHT + 2 * RECT_Y);
    }   
    
    public void setText(char Displaytext[]) {
        // The array is kept, not copied, and needs at least 32 chars for painting; clearDisplay
        // then blanks the caller's array too.
        Text4Display = Displaytext; 
    }
    
    public char getCharAt(int iLine, int iColumn) {
        return Text4Display[iLine * 16 + iColumn]; 
    }
    
    public void clearDisplay() {
        Arrays.fill(Text4Display, ' ');
    }
    
    public void setLocalChar (int iCharNum, char charDef[]) {
    	if ((iCharNum >= 8) || (iCharNum < 0))
    		return;
    	
    	this.LocalChars[iCharNum] = Arrays.copyOf(charDef, 8);
    }
}
