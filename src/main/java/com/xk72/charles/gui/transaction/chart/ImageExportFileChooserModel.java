/*
 * Saves a rendered image of a chart table to the file picked in a file chooser.
 */
package com.xk72.charles.gui.transaction.chart;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.NullFileChooserModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

final class ImageExportFileChooserModel extends NullFileChooserModel
{
    private ChartJTable table;

    ImageExportFileChooserModel(ChartJTable table)
    {
        super();
        this.table = table;
    }

    @Override
    public final void saveFile(File file, FileFilter fileFilterSpec)
    {
    	// Always writes JPEG, whatever the file name; the chosen filter is ignored. An IOException
    	// is reported through CharlesContext.error instead of being thrown.
    	BufferedImage image = ChartJTable.createChartImage(this.table);
        try
        {
            ImageIO.write(image, "jpg", file);
        }
        catch (IOException e)
        {
            CharlesContext.getInstance().error("Export Error", "Failed to save the exported image", e);
        }
    }
}
