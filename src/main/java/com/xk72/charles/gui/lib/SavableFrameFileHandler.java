/*
 * Adapts a savable internal frame to the file export handler contract by forwarding file approval,
 * file setting and saving to the frame. When noFile is set it offers no default file; otherwise it
 * offers the frame's current file. It supplies no file filter.
 */
package com.xk72.charles.gui.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class SavableFrameFileHandler implements FileExportHandler
{
  private boolean noFile;
  private SavableJInternalFrame frame;
  
  
  SavableFrameFileHandler(SavableJInternalFrame frame, boolean noFile)
  {
    this.frame = frame;
    this.noFile = noFile;
  }
  
  @Override
  public final File getDefaultFile()
  {
    if (noFile)
      return null;
    else
      return frame.file;
  }

  @Override
  public final FileFilter getFileFilter()
  {
    return null;
  }

  @Override
  public final File approveFile(File defaultName)
  {
    return frame.approveFile(defaultName);
  }

  @Override
  public final void setFile(File defaultName)
  {
    frame.setFile(defaultName);
  }

  @Override
  public final void saveFile(File selectedFile, FileFilter fileFilter)
  {
    // The frame is marked clean only after saveToFile returns; if saving throws, the dirty flag
    // stays set.
    frame.saveToFile(selectedFile);
    frame.setDirty(false);
  }
}
