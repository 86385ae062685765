/*
 * Summarises an FLV response body as a two-column name/value table. hasFlags accepts the body by
 * one of three MIME types or, failing that, by checking its first three bytes with FlvHeader.
 * createViewer parses the whole body stream with FlvParser and then adds rows in order: header
 * facts, declared and recorded lengths, AMF metadata, the first video codec, and tag count and
 * duration, with estimates scaled up when only part of the body was recorded. A parse IOException
 * is logged and shown as a message viewer in place of the table.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.amf.io.AmfReader;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.lanreren.flv.FlvHeader;
import org.lanreren.flv.FlvParser;
import org.lanreren.flv.FlvTag;
import org.lanreren.flv.io.FlvInputStream;

public final class FlvBodyViewer extends AbstractViewer
{
   private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer");

   /**
    * Formats the byte sizes and the recorded-fraction percentage shown in the table.
    */
   private final ValueFormatter formatter = new DefaultValueFormatter();
   private JTable table;

   @Override
   public final String getTitle()
   {
      return "FLV";
   }

   @Override
   public final boolean hasFlags(Transaction transaction, int whichResponse)
   {
      String responseType = ViewerUtils.getMimeType(transaction, whichResponse);
      InputStream is = getBodyStream(transaction, whichResponse);
      // With no MIME type or no body stream, the viewer is not offered.
      if (responseType == null || is == null)
         return false;

      if (responseType.equals("video/x-flv") || responseType.equals("video/flv") || responseType.equals("flv-application/octet-stream"))
         return true;

      // When no listed MIME type matches, the body is sniffed: three bytes are read and FlvHeader
      // judges the signature, and any IOException from the read counts as not FLV.
      try
      {
         byte[] buff = new byte[3];
         FileUtils.readFully(is, buff);
         return FlvHeader.isFlvSignature(buff);
      }
      catch (IOException e)
      {
         return false;
      }
   }

   @Override
   public final ViewerComponent createViewer(Transaction transaction, int whichResponse)
   {
      final Fields headers = ViewerUtils.getHeaders(transaction, whichResponse);
      InputStream is;
      if ((is = getBodyStream(transaction, whichResponse)) == null)
         return null;

      // The recorded length comes from the captured body array (0 if there is none) and is
      // compared below with the declared Content-Length to decide whether estimates are shown.
      final byte[] body = transaction.getResponseBody();
      final int bodyLength = body != null ? body.length : 0;
      // A value of -1 is treated below as an unknown declared length.
      final long length = headers.getLongField("Content-Length");
      final FlvParser parser = new FlvParser();
      try
      {
         parser.parse(new FlvInputStream(is));
         final FlvHeader header = parser.getHeader();
         final List<FlvTag> tags = parser.getTags();
         // The last tag's timestamp serves as the duration; null when the stream had no tags.
         final FlvTag lastTag = !tags.isEmpty() ? tags.get(tags.size() - 1) : null;

         // A DefaultTableModel subclass built with this viewer; rows are appended in display order
         // from here on.
         final DefaultTableModel model;
         (model = new FLVBodyViewerClosure(this)).addColumn("Name");
         model.addColumn("Value");
         model.addRow(new String[]{"Version:", String.valueOf(header.getVersion())});

         // The audio and video header flags give four labels: for example, audio only gives Audio,
         // both give Audio/Video, and neither gives None.
         String contentType;
         if (header.hasAudio())
            contentType = header.hasVideo() ? "Audio/Video" : "Audio";
         else
            contentType = header.hasVideo() ? "Video" : "None";
         model.addRow(new String[]{"Content Type:", contentType});
         if (length != -1)
            model.addRow(new String[]{"Length:", formatter.formatSize(length)});
         else
            model.addRow(new String[]{"Length:", "Unknown"});
         model.addRow(new String[]{"Recorded Length:", formatter.formatSize(bodyLength)});

         // -1 means no 0x09 tag has been seen yet, so only the first such tag sets the codec id.
         int videoType = -1;
         for (FlvTag tag : tags)
         {
            if (tag.getType() == 0x09 && videoType == -1)
            {
               videoType = tag.getCodecId();
            }
            else if (tag.getType() == 0x12)
            {
               // Each 0x12 tag is decoded with a fresh AmfReader and gets its own row; a decode
               // failure shows the exception text as the value and does not abort the table.
               AmfReader parser2 = new AmfReader();
               String metaData;
               try
               {
                  metaData = parser2.readValue(tag.getData()).toString();
               }
               catch (IOException e)
               {
                  metaData = e.toString();
               }
               // A timestamp of 0 gets the plain label; any other timestamp is put in the label,
               // e.g. "Metadata @ 5000:".
               if (tag.getTimestamp() == 0)
               {
                  model.addRow(new String[]{"Metadata:", metaData});
               }
               else
               {
                  model.addRow(new String[]{"Metadata @ " + tag.getTimestamp() + ":", metaData});
               }
            }
         }

         if (videoType != -1)
         {
            String videoTypeString;
            // Codec ids 4 and 5 share one label; any id not listed shows its number, e.g. "Unknown
            // (7)".
            switch (videoType)
            {
               case 2:
                  videoTypeString = "Sorenson H263";
                  break;
               case 3:
                  videoTypeString = "ScreenVideo";
                  break;
               case 4:
               case 5:
                  videoTypeString = "ON2 VP6";
                  break;
               case 6:
                  videoTypeString = "ScreenVideo V2";
                  break;
               default:
                  videoTypeString = "Unknown (" + videoType + ")";
                  break;
            }
            model.addRow(new String[]{"Video Codec:", videoTypeString});
         }

         // partialData switches the tag and duration labels to their "Recorded" forms. estimate
         // also adds scaled rows, and is set only when the declared length is known and larger
         // than the recorded length.
         boolean partialData = false;
         boolean estimate = false;
         if (length == -1)
         {
            model.addRow(new String[]{"Estimates Warning:", "Cannot make estimates. Actual length unknown."});
            partialData = true;
         }
         else if (bodyLength < length)
         {
            // Example: 250000 bytes recorded of a declared 1000000 formats the fraction 0.25 as a
            // percentage.
            model.addRow(new String[]{"Estimates Warning:", "Estimates below are based on " + formatter.formatPercent(bodyLength / (double)length) + " of data"});
            estimate = partialData = true;
         }

         model.addRow(new String[]{partialData ? "Recorded Tags:" : "Tags:", String.valueOf(tags.size())});
         if (estimate)
         {
            // The recorded count is scaled by declared over recorded length, multiplying first in
            // long arithmetic: 1000000 * 40 / 250000 gives 160.
            long estimatedTags = length * tags.size() / bodyLength;
            model.addRow(new String[]{"Estimated Tags:", String.valueOf(estimatedTags)});
         }
         if (lastTag != null)
         {
            model.addRow(new String[]{partialData ? "Recorded Duration:" : "Duration:", lastTag.getTimestamp() + " ms"});
            if (estimate)
            {
               // Duration is scaled the same way: a last timestamp of 12000 ms with 250000 of
               // 1000000 bytes recorded gives 48000 ms.
               long estimatedDuration = length * lastTag.getTimestamp() / bodyLength;
               model.addRow(new String[]{"Estimated Duration:", estimatedDuration + " ms"});
            }
         }

         // The table is kept in the field and registered with the base viewer before being wrapped
         // and returned.
         table = new FlvNameValueTable(this, model, "FLVBodyViewer.TABLE_COLUMN_STATES");
         table.addMouseListener(new SelectionMouseListener(1, 0));
         registerView(table);
         return new ViewerComponent(table);
      }
      catch (IOException e)
      {
         logger.log(Level.WARNING, e.toString(), e);
         return createMessageViewer(e.toString());
      }
   }
}
