/*
 * Draws a five-digit seven-segment readout in green on a black box, with a bold title to its left
 * and an optional decimal point. paintComponent draws frame, fill and title, then paints each
 * digit through paintCharacter, which maps '0' to '9' onto the paintSegment methods A to G. Those
 * methods compute a digit cell's offset and call paintVerticalSegment or paintHorizontalSegment,
 * which add the box origin and fill a six-point polygon. setText and setDP only store values,
 * which appear at the next paint.
 */
package com.mivera.tnr_remote.mainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JPanel;

public class LED7_Panel extends JPanel {

	private static final long serialVersionUID = 3122262755785567494L;

	private final static int RECT_X = 60;
    private final static int RECT_X_TXT = 10;
    private final static int RECT_Y = 0;

    private final static int RECT_WIDTH = 120;
    private final static int RECT_HEIGHT = 30;
    
    /**
     * Half the segment thickness; the polygons below are 4 pixels thick, twice this value.
     */
    private final static int SEG_THICKNESS2 = 2;

    private final static Color FrameColor = new Color(0, 0, 0);
    private final static Color BackLightColor = new Color(0, 0, 0);
    private final static Color PixelColor = new Color (0, 255, 0);

    /**
     * With a 120-pixel box, each digit cell is 120 / 5 = 24 pixels wide.
     */
    private final static int NumNumbers = 5; 
    
    private char Text4Display[] = new char[NumNumbers];

    private String Title = "";
    /**
     * Index of the digit followed by the decimal point, counted from the left; a negative value
     * hides it.
     */
    private int    iDP   = -1;
    
    LED7_Panel () {
        Arrays.fill(this.Text4Display, ' ');
    }
    
    LED7_Panel (String strTitle) {
        this.Title = strTitle;
        Arrays.fill(this.Text4Display, ' ');
    }

    
    /**
     * Fills a pointed bar from the points (x+2,y+2), (x,y+4), (x,y+11), (x+2,y+13), (x+4,y+11),
     * (x+4,y+4) after x and y are shifted, so it is 4 pixels wide and about half the box high.
     */
    private void paintVerticalSegment (Graphics g, int x, int y) {
        int ArrayX[] = new int[6];
        int ArrayY[] = new int[6];
        int iHeight = (RECT_HEIGHT / 2);

        // Callers pass positions relative to the box; this adds the box's left edge plus 2 and
        // moves down one pixel.
        x += RECT_X + 2;
        y++;
        
        ArrayX[0] = x + SEG_THICKNESS2;
        ArrayY[0] = y + SEG_THICKNESS2;
        
        ArrayX[1] = x;
        ArrayY[1] = y + SEG_THICKNESS2+2;

        ArrayX[2] = ArrayX[1];
        ArrayY[2] = y + iHeight - SEG_THICKNESS2 - 2;

        ArrayX[3] = ArrayX[0];
        ArrayY[3] = y + iHeight - SEG_THICKNESS2;
        
        ArrayX[4] = x + SEG_THICKNESS2+2;
        ArrayY[4] = ArrayY[2];

        ArrayX[5] = ArrayX[4];
        ArrayY[5] = ArrayY[1];
        
        g.setColor(PixelColor);
        g.fillPolygon(ArrayX, ArrayY, 6);
    }
    
    private void paintHorizontalSegment(Graphics g, int x, int y) {
        int ArrayX[] = new int[6];
        int ArrayY[] = new int[6];
        // The length is the 24-pixel cell minus 5, so 19; the polygon runs from x+2 to x+15 and is
        // 4 pixels high around y+2.
        int iWidth = (RECT_WIDTH / NumNumbers) - 5;

        x += RECT_X + 2;
        y++;
        
        ArrayX[0] = x + SEG_THICKNESS2;
        ArrayY[0] = y + SEG_THICKNESS2;
        
        ArrayX[1] = x+SEG_THICKNESS2+2;
        ArrayY[1] = y + SEG_THICKNESS2+2;

        ArrayX[2] = x + iWidth - (SEG_THICKNESS2+4);
        ArrayY[2] = ArrayY[1];

        ArrayX[3] = x + iWidth - (SEG_THICKNESS2+2);
        ArrayY[3] = ArrayY[0];
        
        ArrayX[4] = ArrayX[2];
        ArrayY[4] = y;

        ArrayX[5] = ArrayX[1];
        ArrayY[5] = y;
        
        g.setColor(PixelColor);
        g.fillPolygon(ArrayX, ArrayY, 6);
    }

    
    private void paintSegmentA (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        // 24 / 10 gives a 2-pixel left inset inside each digit cell.
        int x = iWidth/10;
        int y = 3;
        
        x += iPosition * iWidth;
        paintHorizontalSegment(g, x, y);
    }

    private void paintSegmentB (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        int x = iWidth/10;
        int y = 3;
        
        x += iPosition * iWidth;
        // 24 * 4 / 5 is 19 in integer arithmetic, so the right-hand segments sit at x = 15 against
        // 2 for the left-hand ones in digit 0.
        x += iWidth*4/5 - (SEG_THICKNESS2+4);
        
        paintVerticalSegment(g, x, y);
    }

