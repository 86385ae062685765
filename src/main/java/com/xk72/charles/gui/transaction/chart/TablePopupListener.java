/*
 * Shows a right-click menu on a chart table with two actions: exporting the chart to a JPEG file,
 * or copying it to the system clipboard as an image. The menu is rebuilt on each popup trigger,
 * and the chart image is rendered when an action runs, so both actions see the table as it is at
 * that moment.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;

final class TablePopupListener extends MouseAdapter
{
    final ChartJTable table;

    TablePopupListener(ChartJTable table)
    {
        super();
        this.table = table;
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent)
    {
        // On some platforms the popup trigger arrives on press and on others on release, so both
        // handlers check it.
        if (mouseEvent.isPopupTrigger())
        {
            this.showPopup(mouseEvent);
            // Consuming marks the event as handled for later listeners that check isConsumed.
            mouseEvent.consume();
        }
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent)
    {
        if (mouseEvent.isPopupTrigger())
        {
            this.showPopup(mouseEvent);
            mouseEvent.consume();
        }
    }

    private void showPopup(MouseEvent mouseEvent)
    {
        final JPopupMenu jPopupMenu = new JPopupMenu();
        jPopupMenu.add(new AbstractAction("Export Chart...")
        {
            public final void actionPerformed(ActionEvent e)
            {
                JFileChooser fileChooser = new JFileChooser();
                // Only a suggested name; the selected file is written as JPEG whatever its
                // extension.
                fileChooser.setSelectedFile(new File("chart.jpg"));
                if (fileChooser.showSaveDialog(table) == JFileChooser.APPROVE_OPTION)
                {
                    new ImageExportFileChooserModel(table).saveFile(fileChooser.getSelectedFile(), fileChooser.getFileFilter());
                }
            }
        });
        
        jPopupMenu.add(new AbstractAction("Copy Chart")
        {
            public final void actionPerformed(ActionEvent e)
            {
                // Rendered once per click, and the Transferable returns this same image for every
                // request.
                final BufferedImage image = ChartJTable.createChartImage(table);
                Transferable transferableImage = new Transferable()
                {
                    public DataFlavor[] getTransferDataFlavors()
                    {
                        return new DataFlavor[] { DataFlavor.imageFlavor };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor)
                    {
                        return DataFlavor.imageFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
                    {
                        // Only the image flavor is served; any other flavor throws
                        // UnsupportedFlavorException.
                        if (!isDataFlavorSupported(flavor))
                        {
                            throw new UnsupportedFlavorException(flavor);
                        }
                        return image;
                    }
                };
                // With a null owner, nothing is notified when another program replaces the
                // clipboard contents.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferableImage, null);
            }
        });
        
        // The coordinates are relative to the component that received the event.
        jPopupMenu.show((Component)mouseEvent.getSource(), mouseEvent.getX(), mouseEvent.getY());
    }
}
