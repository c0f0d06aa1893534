/*
 * Builds a modeless window that gathers target login details, owner, suffix and thread count, then
 * drives one SchemaDataBridge over all tables of a schema. startBridge registers the connection,
 * creates and initializes the bridge, adds one worker row per worker and starts it. The dialog is
 * the bridge's listener: callbacks from other threads are queued onto the event thread, where they
 * update the worker table, totals and event log. The bridge field is null until the first
 * successful start, and every bridge button checks it before acting.
 */
package com.solsara.gui.bridge;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Copies the tables of one schema into a target database with a SchemaDataBridge: target
 * connection, owner, suffix and thread count, one row per worker, totals, and pause, resume, stop
 * and skip for all workers or the selected one.
 */
public class SchemaDataBridgeDialog extends JDialog implements SchemaDataBridge.SchemaBridgeListener {
    private static final long serialVersionUID = 1L;

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
    private final String schema;
    private final List<String> tables;
    private final Function<String, List<String[]>> columns;
    /**
     * Assigned only after initialize succeeds. A failed start keeps the earlier bridge, which may
     * be null.
     */
    private SchemaDataBridge bridge;
    final JTextField connectionName = new JTextField("target", 12);
    final JTextField user = new JTextField(12);
    final JPasswordField password = new JPasswordField(12);
    final JTextField service = new JTextField(12);
    final JTextField targetOwner = new JTextField(12);
    final JTextField suffix = new JTextField(12);
    /**
     * The spinner starts at the bridge's default thread count and is held between its minimum and
     * maximum in steps of one.
     */
    final JSpinner threads = new JSpinner(new SpinnerNumberModel(SchemaDataBridge.DEFAULT_THREADS,
            SchemaDataBridge.MIN_THREADS, SchemaDataBridge.MAX_THREADS, 1));
    final JList<String> tableList;
    final ColumnTableModel columnModel = new ColumnTableModel(false);
    final DefaultTableModel workerModel;
    final JTable workerTable;
    final JLabel totals = new JLabel(" ");
    final JTextArea events = new JTextArea(5, 40);
    final JButton start = button("data_bridge_start");
    /**
     * The lambdas read the bridge field when clicked, not when the button is built, so they reach
     * the bridge that startBridge sets later.
     */
    final JButton pauseAll = action("data_bridge_pause_all", () -> bridge.pauseAll());
    final JButton resumeAll = action("data_bridge_resume_all", () -> bridge.resumeAll());

