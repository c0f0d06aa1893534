/*
 * Shows one BLOB or CLOB cell in a non-modal viewer. showBlob and showClob turn null input into an
 * empty payload and build the dialog; the constructor fixes the kind, TEXT for a CLOB or detect()
 * on the bytes for a BLOB, and then lays out a summary line, a preview tab chosen by kind and, for
 * non-empty BLOBs, a hex tab. detect() tries fixed leading-byte signatures in order, then an XML
 * prefix, then a short trial raw-DEFLATE decompression, and finally a printable-byte ratio. Two
 * actions reuse the same bytes: opening them through a temp file, and saving them to a chosen file
 * whose directory is remembered in the preferences.
 */
package com.solsara.gui.core.dumpreader;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Viewer for one BLOB/CLOB dump cell: auto-detects the payload type from its leading bytes and shows
 * a preview (images, raw-DEFLATE payloads that decompress to XML, UTF-8 text, RTF, XML, ZIP listing)
 * plus a hex dump for binary payloads. The payload can be opened with the platform application or
 * saved to a file chosen in a JFileChooser (the last directory is remembered in the preferences).
 */
final class LobViewerDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(LobViewerDialog.class);

    /** Preference key: directory of the most recent save. */
    private static final String PREF_EXPORT_DIR = "dumpreader_export_dir";
    /** Hex dump cap: at most this many payload bytes appear in the hex view (larger cells note truncation). */
    private static final int HEX_LIMIT = 64 * 1024;
    /** Text preview cap: at most this many characters are rendered into the text view. */
    private static final int TEXT_LIMIT = 2 * 1024 * 1024;
    /** Inflate output cap for the compressed-XML decoder. */
    private static final int INFLATE_LIMIT = 64 * 1024 * 1024;
    /** ZIP directory listing cap: at most this many entries are listed. */
    private static final int MAX_ZIP_ENTRIES = 500;

    /** Content kinds recognized by {@link #detect(byte[])}; {@code labelKey} resolves the user-facing kind name. */
    private enum LobKind {
        JPEG("dumpreader_lob_kind_jpeg", "jpg"),
        PNG("dumpreader_lob_kind_png", "png"),
        GIF("dumpreader_lob_kind_gif", "gif"),
        BMP("dumpreader_lob_kind_bmp", "bmp"),
        PDF("dumpreader_lob_kind_pdf", "pdf"),
        ZIP("dumpreader_lob_kind_zip", "zip"),
        OLE2("dumpreader_lob_kind_ole2", "doc"),
        RTF("dumpreader_lob_kind_rtf", "rtf"),
        XML("dumpreader_lob_kind_xml", "xml"),
        DEFLATE_XML("dumpreader_lob_kind_deflate_xml", "xml"),
        TEXT("dumpreader_lob_kind_text", "txt"),
        BINARY("dumpreader_lob_kind_binary", "bin"),
        EMPTY("dumpreader_lob_kind_empty", "bin");

        private final String labelKey;
        private final String extension;

        LobKind(String labelKey, String extension) {
            this.labelKey = labelKey;
            this.extension = extension;
        }
    }

    private final ResourceBundle bundle;
    /**
     * This is the user preference node for this package, so PREF_EXPORT_DIR is shared with any
     * other code that uses the same node.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(OracleDumpReaderFrame.class);
    private final byte[] data;
    private final LobKind kind;
    /** Cell description used in the dialog title and as default file name root. */
    private final String cellTitle;

    // --- construction ---

    /** Shows a BLOB payload as raw bytes; its kind is detected from the content. */
    static void showBlob(Frame owner, ResourceBundle bundle, String cellTitle, byte[] bytes) {
        // A null BLOB becomes an empty array, which detect() classifies as EMPTY.
        new LobViewerDialog(owner, bundle, cellTitle, bytes != null ? bytes : new byte[0], null).setVisible(true);
    }

    /** Shows a CLOB payload as text; its bytes are the UTF-8 encoding of the text. */
    static void showClob(Frame owner, ResourceBundle bundle, String cellTitle, String text) {
        String safe = text != null ? text : "";
        // The original text, not the empty substitute, is passed on as clobText, so a null CLOB
        // follows the BLOB path with zero bytes and shows as EMPTY.
        new LobViewerDialog(owner, bundle, cellTitle, safe.getBytes(StandardCharsets.UTF_8), text).setVisible(true);
    }

    private LobViewerDialog(Frame owner, ResourceBundle bundle, String cellTitle, byte[] data, String clobText) {
        super(owner, false); // non-modal
        this.bundle = bundle;
        this.cellTitle = cellTitle;
        this.data = data;
        // CLOB content skips detection entirely, so XML or RTF held in a CLOB is still labelled
        // and shown as plain text.
        this.kind = clobText != null ? LobKind.TEXT : detect(data);
        setTitle(MessageFormat.format(bundle.getString("dumpreader_lob_viewer_title"), cellTitle));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(920, 660);
        setLocationRelativeTo(owner);
        initLayout(clobText);
    }

    // --- layout ---

    private void initLayout(String clobText) {
        JLabel summary = new JLabel(MessageFormat.format(bundle.getString("dumpreader_lob_detected"),
                bundle.getString(kind.labelKey), String.format("%,d", data.length)));
        summary.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        JTabbedPane tabs = new JTabbedPane();
        JComponent preview = buildPreviewComponent(clobText);
        tabs.addTab(bundle.getString("dumpreader_lob_tab_preview"), preview);
        // CLOBs and empty payloads get no hex tab.
        if (clobText == null && kind != LobKind.EMPTY) {
            tabs.addTab(bundle.getString("dumpreader_lob_tab_hex"), buildHexComponent());
        }

        JButton openExternal = new JButton(bundle.getString("dumpreader_lob_open_system"));
        // Opening externally is offered only for a non-empty BLOB and only where java.awt.Desktop
        // is supported.
        openExternal.setEnabled(clobText == null && data.length > 0 && Desktop.isDesktopSupported());
        openExternal.addActionListener(e -> openWithSystemApp());
        JButton saveAs = new JButton(bundle.getString("dumpreader_lob_save_as"));
        saveAs.setEnabled(data.length > 0);
        saveAs.addActionListener(e -> saveAs());
        JButton close = new JButton(bundle.getString("dumpreader_lob_close"));
        close.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttons.add(openExternal);
        buttons.add(saveAs);
        buttons.add(close);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(summary, BorderLayout.NORTH);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Escape closes the dialog from anywhere inside the window.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** Renders the preview tab for the detected kind (CLOB text is shown as is). */
    private JComponent buildPreviewComponent(String clobText) {
        if (clobText != null) {
            return textArea(clobText);
        }
        if (kind == LobKind.EMPTY) {
            return centeredLabel(bundle.getString("dumpreader_lob_empty"));
        }
        switch (kind) {
            case JPEG:
            case PNG:
            case GIF:
            case BMP:
                return buildImageComponent();
            case ZIP:
                return textArea(describeZip());
            case DEFLATE_XML: {
                // The full decompression here may run to INFLATE_LIMIT, while detect() only
                // inflated up to 256 bytes; if this pass yields nothing the generic "no inline
                // preview" label is shown.
                byte[] inflated = inflate(data, INFLATE_LIMIT);
                if (inflated != null) {
                    JPanel panel = new JPanel(new BorderLayout());
                    JLabel note = new JLabel(MessageFormat.format(bundle.getString("dumpreader_lob_deflate_note"),
                            String.format("%,d", inflated.length)), SwingConstants.CENTER);
                    note.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
                    panel.add(note, BorderLayout.NORTH);
                    panel.add(textArea(decodeText(inflated)), BorderLayout.CENTER);
                    return panel;
                }
                return centeredLabel(bundle.getString("dumpreader_lob_no_inline"));
            }
            case XML:
            case TEXT:
            case RTF:
                return textArea(decodeText(data));
            case PDF:
            case OLE2:
            case BINARY:
            default:
                return centeredLabel(bundle.getString("dumpreader_lob_no_inline"));
        }
    }

    private JComponent buildImageComponent() {
        try {
            // ImageIO.read returns null when no installed reader accepts the bytes, which is
            // handled just below as well as the IOException path.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return centeredLabel(bundle.getString("dumpreader_lob_no_inline"));
            }
            int maxWidth = 1400;
            int maxHeight = 900;
            java.awt.Image shown = image;
            String dimensions = image.getWidth() + " x " + image.getHeight();
            if (image.getWidth() > maxWidth || image.getHeight() > maxHeight) {
                // The smaller of the two ratios keeps the aspect ratio: a 2800 x 900 image gives
                // min(0.5, 1.0) = 0.5 and is shown at 1400 x 450.
                double scale = Math.min((double) maxWidth / image.getWidth(),
                        (double) maxHeight / image.getHeight());
                shown = image.getScaledInstance((int) (image.getWidth() * scale),
                        (int) (image.getHeight() * scale), java.awt.Image.SCALE_SMOOTH);
                // When the image is scaled, the dimensions line shows the original size through
                // the bundle message instead of the plain "w x h".
                dimensions = MessageFormat.format(bundle.getString("dumpreader_lob_image_scaled"),
                        image.getWidth(), image.getHeight());
            }
            JLabel imageLabel = new JLabel(new ImageIcon(shown));
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            JPanel panel = new JPanel(new BorderLayout());
            JLabel dimLabel = new JLabel(dimensions, SwingConstants.CENTER);
            dimLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
            panel.add(dimLabel, BorderLayout.NORTH);
            panel.add(new JScrollPane(imageLabel), BorderLayout.CENTER);
            return panel;
        } catch (IOException e) {
            logger.debug("LOB viewer image decode failed: {}", cellTitle, e);
            return centeredLabel(bundle.getString("dumpreader_lob_no_inline"));
        }
    }

    /** Lists the ZIP container's entries, at most {@link #MAX_ZIP_ENTRIES} of them. */
    private String describeZip() {
        StringBuilder listing = new StringBuilder(1024);
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            // getNextEntry() is called before the count check, so reading stops once 500 entries
            // are listed and the summary counts listed entries, not the archive's total.
            while ((entry = zip.getNextEntry()) != null && count < MAX_ZIP_ENTRIES) {
                count++;
                // ZipEntry.getSize() is -1 when the local header does not record the size, and
                // that value is printed as is.
                listing.append(String.format("%,12d  %s%n", entry.getSize(), entry.getName()));
            }
        } catch (IOException e) {
            // On a read error the entries listed so far are kept and the summary counts only
            // those.
            logger.debug("LOB viewer zip listing failed: {}", cellTitle, e);
        }
        String summary = MessageFormat.format(bundle.getString("dumpreader_lob_zip_summary"), count);
        return summary + System.lineSeparator() + System.lineSeparator() + listing;
    }

    /** Classic 16-byte-per-row hex dump with an offset column and an ASCII gutter, capped at {@link #HEX_LIMIT} bytes. */
    private JComponent buildHexComponent() {
        // Only the first HEX_LIMIT bytes are dumped, and a notice giving both counts comes first
        // when the payload is longer.
        int shown = Math.min(data.length, HEX_LIMIT);
        StringBuilder hex = new StringBuilder(shown * 4);
        if (shown < data.length) {
            hex.append(MessageFormat.format(bundle.getString("dumpreader_lob_truncated"),
                    String.format("%,d", shown), String.format("%,d", data.length)));
            hex.append(System.lineSeparator()).append(System.lineSeparator());
        }
        StringBuilder ascii = new StringBuilder(16);
        // Each row is an eight-digit hex offset, sixteen "XX " cells with an extra space after the
        // eighth, then the ASCII gutter; for a 20-byte payload the second row starts "00000010"
        // and pads its twelve missing cells with blanks so the gutter stays aligned.
        for (int row = 0; row < shown; row += 16) {
            hex.append(String.format("%08X  ", row));
            ascii.setLength(0);
            for (int col = 0; col < 16; col++) {
                if (row + col < shown) {
                    int value = data[row + col] & 0xFF;
                    hex.append(String.format("%02X ", value));
                    // Only printable ASCII from 0x20 to 0x7E is shown as itself; every other byte
                    // appears as '.'.
                    ascii.append(value >= 0x20 && value < 0x7F ? (char) value : '.');
                } else {
                    hex.append("   ");
                }
                if (col == 7) {
                    hex.append(' ');
                }
            }
            hex.append(' ').append(ascii).append(System.lineSeparator());
        }
        return textArea(hex.toString());
    }

    private static JComponent textArea(String text) {
        // Text past TEXT_LIMIT characters is dropped without any notice in the view.
        String toShow = text.length() > TEXT_LIMIT ? text.substring(0, TEXT_LIMIT) : text;
        JTextArea area = new JTextArea(toShow);
        area.setEditable(false);
        area.setLineWrap(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        // Putting the caret at 0 makes the scroll pane open at the top instead of the end.
        area.setCaretPosition(0);
        return new JScrollPane(area);
    }

    private static JComponent centeredLabel(String text) {
        return new JLabel(text, SwingConstants.CENTER);
    }

    // --- actions ---

    /** Opens the payload in the OS default application via a temp file deleted on exit. */
    private void openWithSystemApp() {
        try {
            // The suffix comes from the detected kind so the operating system can choose an
            // application by extension.
            Path temp = Files.createTempFile("solsara-lob-", "." + kind.extension);
            Files.write(temp, data);
            // The temp file is removed when the JVM exits, not when this dialog closes.
            temp.toFile().deleteOnExit();
            Desktop.getDesktop().open(temp.toFile());
        } catch (Exception e) {
            logger.warn("LOB viewer system open failed: {}", cellTitle, e);
            JOptionPane.showMessageDialog(this,
                    MessageFormat.format(bundle.getString("dumpreader_lob_open_failed"), e.getMessage()),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveAs() {
        // With no saved directory, the chooser starts in the process's working directory.
        JFileChooser chooser = new JFileChooser(prefs.get(PREF_EXPORT_DIR,
                new java.io.File(".").getAbsolutePath()));
        chooser.setDialogTitle(bundle.getString("dumpreader_lob_save_as"));
        // The suggested name is the sanitized cell title plus the extension of the detected kind.
        chooser.setSelectedFile(new java.io.File(sanitize(cellTitle) + "." + kind.extension));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        java.io.File target = chooser.getSelectedFile();
        // A bare file name has no parent, and in that case the remembered directory is left
        // unchanged.
        if (target.getParentFile() != null) {
            prefs.put(PREF_EXPORT_DIR, target.getParentFile().getAbsolutePath());
        }
        try {
            // Files.write with default options creates the file or truncates an existing one, and
            // the chooser here does not ask before overwriting.
            Files.write(target.toPath(), data);
            JOptionPane.showMessageDialog(this,
                    MessageFormat.format(bundle.getString("dumpreader_lob_saved"), target.getAbsolutePath()),
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            logger.warn("LOB viewer save failed: {}", cellTitle, e);
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    // --- type detection from leading bytes ---

    private static LobKind detect(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return LobKind.EMPTY;
        }
        // Signatures are tested in a fixed order and the first match wins; each length guard
        // covers at least every index the test reads.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF) {
            return LobKind.JPEG;
        }
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                && bytes[3] == 'G') {
            return LobKind.PNG;
        }
        if (bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8') {
            return LobKind.GIF;
        }
        if (bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M') {
            return LobKind.BMP;
        }
        if (bytes.length >= 5 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') {
            return LobKind.PDF;
        }
        // Besides 'P' and 'K', the third byte must be one of three values; the fourth byte is
        // covered by the length guard but not compared.
        if (bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K'
                && (bytes[2] == 3 || bytes[2] == 5 || bytes[2] == 7)) {
            return LobKind.ZIP; // also covers DOCX/XLSX/PPTX/OpenDocument containers
        }
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0xD0 && (bytes[1] & 0xFF) == 0xCF
                && (bytes[2] & 0xFF) == 0x11 && (bytes[3] & 0xFF) == 0xE0) {
            return LobKind.OLE2; // legacy DOC/XLS/MSG compound file
        }
        if (bytes.length >= 5 && bytes[0] == '{' && bytes[1] == '\\' && bytes[2] == 'r' && bytes[3] == 't' && bytes[4] == 'f') {
            return LobKind.RTF;
        }
        // Plain XML is recognized before any decompression is tried, so uncompressed markup never
        // reaches the inflate path.
        if (looksLikeXmlPrefix(bytes)) {
            return LobKind.XML;
        }
        // The trial inflate is capped at 256 output bytes to keep detection cheap; arbitrary bytes
        // can still inflate to something, so the output must also pass the XML prefix test.
        byte[] inflated = inflate(bytes, 256);
        if (inflated != null && looksLikeXmlPrefix(inflated)) {
            return LobKind.DEFLATE_XML;
        }
        // Anything not matched so far is called TEXT or BINARY by the printable ratio; the array
        // is non-empty here, so the sample is never zero.
        return isMostlyPrintable(bytes) ? LobKind.TEXT : LobKind.BINARY;
    }

    private static boolean looksLikeXmlPrefix(byte[] bytes) {
        int index = 0;
        // Leading space, tab, CR and LF are skipped, so "  \n<?xml" places index at 3, where '<'
        // followed by '?' matches.
        while (index < bytes.length
                && (bytes[index] == 0x20 || bytes[index] == 0x9 || bytes[index] == 0xD || bytes[index] == 0xA)) {
            index++;
        }
        // At least five bytes must remain from the '<' onward, so a four-byte "<a/>" is rejected.
        return index + 5 <= bytes.length && bytes[index] == '<'
                && (bytes[index + 1] == '?' || Character.isLetter((char) (bytes[index + 1] & 0xFF)));
    }

    private static boolean isMostlyPrintable(byte[] bytes) {
        // Only the first 512 bytes are sampled; bytes of 0xC0 and above count as printable besides
        // ASCII text and tab, LF and CR.
        int sample = Math.min(bytes.length, 512);
        int printable = 0;
        for (int i = 0; i < sample; i++) {
            int value = bytes[i] & 0xFF;
            if ((value >= 0x20 && value < 0x7F) || value == 0x9 || value == 0xA || value == 0xD || value >= 0xC0) {
                printable++;
            }
        }
        // Integer division sets the threshold: of 512 sampled bytes, 486 printable gives 94 and
        // fails, while 487 gives 95 and passes.
        return printable * 100 / sample >= 95;
    }

    /** Raw-DEFLATE decompression, bounded; {@code null} when the bytes do not inflate. */
    private static byte[] inflate(byte[] bytes, int limit) {
        Inflater inflater = new Inflater(true); // raw DEFLATE, no zlib header
        inflater.setInput(bytes);
        // The buffer never exceeds the limit, so the 256-byte trial in detect() completes in one
        // inflate call.
        byte[] buffer = new byte[Math.min(limit, 64 * 1024)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, bytes.length * 4));
        try {
            // The loop ends when the stream finishes, the output reaches the limit, or a call
            // makes no progress.
            while (!inflater.finished() && out.size() < limit) {
                int n = inflater.inflate(buffer);
                if (n == 0) {
                    break; // need more input or malformed stream
                }
                out.write(buffer, 0, n);
            }
            // A truncated stream still returns whatever was inflated; only zero output counts as
            // failure.
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (Exception e) {
            // Malformed input, including DataFormatException, is treated the same as "does not
            // inflate".
            return null;
        } finally {
            // end() releases the Inflater's native resources on every path, including after an
            // exception.
            inflater.end();
        }
    }

    private static String decodeText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8); // lenient: invalid sequences become U+FFFD
    }

    private static String sanitize(String name) {
        // Each run of path-hostile characters, the middle dot or whitespace collapses to one
        // underscore, e.g. "EMP PHOTO: 3" becomes "EMP_PHOTO_3".
        return name.replaceAll("[\\\\/:*?\"<>|·\\s]+", "_");
    }
}