    private void paintSegmentC (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        int x = iWidth/10;
        int y = 3;
        
        x += iPosition * iWidth;
        x += iWidth*4/5 - (SEG_THICKNESS2+4);
        // The lower vertical segments start at y = 3 + 12 - 2 = 13, the same row as the middle bar
        // G.
        y += (RECT_HEIGHT /2) - 3;
        y -= SEG_THICKNESS2; 
        
        paintVerticalSegment(g, x, y);
    }

    private void paintSegmentD (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        int x = iWidth/10;
        // The bottom bar is passed y = 27 - 3 = 24, so after the one-pixel shift it spans rows 25
        // to 29.
        int y = RECT_Y + (RECT_HEIGHT-3);
        
        x += iPosition * iWidth;
        y -= (SEG_THICKNESS2+1);
        
        paintHorizontalSegment(g, x, y);
    }

    private void paintSegmentE (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        int x = iWidth/10;
        int y = 3;
        
        x += iPosition * iWidth;
        y += (RECT_HEIGHT /2) - 3;
        y -= SEG_THICKNESS2; 
        
        paintVerticalSegment(g, x, y);
    }
    
    private void paintSegmentF (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        int x = iWidth/10;
        int y = 3;

        x += iPosition * iWidth;
        
        paintVerticalSegment(g, x, y);
    }
    
    private void paintSegmentG (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        int x = iWidth/10;
        // The middle bar is passed y = 15 - 2 = 13, the same row as segments C and E.
        int y = (RECT_HEIGHT / 2);
        
        x += iPosition * iWidth;
        y -= SEG_THICKNESS2;
        paintHorizontalSegment(g, x, y);
    }
    
    private void paintSegmentDP (Graphics g, int iPosition) {
        int iWidth = (RECT_WIDTH / NumNumbers);
        // Unlike the segment methods, this adds RECT_X itself with no extra 2; 24 * 19 / 20 is 22,
        // so for digit 2 the dot's box starts at x = 22 + 60 + 48 = 130, y = 25.
        int x = iWidth*19/20;
        int y = RECT_Y + (RECT_HEIGHT-3);

        x += RECT_X;
        y -= SEG_THICKNESS2;
        x += iPosition * iWidth;
        
        // No colour is set here; the dot takes the colour g currently holds, which is PixelColor
        // once any segment has been drawn.
        g.fillArc (x, y, 2*SEG_THICKNESS2, 2*SEG_THICKNESS2, 0, 360);
    }    
    
    private void paintCharacter (Graphics g, char c, int iPosition) {
        // Only '0' to '9' light segments; a space or any other char leaves the cell dark.
        switch (c) {
            case '0':
                paintSegmentA(g, iPosition);
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentE(g, iPosition);
                paintSegmentF(g, iPosition);
                break;
            case '1':
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                break;
            case '2':
                paintSegmentA(g, iPosition);
                paintSegmentB(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentE(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
            case '3':
                paintSegmentA(g, iPosition);
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
            case '4':
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentF(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
            case '5':
                paintSegmentA(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentF(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
            case '6':
                paintSegmentA(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentE(g, iPosition);
                paintSegmentF(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
            case '7':
                paintSegmentA(g, iPosition);
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                break;
            case '8':
                paintSegmentA(g, iPosition);
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentE(g, iPosition);
                paintSegmentF(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
            case '9':
                paintSegmentA(g, iPosition);
                paintSegmentB(g, iPosition);
                paintSegmentC(g, iPosition);
                paintSegmentD(g, iPosition);
                paintSegmentF(g, iPosition);
                paintSegmentG(g, iPosition);
                break;
        default:
            break;
        }
    }
    
    @Override
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);
        Font labelFont = new Font("Tahoma", Font.BOLD, 12);

        g.setColor(FrameColor);

        g.drawRect(RECT_X, RECT_Y, RECT_WIDTH, RECT_HEIGHT);
        
        g.setColor(BackLightColor);
        g.fillRect(RECT_X+1, RECT_Y+1, RECT_WIDTH-1, RECT_HEIGHT-1);
        
        g.setColor(Color.black);
        g.setFont(labelFont);
        // The title's baseline is the box's bottom edge at y = 30, starting at x = 10, left of the
        // box at x = 60.
        g.drawString(Title, RECT_X_TXT, RECT_Y + RECT_HEIGHT);

        
        for (int i=0; i < NumNumbers; i++)
            paintCharacter(g, Text4Display[i], i);
        
        if (iDP >= 0)
            paintSegmentDP(g, iDP);
        }
    
    @Override
    public Dimension getPreferredSize() {
        // 240 pixels wide, the box plus 60 on each side; the height is the box height of 30.
        return new Dimension(RECT_WIDTH +2*RECT_X, RECT_HEIGHT);
    }       

    /**
     * The string must hold at least five characters or charAt throws; characters past the fifth
     * are ignored, and the five stored are echoed to standard output with no newline.
     */
    public void setText(String DisplayText) {
        for (int i=0; i<NumNumbers; i++)
            Text4Display[i] = DisplayText.charAt(i);

        for (int i=0; i<NumNumbers; i++)
            System.out.print(Text4Display[i]);
    }
    
    /**
     * Any int is stored; 0 to 4 put the dot after that digit's cell, at x = 82 + 24 * index.
     */
    public void setDP (int iDP) {
        this.iDP = iDP;
    }
}
