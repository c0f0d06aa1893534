/*
 * Lays out the application's main panel: a toolbar, a schema and table tree, and a row grid with a
 * note line. Opening datafiles builds a MinerDb and reads its schemas and table names off the
 * event thread, then fillTree publishes the db as SharedDb.instance and rebuilds the tree.
 * Viewing, unloading and opening the bridge act on the tree selection and on SharedDb.instance, so
 * they rely on a datafile having been opened first. Background work goes through one helper that
 * disables the buttons, restores the note and reports failures.
 */
package com.solsara.gui.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.solsara.Version;
import com.solsara.gui.bridge.SchemaDataBridgeDialog;
import com.solsara.gui.core.dumpreader.OracleDumpReaderFrame;

import pelronex.MinerDb;
import pelronex.ResultTable;
import pelronex.SharedDb;

/**
 * Main content of the window: opens datafiles, lists their schemas and tables in a tree, shows the
 * first rows of a table, unloads a table to CSV, and opens the schema data bridge and the dump
 * reader. Opening, viewing and unloading run on a background thread.
 */
public class DBRMainPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(DBRMainPanel.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
    /**
     * The root is a plain label. Schema nodes hang directly under it, and table nodes under those.
     */
    final DefaultMutableTreeNode root = new DefaultMutableTreeNode(text("main_tree_root"));
    final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    final JTree tree = new JTree(treeModel);
    final JTable grid = new JTable();
    final JLabel note = new JLabel(" ");
    /** The note on the rows in the grid, shown again when background work ends. */
    private String gridNote = " ";
    /**
     * Each button runs its action on the event thread. setBusy disables every button but the dump
     * reader one.
     */
    final JButton openButton = button("main_open", this::chooseDatafiles);
    final JButton viewButton = button("main_view", this::viewSelected);
    final JButton unloadButton = button("main_unload", this::unloadSelected);
    final JButton bridgeButton = button("main_bridge", this::openBridge);
    final JButton dumpButton = button("main_dump_reader", () -> new OracleDumpReaderFrame().setVisible(true));

    /** A table in the tree. */
    record TableRef(String owner, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    public DBRMainPanel() {
        super(new BorderLayout());
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton b : new JButton[] {openButton, viewButton, unloadButton, bridgeButton, dumpButton}) {
            tools.add(b);
        }
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        JPanel view = new JPanel(new BorderLayout());
        view.add(new JScrollPane(grid), BorderLayout.CENTER);
        view.add(note, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), view);
        split.setDividerLocation(320);
        add(tools, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
    }

    private String text(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    private JButton button(String key, Runnable action) {
        JButton b = new JButton(text(key));
        b.addActionListener(e -> action.run());
        return b;
    }

    private void message(String text, int type) {
        JOptionPane.showMessageDialog(this, text, Version.PRODUCT_NAME, type);
    }

    /**
     * Runs work on a background thread, then hands its result to then on the event thread. While
     * it runs the buttons are disabled; a failure is logged and shown as failKey's message.
     */
    private <T> void background(Callable<T> work, Consumer<T> then, String failKey) {
        // Buttons are disabled before the worker is queued, so a second click cannot start
        // overlapping work.
        setBusy(true);
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                // Buttons are enabled again before the result is handled, so a failing then still
                // leaves the panel usable.
                setBusy(false);
                try {
                    // get() rethrows any exception from the work wrapped in ExecutionException,
                    // and the handler unwraps it to show the cause.
                    then.accept(get());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Falls back to the exception's toString when it has no message, so the text
                    // is never null.
                    String text = text(failKey, cause.getMessage() != null ? cause.getMessage() : cause.toString());
                    logger.warn(text, cause);
                    message(text, JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void setBusy(boolean busy) {
        for (JButton b : new JButton[] {openButton, viewButton, unloadButton, bridgeButton}) {
            b.setEnabled(!busy);
        }
        // Ending work brings back the note on the rows that were last shown, not a blank line.
        note.setText(busy ? text("main_busy") : gridNote);
    }

    private void chooseDatafiles() {
        // The chooser starts in the working directory and lists only .dbf and .ora files by
        // default. Several files can be chosen at once.
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter(text("main_datafiles_filter"), "dbf", "ora"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            openDatafiles(chooser.getSelectedFiles());
        }
    }

    /** Builds the store from the datafiles off the event thread, then fills the tree. */
    void openDatafiles(File[] files) {
        // Paths are gathered on the event thread, and the File objects themselves are not used
        // after this.
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        background(() -> open(paths), this::fillTree, "main_open_failed");
    }

    /** The opened instance with its schemas and their tables, read off the event thread. */
    private record Opened(MinerDb db, Map<String, List<String>> tables) {
    }

    /**
     * Runs in the background. Every schema's tables are listed here, so fillTree never calls the
     * db on the event thread, and the LinkedHashMap keeps the order listSchemas returns.
     */
    private Opened open(List<String> paths) throws Exception {
        MinerDb db = MinerDb.openDatafiles(paths);
        Map<String, List<String>> tables = new LinkedHashMap<>();
        for (String owner : db.listSchemas()) {
            tables.put(owner, db.listTables(owner));
        }
        return new Opened(db, tables);
    }

    /**
     * Makes the opened instance the shared one and lists its schemas and tables; segments without
     * dictionary names come under their own node.
     */
    private void fillTree(Opened opened) {
        // The new db is published under the SharedDb class lock before any tree node points at it.
        synchronized (SharedDb.class) {
            SharedDb.instance = opened.db();
        }
        // The previous tree is dropped entirely. Nodes from an earlier open do not survive.
        root.removeAllChildren();
        opened.tables().forEach((owner, names) -> {
            DefaultMutableTreeNode schema = new DefaultMutableTreeNode(
                    owner.equals(MinerDb.LEFTOVER_OWNER) ? text("main_leftover") : owner);
            for (String name : names) {
                schema.add(new DefaultMutableTreeNode(new TableRef(owner, name)));
            }
            root.add(schema);
        });
        treeModel.reload();
        // The row count grows as schemas expand, and the loop re-reads it each pass, so every
        // schema ends up open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private TableRef selectedTable() {
        // The root, a schema node or no selection all show a hint and return null.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (node != null && node.getUserObject() instanceof TableRef t) {
            return t;
        }
        message(text("main_select_table"), JOptionPane.INFORMATION_MESSAGE);
        return null;
    }

    private void viewSelected() {
        TableRef t = selectedTable();
        if (t != null) {
            // Reading the rows runs in the background. A thrown failure is reported under the same
            // key that showRows uses for an error result.
            background(() -> SharedDb.instance.viewRows(t.owner(), t.name()), this::showRows, "main_view_failed");
        }
    }

    private void showRows(ResultTable rt) {
        // An error result leaves the grid and its note unchanged.
        if (rt.hasError()) {
            message(text("main_view_failed", rt.getErrorMessage()), JOptionPane.ERROR_MESSAGE);
            return;
        }
        DefaultTableModel model = new DefaultTableModel(rt.getColumns().toArray(), 0);
        for (List<Object> row : rt.getRows()) {
            model.addRow(row.toArray());
        }
        grid.setModel(model);
        // Beyond 8 columns auto-resize is turned off, so wide tables scroll sideways instead of
        // squeezing the columns.
        grid.setAutoResizeMode(rt.getColumns().size() > 8 ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // The row count is kept as gridNote, so setBusy can restore it. The _cut key is used when
        // the result says it is not complete.
        gridNote = rt.isComplete() ? text("main_rows", rt.getRows().size()) : text("main_rows_cut", rt.getRows().size());
        note.setText(gridNote);
    }

    private void unloadSelected() {
        TableRef t = selectedTable();
        if (t == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showDialog(this, text("main_unload_approve")) == JFileChooser.APPROVE_OPTION) {
            String dir = chooser.getSelectedFile().getPath();
            // The message shows the value that unloadToCsv returns and the path
            // dir/OWNER.NAME.csv, built here for display.
            background(() -> SharedDb.instance.unloadToCsv(t.owner(), t.name(), dir), n -> message(text("main_unload_done",
                    n, new File(dir, t.owner() + "." + t.name() + ".csv").getPath()), JOptionPane.INFORMATION_MESSAGE),
                    "main_unload_failed");
        }
    }

    /** Opens the data bridge for the selected schema, or the schema of the selected table. */
    private void openBridge() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        // A selected table stands for its schema, so the check below applies to the parent node.
        if (node != null && node.getUserObject() instanceof TableRef) {
            node = (DefaultMutableTreeNode) node.getParent();
        }
        // Only a direct child of the root with at least one table is accepted. That rejects the
        // root, an empty schema and no selection.
        if (node == null || node.getParent() != root || node.getChildCount() == 0) {
            message(text("main_select_schema"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The schema name comes from the first table's TableRef, so the leftover node yields the
        // real owner value rather than its translated label.
        String schema = ((TableRef) ((DefaultMutableTreeNode) node.getFirstChild()).getUserObject()).owner();
        List<String> tables = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            tables.add(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject().toString());
        }
        // The db is captured now, so this dialog keeps listing columns from the same instance even
        // if a later open replaces SharedDb.instance.
        MinerDb db = SharedDb.instance;
        new SchemaDataBridgeDialog(SwingUtilities.getWindowAncestor(this), schema, tables,
                t -> db.listColumns(schema, t)).setVisible(true);
    }
}
