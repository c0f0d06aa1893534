package com.solsara.gui.core;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Main content of the window.
 */
public class DBRMainPanel extends JPanel {

    public DBRMainPanel() {
        super(new BorderLayout());
    }
}
