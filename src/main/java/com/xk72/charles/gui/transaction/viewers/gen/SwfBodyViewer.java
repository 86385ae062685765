/*
 * Describes an SWF response body in a two-column tree table. hasFlags accepts the
 * application/x-shockwave-flash MIME type or, failing that, lets SwfHeader.isSwf inspect the body
 * stream. createViewer reads the body twice from fresh streams: first the header for version,
 * compression, length, frame size, rate and frame count, then the full movie to list font
 * definition and anonymous font tags under a Fonts node. A header read failure replaces the whole
 * view with a message, while a movie read failure keeps the header rows.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lanreren.swf.AnonymousFontTag;
import org.lanreren.swf.FontDefinitionTag;
import org.lanreren.swf.SwfHeader;
import org.lanreren.swf.SwfMovie;
import org.lanreren.swf.SwfTag;

public final class SwfBodyViewer extends AbstractViewer
{
   private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer");

   /**
    * Formats the byte sizes for the Length row, each font and the Fonts total.
    */
   private final ValueFormatter formatter = new DefaultValueFormatter();
   private JTreeTable treeTable;

   @Override
   public final TransactionViewer.ViewerContentType getContentType()
   {
      return TransactionViewer.ViewerContentType.SWF;
   }

   @Override
   public final String getTitle()
   {
      return "SWF";
   }

   @Override
   public final boolean hasFlags(Transaction transaction, int whichResponse)
   {
      String responseType = ViewerUtils.getMimeType(transaction, whichResponse);
      InputStream is = getBodyStream(transaction, whichResponse);
      // With no MIME type or no body stream, the viewer is not offered.
      if (responseType == null || is == null)
         return false;

      if (responseType.equals("application/x-shockwave-flash"))
         return true;

      try
      {
         return SwfHeader.isSwf(is);
      }
      catch (IOException e)
      {
         return false;
      }
   }

   @Override
   public final ViewerComponent createViewer(final Transaction transaction, final int whichResponse)
   {
      // The root is hidden later, so its children become the visible top rows.
      final DefaultTreeTableNode root = new DefaultTreeTableNode("Root");

      // top-level SWF info
      try
      {
         InputStream is;
         // Without a body stream no view is built at all, and null is returned before any parsing.
         if ((is = getBodyStream(transaction, whichResponse)) == null)
            return null;
         // try-with-resources closes this stream once the header has been read.
         try (InputStream is2 = is)
         {
            SwfHeader swf = new SwfHeader();
            swf.read(is2);
            root.add(new DefaultTreeTableNode("Version", String.valueOf(swf.getVersion())));
            root.add(new DefaultTreeTableNode("Compressed", String.valueOf(swf.isCompressed())));
            root.add(new DefaultTreeTableNode("Length", formatter.formatSize(swf.getLength())));
            // The frame size is divided by 20 as a long, e.g. 11000 gives 550.
            root.add(new DefaultTreeTableNode("Width", String.valueOf(swf.getFrameSize().getWidth() / 20L)));
            root.add(new DefaultTreeTableNode("Height", String.valueOf(swf.getFrameSize().getHeight() / 20L)));
            root.add(new DefaultTreeTableNode("Frame Rate", String.valueOf(swf.getFrameRate())));
            root.add(new DefaultTreeTableNode("Frames", String.valueOf(swf.getFrameCount())));
         }
      }
      catch (IOException e)
      {
         logger.log(Level.WARNING, e.toString(), e);
         return createMessageViewer(e.toString());
      }

      // embedded SWF font info
      try (InputStream is = getBodyStream(transaction, whichResponse))
      {
         SwfMovie movie = new SwfMovie();
         movie.read(is);

         final DefaultTreeTableNode fonts = new DefaultTreeTableNode("Fonts");
         // Sum of all font tag lengths, shown as the value of the Fonts node.
         int totalFontLength = 0;
         for (SwfTag tag : (List<SwfTag>)movie.getContents().getTags())
         {
            if (tag instanceof FontDefinitionTag)
            {
               FontDefinitionTag fontTag = (FontDefinitionTag)tag;
               // Each font definition node shows its id with its formatted size, plus children for
               // name, style, flags, char count and characters; Kerning is added only when records
               // exist.
               DefaultTreeTableNode font;
               (font = new DefaultTreeTableNode(fontTag.getFontId(), formatter.formatSize(tag.getLength())))
                     .add(new DefaultTreeTableNode("Name", fontTag.getFontName()));
               font.add(new DefaultTreeTableNode("Style", fontTag.getStyle()));
               font.add(new DefaultTreeTableNode("Flags", fontTag.getFlags()));
               font.add(new DefaultTreeTableNode("Char Count", String.valueOf(fontTag.getCharCount())));
               font.add(new DefaultTreeTableNode("Chars", new String(fontTag.getChars())));
               if (fontTag.getKerningRecords() != null)
               {
                  font.add(new DefaultTreeTableNode("Kerning", fontTag.getKerningRecords().length + " records"));
               }
               fonts.add(font);
               totalFontLength += tag.getLength();
            }
            else if (tag instanceof AnonymousFontTag)
            {
               // Anonymous font tags get only a char count child, under the fixed label
               // <Anonymous>.
               AnonymousFontTag fontTag = (AnonymousFontTag)tag;
               DefaultTreeTableNode font;
               (font = new DefaultTreeTableNode("<Anonymous>", formatter.formatSize(tag.getLength())))
                     .add(new DefaultTreeTableNode("Char Count", String.valueOf(fontTag.getCharCount())));
               fonts.add(font);
               totalFontLength += tag.getLength();
            }
            else if (logger.isLoggable(Level.FINER))
               logger.finer("Unsupported tag: " + tag);
         }
         // The Fonts node is attached only if at least one font tag was found; e.g. tags of 1200
         // and 800 bytes give a total of 2000 passed to formatSize.
         if (!fonts.isEmpty())
         {
            fonts.setValue(formatter.formatSize(totalFontLength));
            root.add(fonts);
         }
      }
      catch (EOFException e1)
      {
         // end of data reached: keep what was read so far
      }
      catch (IOException e)
      {
         // Other read errors are logged, and the view is still built with the header rows.
         logger.log(Level.WARNING, "SWFBodyViewer failed to parse SWF: " + transaction + ": " + e, e);
      }

      final DefaultTreeTableModel tableModel;
      (tableModel = new DefaultTreeTableModel(root)).addColumn("Name");
      tableModel.addColumn("Value");
      // A JTreeTable subclass built with this viewer and the model; it is kept in the field,
      // registered, and expanded before being returned.
      treeTable = new SWFBodyViewerClosure(this, tableModel);
      treeTable.getTree().setRootVisible(false);
      treeTable.getTree().setShowsRootHandles(true);
      treeTable.addMouseListener(new SelectionMouseListener(1, 0));
      treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
      registerView(treeTable);
      TreeSetup.expandAll(treeTable.getTree(), true, 1);
      return new ViewerComponent(treeTable);
   }
}
