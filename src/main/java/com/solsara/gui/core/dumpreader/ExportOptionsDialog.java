/*
 * Collects the settings for a CSV export in a modal dialog: a destination path, whether BLOB
 * columns are extracted and, in batch mode only, whether master tables are skipped. The
 * constructor builds and sizes the whole UI, so callers construct it, call setVisible(true), which
 * blocks because the dialog is application-modal, and then read wasConfirmed(), selectedPath(),
 * extractBlob() and skipMasterTables(). OK reaches tryConfirm(), which closes the dialog only for
 * a non-blank path and marks it confirmed. Cancel or the window close button disposes it with
 * confirmed still false.
 */
package com.solsara.gui.core.dumpreader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal options dialog shown before a CSV export (single table or batch directory): it collects the
 * destination (file or directory), whether BLOB columns are extracted, and — for batch exports —
 * whether master tables are skipped. Both checkboxes carry a one-line explanation.
 */
final class ExportOptionsDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /** Export flavor: a single CSV file, or a directory of one CSV per table. */
    enum ExportMode {
        SINGLE_TABLE,
        BATCH
    }

    private final ResourceBundle bundle;
    private final ExportMode mode;
    private final JTextField pathField = new JTextField(32);
    private final JCheckBox blobBox;
    private final JCheckBox skipMasterBox;
    /**
     * Set only by tryConfirm(), so it stays false for Cancel, the close button or a blank path.
     */
    private boolean confirmed;

    ExportOptionsDialog(Window owner, ResourceBundle bundle, ExportMode mode, Path initialPath,
                        boolean blobDefault, boolean blobAvailable) {
        super(owner, bundle.getString("dumpreader_export_options_title"), ModalityType.APPLICATION_MODAL);
        this.bundle = bundle;
        this.mode = mode;
        this.blobBox = new JCheckBox(bundle.getString("dumpreader_export_options_extract_blob"), blobDefault);
        // Skipping master tables is selected by default.
        this.skipMasterBox = new JCheckBox(bundle.getString("dumpreader_export_options_skip_master"), true);

        // Only single-table mode can lock the BLOB box; in batch mode it stays usable even when
        // blobAvailable is false.
        if (mode == ExportMode.SINGLE_TABLE && !blobAvailable) {
            // BLOB extraction is not available for this table: the option does not apply.
            blobBox.setEnabled(false);
            blobBox.setSelected(false);
        }
        if (initialPath != null) {
            pathField.setText(initialPath.toString());
        }
        // The UI must be built before pack() so the packed size reflects the real components.
        buildUi();
        pack();
        // The minimum width is raised to 560 while the height packed just above is kept.
        setMinimumSize(new Dimension(560, getHeight()));
        setLocationRelativeTo(owner);
    }

    private void buildUi() {
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        Box form = Box.createVerticalBox();
        // The label depends on the mode: single-table mode asks for a CSV file path, batch mode
        // for a directory.
        form.add(leftAlign(new JLabel(mode == ExportMode.SINGLE_TABLE
                ? bundle.getString("dumpreader_export_options_csv_path")
                : bundle.getString("dumpreader_export_options_dir"))));
        JPanel pathRow = new JPanel(new BorderLayout(6, 0));
        pathRow.add(pathField, BorderLayout.CENTER);
        JButton browse = new JButton(bundle.getString("dumpreader_export_options_browse"));
        browse.addActionListener(e -> browseForPath());
        pathRow.add(browse, BorderLayout.EAST);
        form.add(pathRow);

        form.add(Box.createVerticalStrut(10));
        form.add(leftAlign(blobBox));
        form.add(leftAlign(hintLabel(bundle.getString("dumpreader_export_options_extract_blob_hint"))));
        // The skip-master checkbox and its hint are added only in batch mode; in single-table mode
        // the box exists but is never shown.
        if (mode == ExportMode.BATCH) {
            form.add(Box.createVerticalStrut(8));
            form.add(leftAlign(skipMasterBox));
            form.add(leftAlign(hintLabel(bundle.getString("dumpreader_export_options_skip_master_hint"))));
        }
        content.add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton ok = new JButton(bundle.getString("dumpreader_export_options_ok"));
        JButton cancel = new JButton(bundle.getString("dumpreader_export_options_cancel"));
        ok.addActionListener(e -> tryConfirm());
        cancel.addActionListener(e -> dispose());
        // Enter in the dialog triggers OK, so it goes through the same blank-path check.
        getRootPane().setDefaultButton(ok);
        buttons.add(ok);
        buttons.add(cancel);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
    }

    private static Component leftAlign(Component c) {
        // Alignment is set only on Swing components; a plain AWT component is returned unchanged.
        if (c instanceof JComponent) {
            ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        return c;
    }

    private static JLabel hintLabel(String text) {
        // A JLabel whose text starts with "<html>" renders it as HTML, so the bundle text is
        // escaped to show '<', '>' and '&' literally.
        JLabel hint = new JLabel("<html><div style='color:#5b6472'>" + escape(text) + "</div></html>");
        Font font = hint.getFont();
        // The hint uses the label's default font shrunk by one point.
        hint.setFont(font.deriveFont(font.getSize() - 1f));
        hint.setHorizontalAlignment(SwingConstants.LEFT);
        return hint;
    }

    private static String escape(String s) {
        // '&' must be replaced first, or the entities made for '<' and '>' would be escaped again
        // ("&lt;" would become "&amp;lt;").
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Opens a file or directory chooser matching the export mode and writes the pick into the field. */
    private void browseForPath() {
        JFileChooser chooser = new JFileChooser();
        String current = pathField.getText().trim();
        if (!current.isEmpty()) {
            java.io.File currentFile = new java.io.File(current);
            // A directory path opens the chooser inside it; a file path opens its parent, and a
            // bare name has a null parent, which makes JFileChooser fall back to the user's
            // default directory.
            chooser.setCurrentDirectory(currentFile.isDirectory() ? currentFile : currentFile.getParentFile());
            if (mode == ExportMode.SINGLE_TABLE) {
                // Preselecting the typed file keeps its name in the save dialog; directory mode
                // skips this.
                chooser.setSelectedFile(currentFile);
            }
        }
        if (mode == ExportMode.SINGLE_TABLE) {
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setFileFilter(new FileNameExtensionFilter("CSV (*.csv)", "csv"));
            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                pathField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        } else {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Removes the "All files" filter, which would not apply when only directories can be
            // picked.
            chooser.setAcceptAllFileFilterUsed(false);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                pathField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    private void tryConfirm() {
        // Only blankness is checked; whether the path exists or can be written is left to the
        // caller.
        if (pathField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    bundle.getString("dumpreader_export_options_path_required"),
                    bundle.getString("dumpreader_export_options_title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The flag is set before dispose() so the caller, resumed when the modal setVisible
        // returns, already sees true.
        confirmed = true;
        dispose();
    }

    /** @return {@code true} when the user pressed OK with a non-empty destination path */
    boolean wasConfirmed() {
        return confirmed;
    }

    /** @return the destination the user typed/chose; {@code null} when empty */
    Path selectedPath() {
        String text = pathField.getText().trim();
        // Blank text gives null; text that is not a valid path makes Paths.get throw
        // InvalidPathException.
        return text.isEmpty() ? null : Paths.get(text);
    }

    boolean extractBlob() {
        // A disabled box counts as false whatever its selection, so single-table exports without
        // BLOBs always report false.
        return blobBox.isEnabled() && blobBox.isSelected();
    }

    boolean skipMasterTables() {
        // In single-table mode the box is never shown but stays enabled and selected from the
        // constructor, so this returns true there.
        return skipMasterBox.isEnabled() && skipMasterBox.isSelected();
    }
}