    public SchemaDataBridgeDialog(Window owner, String schema, List<String> tables,
            Function<String, List<String[]>> columns) {
        // The bundle field is not yet initialized while super runs, so the title loads the bundle
        // itself and puts the schema name into its placeholder.
        super(owner, MessageFormat.format(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle")
                .getString("data_bridge_title"), schema), ModalityType.MODELESS);
        this.schema = schema;
        this.tables = tables;
        this.columns = columns;

        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        addField(form, "data_bridge_connection", connectionName);
        addField(form, "data_bridge_user", user);
        addField(form, "data_bridge_password", password);
        addField(form, "data_bridge_service", service);
        addField(form, "data_bridge_target_owner", targetOwner);
        addField(form, "data_bridge_suffix", suffix);
        addField(form, "data_bridge_threads", threads);

        tableList = new JList<>(tables.toArray(new String[0]));
        tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Adjusting events are skipped, so the columns load once for each finished selection
        // change.
        tableList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showColumns(tableList.getSelectedValue());
            }
        });
        JPanel tablesPanel = new JPanel(new BorderLayout());
        tablesPanel.add(new JLabel(text("data_bridge_tables")), BorderLayout.NORTH);
        JSplitPane tableSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tableList),
                new JScrollPane(new JTable(columnModel)));
        tableSplit.setDividerLocation(200);
        tablesPanel.add(tableSplit, BorderLayout.CENTER);

        // Columns are fixed by index: 0 worker name, 1 status, 2 current table, 3 rows. The
        // listener callbacks write to them by these indexes.
        workerModel = new DefaultTableModel(new Object[] {text("data_bridge_worker"), text("data_bridge_status"),
                text("data_bridge_table"), text("data_bridge_rows")}, 0) {
            private static final long serialVersionUID = 1L;

            // Every cell is read-only. Only the listener callbacks change values.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        workerTable = new JTable(workerModel);
        workerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        start.addActionListener(e -> startBridge());
        buttons.add(start);
        buttons.add(pauseAll);
        buttons.add(resumeAll);
        buttons.add(action("data_bridge_stop_all", () -> bridge.stopAll()));
        // The selected row number serves as the worker index. They match because startBridge adds
        // one row per worker in getWorkers order, and the table is never sorted.
        buttons.add(action("data_bridge_pause", () -> bridge.pauseWorker(workerTable.getSelectedRow())));
        buttons.add(action("data_bridge_resume", () -> bridge.resumeWorker(workerTable.getSelectedRow())));
        buttons.add(action("data_bridge_skip", () -> bridge.skipWorkerTable(workerTable.getSelectedRow())));

        JPanel progress = new JPanel(new BorderLayout());
        progress.add(buttons, BorderLayout.NORTH);
        progress.add(new JScrollPane(workerTable), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(totals, BorderLayout.NORTH);
        events.setEditable(false);
        bottom.add(new JScrollPane(events), BorderLayout.CENTER);
        progress.add(bottom, BorderLayout.SOUTH);

        JPanel top = new JPanel(new BorderLayout());
        top.add(form, BorderLayout.WEST);
        top.add(tablesPanel, BorderLayout.CENTER);
        getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, progress));
        setSize(900, 650);
        setLocationRelativeTo(owner);
    }

    /**
     * Each field takes two cells of the two-column grid, with its label on the left.
     */
    private void addField(JPanel form, String key, java.awt.Component field) {
        form.add(new JLabel(text(key)));
        form.add(field);
    }

    /**
     * MessageFormat fills {0}, {1} and so on in the bundle text with args in order.
     */
    private String text(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    private JButton button(String key) {
        return new JButton(text(key));
    }

    // The bridge buttons act only while a bridge exists; before Start they do nothing.
    private JButton action(String key, Runnable run) {
        JButton b = button(key);
        b.addActionListener(e -> {
            if (bridge != null) {
                run.run();
            }
        });
        return b;
    }

    /**
     * Clears the grid first, so a cleared selection (null) leaves it empty. Otherwise the columns
     * function is asked again on the event thread each time.
     */
    private void showColumns(String table) {
        columnModel.setRowCount(0);
        if (table != null) {
            for (String[] column : columns.apply(table)) {
                columnModel.addRow(column);
            }
        }
    }

    /**
     * Registers the target connection under its name, then builds, initializes and starts a bridge
     * over every table of the schema. An empty owner (null) means the target user's own schema.
     */
    void startBridge() {
        String name = connectionName.getText().trim();
        // Name, user and service are required. An empty password is passed through as it is.
        if (name.isEmpty() || user.getText().trim().isEmpty() || service.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, text("data_bridge_required"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A connection already registered under this name is replaced, and the entry stays even if
        // initialize later fails.
        ConnectionRegistry.connections.put(name, new ConnectionInfo(user.getText().trim(),
                new String(password.getPassword()), service.getText().trim()));
        // The owner is typed as an unquoted Oracle name, so it stands for its upper-case form.
        String owner = targetOwner.getText().trim().toUpperCase(Locale.ROOT);
        // The bridge gets its own copy of the table list. An empty suffix is passed as an empty
        // string, but an empty owner is passed as null.
        SchemaDataBridge b = new SchemaDataBridge(schema, name, suffix.getText().trim(),
                owner.isEmpty() ? null : owner, new ArrayList<>(tables), (Integer) threads.getValue());
        // The listener is set before start, so callbacks from the first workers reach this dialog.
        b.setListener(this);
        try {
            // On failure the message shows the exception text, the earlier bridge and worker rows
            // stay, and Start remains enabled.
            b.initialize();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, text("data_bridge_start_failed", e.getMessage()), getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        bridge = b;
        workerModel.setRowCount(0);
        for (DataBridgeWorker w : b.getWorkers()) {
            // Worker ids count from zero but are shown from one, so worker 0 is labelled with 1.
            // Each row starts with status text, an empty table and 0 rows.
            workerModel.addRow(new Object[] {text("data_bridge_worker_name", w.getWorkerId() + 1),
                    status(w.getStatus()), "", 0L});
        }
        events.setText("");
        totals.setText(text("data_bridge_totals", 0, 0, 0, 0));
        // Start stays disabled until onAllWorkersCompleted enables it again.
        start.setEnabled(false);
        b.start();
    }

    /**
     * Maps a status to a bundle key by lower-casing it, so RUNNING looks up
     * data_bridge_status_running. With no such key, the raw status is shown.
     */
    private String status(String status) {
        try {
            return bundle.getString("data_bridge_status_" + status.toLowerCase());
        } catch (MissingResourceException e) {
            return status;
        }
    }

    // Listener calls come from worker and monitor threads; every update runs on the event thread.
    private void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /**
     * Each event takes one line of the log area.
     */
    private void event(String line) {
        events.append(line + "\n");
    }

    @Override
    public void onWorkerTableStarted(int workerId, String tableName) {
        // The row count drops back to 0 as the worker moves to its next table.
        later(() -> {
            workerModel.setValueAt(tableName, workerId, 2);
            workerModel.setValueAt(0L, workerId, 3);
        });
    }

    @Override
    public void onWorkerTableCompleted(int workerId, String tableName, long rows, double seconds) {
        later(() -> {
            // The final row count replaces the running count, and the log gets a line with rows
            // and seconds.
            workerModel.setValueAt(rows, workerId, 3);
            event(text("data_bridge_table_done", tableName, rows, seconds));
        });
    }

    @Override
    public void onWorkerTableFailed(int workerId, String tableName, String error) {
        // Failures and skips are only logged. The worker's row keeps its last table and count
        // until the next callback.
        later(() -> event(text("data_bridge_table_failed", tableName, error)));
    }

    @Override
    public void onWorkerTableSkipped(int workerId, String tableName, long rows, double seconds) {
        later(() -> event(text("data_bridge_table_skipped", tableName, rows)));
    }

    @Override
    public void onWorkerStatusChanged(int workerId, String status) {
        later(() -> workerModel.setValueAt(status(status), workerId, 1));
    }

    @Override
    public void onWorkerRowCountUpdated(int workerId, long rows) {
        later(() -> workerModel.setValueAt(rows, workerId, 3));
    }

    @Override
    public void onAllWorkersCompleted() {
        // The bridge is read on the calling thread and kept for the queued update, which reports
        // its totals and log file path.
        SchemaDataBridge b = bridge;
        later(() -> {
            totals.setText(text("data_bridge_finished", b.getCompletedTables(), b.getFailedTables(),
                    b.getSkippedTables(), b.getInsertedRows(), b.getLogFilePath()));
            start.setEnabled(true);
        });
    }

    @Override
    public void onGlobalStatsUpdated(int completed, int failed, int skipped, long rows) {
        later(() -> {
            // Stats updates still queued after completion would otherwise overwrite the finished
            // summary, so they are dropped once the bridge reports it has finished.
            if (!bridge.isFinished()) {
                totals.setText(text("data_bridge_totals", completed, failed, skipped, rows));
            }
        });
    }
}
