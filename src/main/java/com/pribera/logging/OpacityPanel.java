package com.pribera.logging;

import java.awt.AlphaComposite;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * An overlay that covers the given bounds of a layered pane in the panel background colour and
 * fades out in the given number of steps, so the card switched underneath appears gradually. It
 * removes itself when the fade ends. It has no mouse listeners, so clicks reach the components
 * below.
 */
class OpacityPanel extends JComponent implements ActionListener {
    private static final int STEP_DELAY = 20;    // ms between two steps

    private int _steps;
    private int _step;
    private Timer _timer;

    OpacityPanel(int steps, Rectangle boundsInLayeredPane) {
        _steps = steps;
        setOpaque(false);
        setBounds(boundsInLayeredPane);
        _timer = new Timer(STEP_DELAY, this);
        _timer.start();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ++_step;
        if (_step >= _steps) {
            _timer.stop();
            Container parent = getParent();
            if (parent != null) {
                Rectangle r = getBounds();
                parent.remove(this);
                parent.repaint(r.x, r.y, r.width, r.height);
            }
        } else {
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - (float) _step / _steps));
        g2d.setColor(UIManager.getColor("Panel.background"));
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.dispose();
    }
}
