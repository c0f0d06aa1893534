/*
 * Provides a two-column Swing table model whose headers come from the locale bundle, where the
 * second column can be edited only when the constructor flag allows it.
 */
package com.solsara.gui.bridge;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * Table model with a column-name and a column-type column.
 */
class ColumnTableModel extends DefaultTableModel {

    private String columnNames[] = null;
    private boolean doesTheColTypeCanBeEdited = false;

    /**
     * Both headers are read at construction, so a missing bundle key throws
     * MissingResourceException here rather than when the table renders. getColumnCount therefore
     * always reports 2.
     */
    ColumnTableModel(boolean doesTheColTypeCanBeEdited) {
        columnNames = new String[2];
        columnNames[0] = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("data_bridge_col_name");
        columnNames[1] = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("data_bridge_col_type");
        this.doesTheColTypeCanBeEdited = doesTheColTypeCanBeEdited;
    }

    @Override
    public String getColumnName(int i) {
        // Only indexes 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException.
        return columnNames[i];
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the type column may be edited; the names stay fixed.
        return doesTheColTypeCanBeEdited && column == 1;
    }
}
