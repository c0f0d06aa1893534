package com.solsara.gui.core;

import javax.swing.JFrame;

import com.solsara.Version;

/**
 * Top-level window of the application. Closing it ends the JVM, so the shutdown hooks run.
 */
public class DBRMainFrame extends JFrame {

    public DBRMainFrame() {
        super(Version.PRODUCT_NAME + " " + Version.DBR_LONG_VERSION);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }
}
