/*
 * Shows an RGB color stored as three Double options in a model as a small fixed-size swatch, and
 * lets a click change it. update reads all three options and builds the color only when every one
 * is a Double; otherwise it keeps the last color. A click opens a color chooser seeded with the
 * current color and writes the picked components back as Doubles in the 0 to 1 range. Until a
 * color is known, the swatch paints white with a red diagonal.
 */
package com.dorviza.server.prepress.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

class TGC_TColorPatch extends JComponent {
    private TGF_IOptions mModel;
    private String mRedOptionName;
    private String mGreenOptionName;
    private String mBlueOptionName;

    /**
     * Stays null until update reads three Doubles or the user picks a color; paintComponent draws
     * the empty-state marker while it is null.
     */
    private Color mColor;

    public TGC_TColorPatch(TGF_IOptions model,
                           String redOptionName,
                           String greenOptionName,
                           String blueOptionName) {
        mModel=model;
        mRedOptionName=redOptionName;
        mGreenOptionName=greenOptionName;
        mBlueOptionName=blueOptionName;

        // Draws a dark outer line with a white inner line around the swatch.
        setBorder(new CompoundBorder(new LineBorder(new Color(48,48,48)),new LineBorder(Color.WHITE)));

        // Minimum, preferred and maximum size are all the same, so layouts keep the swatch at 26
        // by 20 pixels.
        Dimension dim=new Dimension(26,20);

        setMinimumSize(dim);
        setPreferredSize(dim);
        setMaximumSize(dim);

        addMouseListener(new MouseHandler());
    }

    /**
     * Returns without any change if the model is null or any option is missing or not a Double.
     * Values must lie between 0 and 1 for the float Color constructor; for example 1.0, 0.5, 0.0
     * gives RGB 255, 128, 0.
     */
    public void update() {
        if (mModel==null) {
            return;
        }

        Object tmp=mModel.getOption(mRedOptionName);
        if (!(tmp instanceof Double)) {
            return;
        }
        float red=((Double)tmp).floatValue();

        tmp=mModel.getOption(mGreenOptionName);
        if (!(tmp instanceof Double)) {
            return;
        }
        float green=((Double)tmp).floatValue();

        tmp=mModel.getOption(mBlueOptionName);
        if (!(tmp instanceof Double)) {
            return;
        }
        float blue=((Double)tmp).floatValue();

        mColor=new Color(red,green,blue);

        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (mColor==null) {
            g.setColor(Color.WHITE);
            g.fillRect(0,0,getWidth(),getHeight());

            Graphics2D g2d=(Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setColor(Color.RED);
            // The red line runs from the bottom-left corner to the top-right corner, marking that
            // no color is set.
            g2d.drawLine(0,getHeight(),getWidth(),0);
        }

        else {
            g.setColor(mColor);
            g.fillRect(0,0,getWidth(),getHeight());
        }
    }

    private class MouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            Color color=JColorChooser.showDialog(TGC_TColorPatch.this,
                                                 "Choose Color",
                                                 mColor);
            // A cancelled dialog returns null, so the options and the swatch stay as they were.
            if (color==null) {
                return;
            }

            if (mModel==null) {
                return;
            }

            float[] comps=new float[3];
            // Fills comps with red, green and blue as floats from 0 to 1, leaving out alpha, which
            // is the same form update reads back.
            color.getRGBColorComponents(comps);

            // The model is written before mColor changes, so the swatch shows only a color that
            // has already been stored in all three options.
            mModel.setOption(mRedOptionName,new Double(comps[0]));
            mModel.setOption(mGreenOptionName,new Double(comps[1]));
            mModel.setOption(mBlueOptionName,new Double(comps[2]));

            mColor=color;

            repaint();
        }
    }
}
