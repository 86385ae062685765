package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionViewer2;
import com.xk72.charles.gui.transaction.lib.TransactionDoubleClickListener;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.model.ModelNode;
import com.xk72.gzip.GzipInputStream;
import com.xk72.proxy.io.UnixCompressInputStream;
import com.xk72.util.FileUtils;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.brotli.dec.BrotliInputStream;

/**
 * Chart viewer with five bottom tabs that all receive the same node selection. It also holds
 * static helpers that decode content encodings.
 */
public class ChartPanel implements TransactionViewer2
{
    private ChartTimelineTableModel timelineModel;
    private ChartSizeTableModel sizeModel;
    private ChartDurationTableModel durationModel;
    private ChartTypeTableModel typeModel;
    private FlowChartPanel flowPanel;
    private JTabbedPane tabs;
    private NodeSelector session;

    public ChartPanel(NodeSelector session)
    {
        this.session = session;
        this.tabs = new JTabbedPane(SwingConstants.BOTTOM);
        UIUtils.styleTabbedPaneWithScopeBar(this.tabs);
        // Code that holds only the tabbed pane can get this panel back through this client
        // property.
        this.tabs.putClientProperty("myClientProperty", this);
        // The call order sets the order of the tabs: Timeline, Sizes, Duration, Types, Flow.
        this.addTimelineTab();
        this.addSizeTab();
        this.addDurationTab();
        this.addTypeTab();
        this.addFlowTab();
    }

    private void addFlowTab()
    {
        this.flowPanel = new FlowChartPanel();
        JScrollPane scrollPane = new JScrollPane(this.flowPanel);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Flow");
    }

    private void addTypeTab()
    {
        this.typeModel = new ChartTypeTableModel();
        JTable table = new ChartJTable.TwoCol(this.typeModel, "ChartPanel.TYPE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultChartTableCellRenderer(70));
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Types");
    }

    private void addDurationTab()
    {
        this.durationModel = new ChartDurationTableModel();
        JTable table = new ChartJTable.ThreeCol(this.durationModel, "ChartPanel.DURATION_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        table.addMouseListener(new TransactionDoubleClickListener(table, this.session));
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Duration");
    }

    private void addSizeTab()
    {
        this.sizeModel = new ChartSizeTableModel();
        JTable table = new ChartJTable.ThreeCol(this.sizeModel, "ChartPanel.SIZE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(50));
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        table.addMouseListener(new TransactionDoubleClickListener(table, this.session));
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Sizes");
    }

    private void addTimelineTab()
    {
        this.timelineModel = new ChartTimelineTableModel();
        JTable table = new ChartJTable.ThreeCol(this.timelineModel, "ChartPanel.TIMELINE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        table.setShowVerticalLines(false);
        TableUtils.setupTable(table);
        table.addMouseListener(new TransactionDoubleClickListener(table, this.session));
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        this.tabs.add(scrollPane, "Timeline");
    }

    @Override
    public final Component getComponent()
    {
        return this.tabs;
    }

    @Override
    public final void setNodes(ModelNode[] arr)
    {
        // Every tab gets the same array, so all views show the same selection.
        this.timelineModel.view(arr);
        this.sizeModel.view(arr);
        this.durationModel.view(arr);
        this.typeModel.view(arr);
        this.flowPanel.view(arr);
    }

    /**
     * Nothing is reset here. Each tab keeps showing its last view until setNodes is called again.
     */
    @Override
    public final void clear()
    {
    }

    @Override
    public final String getTitle()
    {
        return "Chart";
    }

    @Override
    public final boolean isSupported()
    {
        return true;
    }

    /**
     * Every field stays null, so getComponent returns null and setNodes cannot be used. Only the
     * static helpers work with an instance made this way.
     */
    public ChartPanel()
    {
    }

    private static String gzipToken = "gzip";
    private static String compressToken = "compress";
    private static String deflateToken = "deflate";
    private static String brToken = "br";

    /**
     * Folds any case of a known token and its "x-" alias to the lower-case token that wrapDecoder
     * compares with equals. For example, "X-GZIP" becomes "gzip". Other values come back
     * unchanged, and null stays null.
     */
    public static String normalizeEncoding(String s) {
		if (s != null) {
			if (s.equalsIgnoreCase(gzipToken) || s.equalsIgnoreCase("x-gzip")) {
				s = gzipToken;
			} else if (s.equalsIgnoreCase(compressToken) || s.equalsIgnoreCase("x-compress")) {
				s = compressToken;
			} else if (s.equalsIgnoreCase(deflateToken) || s.equalsIgnoreCase("x-deflate")) {
				s = deflateToken;
			} else if (s.equalsIgnoreCase(brToken)) {
				s = brToken;
			}
		}
		return s;
	}

	/**
	 * If the decoder cannot be built, or fails before producing any output, the input array is
	 * returned as is. A failure partway through returns the output decoded so far. An unknown
	 * encoding passes through as a copy.
	 */
	public static byte[] decodeContent(byte[] input, String encoding) throws IOException {
		ByteArrayOutputStream baos;
		try {
			// wrapDecoder rethrows checked exceptions without declaring them, so an IOException
			// from building the decoder lands in the outer catch. A null encoding causes a
			// NullPointerException, which escapes this method.
			InputStream wrapped = wrapDecoder(new ByteArrayInputStream(input), encoding);
			baos = new ByteArrayOutputStream();
			try {
				FileUtils.copy(wrapped, baos);
			} catch (IOException e) {
				if (baos.toByteArray().length == 0) {
					return input;
				}
			}
			baos.flush();
		} catch (IOException e) {
			return input;
		}
		return baos.toByteArray();
	}
	
	public static InputStream wrapDecoder(InputStream inputStream, String encoding) {
		try {
			// Comparisons are case-sensitive, so the encoding should first go through
			// normalizeEncoding.
			if (encoding.equals(gzipToken)) {
				return new GzipInputStream(inputStream);
			} else if (encoding.equals(compressToken)) {
				return new UnixCompressInputStream(inputStream);
			} else if (!encoding.equals(deflateToken)) {
				// An unrecognised encoding returns the stream unwrapped.
				return encoding.equals(brToken) ? new BrotliInputStream(inputStream) : inputStream;
			} else {
				// A capacity of 4 lets two 2-byte chunks be pushed back: the bytes just read and a
				// zlib header placed in front of them.
				PushbackInputStream pb = new PushbackInputStream(inputStream, 4);
				byte[] header = new byte[2];
				int bytesRead;
				if ((bytesRead = FileUtils.readFully(pb, header)) == 2) {
					int headerWord = ((header[0] & 255) << 8) + (header[1] & 255);
					// A zlib header read as a big-endian 16-bit value is a multiple of 31. For
					// example, 0x78 0x9C gives 30876, which is 31 × 996.
					if (headerWord % 31 == 0) {
						pb.unread(header);
					} else {
						// raw deflate data: put a zlib header in front of it
						pb.unread(header);
						// 0x78 0x01 gives 30721, which is 31 × 991. Pushback is last-in-first-out,
						// so unreading this after the original bytes puts it first.
						header[0] = 120;
						header[1] = 1;
						pb.unread(header);
					}

					return new InflaterInputStream(pb, new Inflater());
				} else {
					// With fewer than two bytes there is no header to test. decodeContent catches
					// this EOFException and returns its input.
					throw new EOFException("No header bytes for DEFLATE stream");
				}
			}
		} catch (Throwable thrown) {
			// The exception is rethrown itself, unwrapped, whether it is checked or not.
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so this throws the original exception. The RuntimeException
		// return type only lets callers write "throw".
		throw (T) thrown;
	}
}
