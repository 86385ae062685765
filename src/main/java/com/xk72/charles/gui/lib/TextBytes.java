/*
 * Pairs a text with its byte form. The public two-argument constructor takes the text's UTF-8
 * bytes and encodes them with ByteUtils.encode for the given endpoint. A static helper links the
 * vertical and horizontal scroll bars of two scroll panes to one shared ScrollSyncListener.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.ByteUtils;
import com.xk72.charles.lib.ContentTypeUtils;

import javax.swing.JScrollPane;

public class TextBytes implements com.xk72.charles.lib.EncodedText
{
  private String text;
  private byte[] bytes;

  /**
   * Leaves text and bytes null.
   */
  public TextBytes()
  {
  }

  public static void syncScrollBars(JScrollPane pane1, JScrollPane pane2)
  {
    ScrollSyncListener listener = new ScrollSyncListener(pane1, pane2);
    pane1.getVerticalScrollBar().addAdjustmentListener(listener);
    pane2.getVerticalScrollBar().addAdjustmentListener(listener);
    pane1.getHorizontalScrollBar().addAdjustmentListener(listener);
    pane2.getHorizontalScrollBar().addAdjustmentListener(listener);
  }

  /**
   * Stores the text and bytes exactly as given, with no encoding.
   */
  private TextBytes(String text, byte[] bytes)
  {
    this.text = text;
    this.bytes = bytes;
  }

  public TextBytes(String text, String endpoint)
  {
    this.text = text;
    this.bytes = ByteUtils.encode(ContentTypeUtils.toBytes("UTF-8", text), endpoint);
  }

  @Override
  public String getText()
  {
    return text;
  }

  @Override
  public byte[] getBytes()
  {
    return bytes;
  }
}
