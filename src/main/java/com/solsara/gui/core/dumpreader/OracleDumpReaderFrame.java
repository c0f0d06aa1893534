/*
 * Builds a stand-alone window for dump files. load opens a DumpReader, lists its tables and resets
 * the views. Selecting a table calls showTable, which describes it and reads all its rows into a
 * DataTable behind the grid. The reader, the chosen TableMetadata and that DataTable are shared
 * state, which openCell and both export paths read. Exports go through option dialogs and
 * DumpExport, and warnings gathered along the way are shown to the user with the result.
 */
package com.solsara.gui.core.dumpreader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pelronex.ColumnDef;
import pelronex.DataTable;
import pelronex.DumpExport;
import pelronex.DumpReader;
import pelronex.ExportPlan;
import pelronex.TableMetadata;

/**
 * Dump reader window: opens an exp or Data Pump dump, lists its tables, shows the selected table's
 * metadata and rows (LOB cells open in the LOB viewer on double-click) and exports tables to CSV.
 */
public class OracleDumpReaderFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(OracleDumpReaderFrame.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
    /**
     * List positions match reader.getTables() order, because load fills the list in that order.
     */
    final JList<String> tableList = new JList<>();
    final JTextArea details = new JTextArea();
    final JTable grid = new JTable();
    final JLabel status = new JLabel(" ");
    private final JButton exportButton = new JButton(bundle.getString("dumpreader_export_csv"));
    private final JButton exportAllButton = new JButton(bundle.getString("dumpreader_export_all"));
    /**
     * reader is null until the first successful load, and table is null until a table is selected.
     * rows always holds the data shown in the grid.
     */
    private DumpReader reader;
    private TableMetadata table;
    private DataTable rows = new DataTable();

    public OracleDumpReaderFrame() {
        setTitle(bundle.getString("dumpreader_title"));
        // Closing disposes only this window, unlike the main frame.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JButton open = new JButton(bundle.getString("dumpreader_open"));
        open.addActionListener(e -> chooseDump());
        exportButton.addActionListener(e -> exportSelected());
        exportAllButton.addActionListener(e -> exportAll());
        // Export is enabled by showTable once a table is chosen. Export all is enabled by load
        // when the dump has tables.
        exportButton.setEnabled(false);
        exportAllButton.setEnabled(false);
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tools.add(open);
        tools.add(exportButton);
        tools.add(exportAllButton);

        tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableList.addListSelectionListener(e -> {
            // Replacing the list data clears the selection, which fires with index -1, and that
            // event is ignored.
            if (!e.getValueIsAdjusting() && tableList.getSelectedIndex() >= 0) {
                showTable(reader.getTables().get(tableList.getSelectedIndex()));
            }
        });
        details.setEditable(false);
        details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        grid.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // View positions are converted to model indexes before the lookup, so moved
                // columns or sorted rows still pick the right cell.
                int row = grid.rowAtPoint(e.getPoint());
                int col = grid.columnAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && col >= 0) {
                    openCell(grid.convertRowIndexToModel(row), grid.convertColumnIndexToModel(col));
                }
            }
        });
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(bundle.getString("dumpreader_tab_metadata"), new JScrollPane(details));
        tabs.addTab(bundle.getString("dumpreader_tab_rows"), new JScrollPane(grid));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tableList), tabs);
        split.setDividerLocation(260);

        getContentPane().add(tools, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        setSize(1100, 700);
        // A null owner centers the window on the screen.
        setLocationRelativeTo(null);
    }

    private void chooseDump() {
        // Starts from the last opened dump's path, or the chooser's default directory before any
        // load. JFileChooser uses the parent of a path that is not a directory.
        JFileChooser chooser = new JFileChooser(reader == null ? null : Path.of(reader.getPath()).toFile());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                load(chooser.getSelectedFile().toPath());
            } catch (IOException e) {
                logger.warn("Cannot open dump {}: {}", chooser.getSelectedFile(), e.getMessage());
                JOptionPane.showMessageDialog(this,
                        MessageFormat.format(bundle.getString("dumpreader_open_failed"), e.getMessage()),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Opens a dump and lists its tables; a file that is not a dump throws and changes nothing. */
    void load(Path file) throws IOException {
        DumpReader r = new DumpReader(file);
        // Fields change only after the DumpReader constructor has succeeded.
        reader = r;
        table = null;
        List<String> names = new ArrayList<>();
        r.getTables().forEach(t -> names.add(t.getDisplayName()));
        tableList.setListData(names.toArray(new String[0]));
        details.setText("");
        // The metadata and grid are emptied, so nothing from the previous dump stays on show.
        setRows(new DataTable());
        setTitle(bundle.getString("dumpreader_title") + " - " + file);
        exportButton.setEnabled(false);
        exportAllButton.setEnabled(!names.isEmpty());
        // The status shows the table count and the reader's format, and any warnings from opening
        // are appended.
        showStatus(MessageFormat.format(bundle.getString("dumpreader_status"), names.size(),
                r.getFormat()), r.getWarnings());
    }

    /** Shows the metadata of t and reads its rows into the grid. */
    void showTable(TableMetadata t) {
        table = t;
        details.setText(t.describe());
        // Moves the caret to the top, so long descriptions open at their first line.
        details.setCaretPosition(0);
        exportButton.setEnabled(true);
        DataTable data = new DataTable();
        // Headers follow the order of t's columns, which openCell relies on when it maps a grid
        // column to a ColumnDef.
        t.getColumns().forEach(c -> data.addHeader(c.getName()));
        List<String> warnings = new ArrayList<>();
        try {
            // Rows are streamed into data through addRow. After an IOException the rows read
            // before it are still shown, and its message joins the warnings.
            String warning = reader.readRows(t, data::addRow);
            if (warning != null) {
                warnings.add(warning);
            }
        } catch (IOException e) {
            warnings.add(e.getMessage());
        }
        setRows(data);
        showStatus(MessageFormat.format(bundle.getString("dumpreader_rows"), t.getDisplayName(),
                data.getRowCount()), warnings);
    }

    private void setRows(DataTable data) {
        // rows must be replaced together with the model, so openCell reads the same data the grid
        // shows.
        rows = data;
        // Up to 8 columns share the width; wider tables scroll sideways.
        grid.setAutoResizeMode(data.getHeaders().size() > 8 ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // The model reads data live rather than copying it, so the grid shows exactly what the
        // DataTable holds.
        grid.setModel(new AbstractTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getRowCount() { return data.getRowCount(); }

            @Override
            public int getColumnCount() { return data.getHeaders().size(); }

            @Override
            public String getColumnName(int c) { return data.getHeaders().get(c); }

            @Override
            public Object getValueAt(int r, int c) { return data.getRows().get(r).get(c); }
        });
    }

    /** A BLOB cell opens the LOB viewer with its bytes, a CLOB cell with its text; other cells do nothing. */
    void openCell(int row, int col) {
        // col is a model index, so it picks the ColumnDef at the same position as the header built
        // in showTable.
        ColumnDef c = table.getColumns().get(col);
        String value = rows.getRows().get(row).get(col);
        // Row indexes are shown from one, so model row 2 gets a title ending in row 3, joined to
        // the table and column names by middle dots.
        String title = table.getTableName() + "\u00b7" + c.getName() + "\u00b7row " + (row + 1);
        if (c.getTypeCode() == 113) {
            // The cell holds hex text, which is decoded to bytes before viewing. A null cell
            // passes null.
            LobViewerDialog.showBlob(this, bundle, title, value == null ? null : DumpExport.fromHex(value));
        } else if (c.getTypeCode() == 112) {
            LobViewerDialog.showClob(this, bundle, title, value);
        }
    }

    private void exportSelected() {
        // The proposed file is TABLE.csv in the dump's directory, and the last argument tells the
        // dialog whether the table has a BLOB column.
        ExportOptionsDialog dialog = new ExportOptionsDialog(this, bundle, ExportOptionsDialog.ExportMode.SINGLE_TABLE,
                Path.of(reader.getPath()).resolveSibling(table.getTableName() + ".csv"), true,
                DumpExport.hasBlob(table));
        dialog.setVisible(true);
        // Cancelling exports nothing and shows no message.
        if (!dialog.wasConfirmed()) {
            return;
        }
        List<String> warnings = new ArrayList<>();
        try {
            long n = exportTable(dialog.selectedPath(), dialog.extractBlob(), warnings);
            report(MessageFormat.format(bundle.getString("dumpreader_export_done"), n, dialog.selectedPath()),
                    warnings);
        } catch (IOException | RuntimeException e) {
            logger.warn("CSV export of {} failed", table.getDisplayName(), e);
            report(MessageFormat.format(bundle.getString("dumpreader_export_failed"), e.getMessage()), warnings);
        }
    }

    /** Exports the selected table to csv; returns the rows written. */
    long exportTable(Path csv, boolean extractBlob, List<String> warnings) throws IOException {
        return DumpExport.exportTable(reader, table, csv, extractBlob, warnings);
    }

    private void exportAll() {
        // The path is made absolute first, so a bare file name still has a parent directory.
        Path dir = Path.of(reader.getPath()).toAbsolutePath().getParent();
        ExportOptionsDialog dialog = new ExportOptionsDialog(this, bundle, ExportOptionsDialog.ExportMode.BATCH,
                dir, true, true);
        dialog.setVisible(true);
        if (!dialog.wasConfirmed()) {
            return;
        }
        List<String> warnings = new ArrayList<>();
        try {
            ExportPlan plan = exportBatch(dialog.selectedPath(), dialog.extractBlob(), dialog.skipMasterTables(),
                    warnings);
            // The summary lists the entry count, the target directory and the plan's total bytes,
            // then one line per distinct source, then the plan's notes.
            StringBuilder summary = new StringBuilder(MessageFormat.format(bundle.getString("dumpreader_batch_done"),
                    plan.getEntries().size(), dialog.selectedPath(), plan.getTotalBytes()));
            plan.getDistinctSources().forEach(s -> summary.append('\n').append(MessageFormat.format(
                    bundle.getString("dumpreader_batch_source"), s.dumpFile(), s.format())));
            plan.getNotes().forEach(n -> summary.append('\n').append(n));
            report(summary.toString(), warnings);
        } catch (IOException | RuntimeException e) {
            logger.warn("Batch export failed", e);
            report(MessageFormat.format(bundle.getString("dumpreader_export_failed"), e.getMessage()), warnings);
        }
    }

    /** Plans and runs a batch export into dir (created if missing); returns the plan it walked. */
    ExportPlan exportBatch(Path dir, boolean extractBlob, boolean skipMaster, List<String> warnings)
            throws IOException {
        // The directory must exist before planning, since the plan is built against it.
        Files.createDirectories(dir);
        ExportPlan plan = DumpExport.plan(reader, dir, skipMaster);
        DumpExport.run(reader, plan, extractBlob, warnings);
        return plan;
    }

    /**
     * Each warning goes on its own line, and any warning turns the dialog into a warning message.
     */
    private void report(String message, List<String> warnings) {
        StringBuilder sb = new StringBuilder(message);
        warnings.forEach(w -> sb.append('\n').append(w));
        JOptionPane.showMessageDialog(this, sb.toString(), getTitle(),
                warnings.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    private void showStatus(String text, List<String> warnings) {
        // Each warning is logged one by one, and the status line joins them after a separator.
        warnings.forEach(w -> logger.warn("{}", w));
        status.setText(warnings.isEmpty() ? text : text + "  |  " + String.join("; ", warnings));
    }
}
