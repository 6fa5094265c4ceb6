/*
 * Draws a horizontal bar gauge: a title, 21 small bars spanning Minval to Maxval, five scale
 * labels above them, and the current value with its unit at the right. paintComponent fills the
 * white box, colours each bar gray, green or red from Value and Threshold, then calls paintBar per
 * column and paintLabels once. setValue repaints and, after setbDynamic, grows Maxval to fit;
 * setMaxval and setThreshold only store and take effect at the next paint.
 */
package com.mivera.tnr_remote.mainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

public class LedBarArray extends JPanel {

	private static final long serialVersionUID = -9172712679551613787L;

	private final static int RECT_X = 60;
    private final static int RECT_X_TXT = 10;
    private final static int RECT_Y = 5;

    private final static int RECT_WIDTH = 120;
    private final static int RECT_HEIGHT = 30;

    private final static int BAR_WIDTH = 3;
    private final static int BAR_DIST = 2;
    
    private final static int BAR_HEIGHT = 10;
    private final static int BAR_XHEIGHT = 15;    
    
    private final static int BAR_XOFFSET = 8;
    private final static int BAR_YOFFSET = 2;
    
    private final static int TEXT_YOFFSET = 8;
    

    private final static Color BackLightColor   = new Color(255, 255, 255);
    private final static Color PixelColorGreen  = new Color(0, 180, 0);
    private final static Color PixelColorRed    = new Color(248, 0, 0);
    private final static Color PixelColorGray   = new Color(210, 210, 212);

    
    private String Title    = "";
    private String Unit     = "";
    private double Minval   = 0;
    private double Maxval   = 100;
    private double Value    = 0;
    /**
     * Lit bars whose level is below this are green, the rest red; left at 0, every lit bar at
     * level 0 or above is red.
     */
    private double Threshold= 0;
    
    private boolean bDynamic = false;
    
    LedBarArray() {
    }
        
    LedBarArray (String sTitle, String sUnit, double dMinval, double dMaxval) {
        this.Title  = sTitle;
        this.Unit   = sUnit;
        this.Minval = dMinval;
        this.Maxval = dMaxval;
        this.Value  = dMinval;
    }
    
    public void setValue (double value) {
        this.Value = value;
        
        // In dynamic mode the scale doubles until the value fits
        if (this.bDynamic) {
            // Doubling grows only a positive Maxval: 100 becomes 200 then 400 for a value of 350,
            // and the scale never shrinks again.
            while (Value > this.Maxval)
                this.Maxval *= 2;
        }
        
        repaint();
    }
    
    public void setMaxval (double maxval) {
        this.Maxval = maxval;
    }
    
    public void setThreshold (double threshold) {
        this.Threshold = threshold;
    }
    
    public void setbDynamic() {
        this.bDynamic = true;
    }

    
    private void paintBar (Graphics g, int iCol, Color cColor) {
        g.setColor(cColor);
        int height  = BAR_HEIGHT;
        // Normal bars run from y = 23 to 33; the taller ones at columns 0, 5, 10, 15 and 20 start
        // 5 pixels higher at 18, sharing the same bottom edge.
        int y_pos   = RECT_Y + RECT_HEIGHT-BAR_YOFFSET-height;
        
        // Every fifth bar is drawn taller as a scale mark
        if ((iCol % 5) == 0) {
            height  = BAR_XHEIGHT;
            y_pos   -= (BAR_XHEIGHT-BAR_HEIGHT);
        }

        // Bars sit on a 5-pixel pitch from x = 68, so column 20 lands at 168 and ends at 171,
        // inside the right edge at 180.
        int x_pos   = RECT_X + BAR_XOFFSET + (BAR_DIST+BAR_WIDTH)*(iCol);
        
        g.fillRect (x_pos, y_pos, BAR_WIDTH, height);
    }
    
    private void paintLabels(Graphics g) {
        Font labelFont = new Font("Tahoma", Font.PLAIN, 10);
        FontMetrics fm =  g.getFontMetrics(labelFont);        
        int y_pos = RECT_Y + RECT_HEIGHT - 19;
        double dLabel = Minval;
        // Labels mark every fifth bar, so four steps cover the range: 0 to 100 gives 0, 25, 50, 75
        // and 100.
        double dIncrement = (Maxval-Minval) / 4;
        
        g.setColor(Color.black);
        g.setFont(labelFont);
        for (int i=0; i < 5; i++) {
            
            String strLabel;
            // Non-zero values below 10, negatives included, get one decimal; others are padded to
            // four characters with leading spaces, and that width enters the centring below.
            if ((dLabel<10) && (dLabel!=0))
                strLabel = String.format("%1.1f", dLabel);
            else
                strLabel = String.format("%4.0f", dLabel);
            
            int x_pos = RECT_X + BAR_XOFFSET + BAR_WIDTH/2 + 2 - fm.stringWidth(strLabel)/2 + i * (BAR_DIST+BAR_WIDTH)*5;
            g.drawString(strLabel, x_pos, y_pos);
            dLabel+= dIncrement;
        }
    }
    
    @Override
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);
        Font labelFont = new Font("Tahoma", Font.BOLD, 12);
       
        g.setColor(BackLightColor);
        g.fillRect(RECT_X, RECT_Y, RECT_WIDTH, RECT_HEIGHT);
        
        g.setColor(Color.black);
        g.setFont(labelFont);
        g.drawString(Title, RECT_X_TXT, RECT_Y+RECT_HEIGHT-TEXT_YOFFSET);

        double dLabel = Minval;
        // Each bar stands for one twentieth of the range; with 0 to 100, Value 42 and Threshold
        // 30, bars at 0 to 25 are green, 30 to 40 red, and 45 upward gray.
        double dIncrement = (Maxval-Minval) / 20;
        
        for (int iColumn=0; iColumn < 21; iColumn++) {
            Color barColor = PixelColorGray;
            if (dLabel <= Value) {
                if (dLabel < Threshold)
                    barColor = PixelColorGreen;
                else
                    barColor = PixelColorRed;
            }
            
            paintBar(g, iColumn, barColor);
            dLabel += dIncrement;
        }
        
        paintLabels(g);
        
        g.setColor(Color.black);
        // paintLabels left a 10-point plain font on g, so the bold font is restored before the
        // unit and value are drawn and measured.
        g.setFont(labelFont);
        
        int X_Unit  = 2*RECT_X + RECT_WIDTH-20;
        int Y_Unit  = RECT_Y + RECT_HEIGHT - TEXT_YOFFSET;
        g.drawString(Unit, X_Unit, Y_Unit);
        
        FontMetrics fm =  g.getFontMetrics();
        String strValue;
        if ((Value<10) && (Value!=0))
            strValue = String.format("%1.1f", Value);
        else
            strValue = String.format("%4.0f", Value);
        // The value ends 2 pixels before the unit, which starts at x = 220.
        X_Unit -= (fm.stringWidth(strValue) + 2);
        g.drawString(strValue, X_Unit, Y_Unit);
        
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(RECT_WIDTH +2*RECT_X, RECT_HEIGHT + 10);
    }   
}
