/*
 * Presents a MultipartBody as a four-column tree table whose root is the body and whose children
 * are its parts. Column 0 returns each node for the tree renderer; the other columns read a
 * MultipartNameValue's content type, file name and value, with the value decoded as text only when
 * it is small.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class MultipartTreeTableModel extends AbstractTreeTableModel {

  public MultipartTreeTableModel(MultipartBody multipartBody) {
    super(multipartBody);
  }

  @Override
  public final int getColumnCount() {
    return 4;
  }

  @Override
  public final Class<?> getColumnClass(int column) {
    switch(column) {
      // Reporting TreeTableModel.class marks column 0 as the tree column; every other column holds
      // strings.
      case 0:
        return TreeTableModel.class;

      default:
        return String.class;
    }
  }

  @Override
  public final String getColumnName(int column) {
    switch(column) {
      case 0: return "Part";
      case 1: return "Content-Type";
      case 2: return "File name";
      case 3: return "Value";
      default:
        return null;
    }
  }

  @Override
  public final Object getValueAt(Object nodeValue, int column) {
    if(column == 0) {
      // the tree column shows the node itself
      return nodeValue;
    }
    else if(nodeValue instanceof MultipartNameValue) {
      MultipartNameValue part = (MultipartNameValue) nodeValue;

      switch(column) {
        case 1:
          return part.getContentType();

        case 2:
          return part.getFilename();

        case 3:
          // The value is cast to a byte array and decoded with the charset chosen from the part's
          // own content type.
          return decodeBody(part.getContentType(), (byte[]) part.getValue());
      }
    }

    return null;
  }

  private String decodeBody(String contentType, byte[] bytes) {
    if(bytes == null) {
      return null;
    }
    else if(bytes.length < 1024) {
      return new String(bytes, resolveCharset(contentType));
    }
    else {
      return new DefaultValueFormatter().formatSize(bytes.length);
    }
  }

  /**
   * Order of choice: no content type gives UTF-8, then an explicit charset parameter, then
   * text/plain gives UTF-8, and any other type gives ISO-8859-1. An unknown or unsupported charset
   * name falls back to ISO-8859-1.
   */
  protected static Charset resolveCharset(String contentType) {
    Charset charset;

    if(contentType == null) {
      charset = StandardCharsets.UTF_8;
    }
    else {
      String extracted = ContentTypeUtils.getCharset(contentType);
      if(extracted == null) {
        if(contentType.startsWith("text/plain")) {
          charset = StandardCharsets.UTF_8;
        }
        else {
          charset = StandardCharsets.ISO_8859_1;
        }
      }
      else {
        try {
          charset = Charset.forName(extracted);
        }
        catch(IllegalArgumentException e) {
          charset = StandardCharsets.ISO_8859_1;
        }
      }
    }

    return charset;
  }

  // TreeModel implementation
  @Override
  public Object getChild(Object parent, int index) {
    if(parent instanceof MultipartBody) {
      // Only a MultipartBody has children here, so a part counts as a parent only if it is itself
      // a MultipartBody.
      return ((MultipartBody) parent).getParts().get(index);
    }
    else {
      return null;
    }
  }

  @Override
  public int getChildCount(Object parent) {
    if(parent instanceof MultipartBody) {
      return ((MultipartBody) parent).getPartCount();
    }
    else {
      return 0;
    }
  }

  /**
   * Reports whether any top-level part has children of its own, which with getChildCount here
   * needs a part that is itself a MultipartBody; the viewer uses this to decide whether to show
   * root handles.
   */
  public final boolean hasNestedChildren() {
    Object root = getRoot();
    int count = getChildCount(root);
    for(int i = 0; i < count; i++) {
      Object child = getChild(root, i);
      if(getChildCount(child) > 0) {
        return true;
      }
    }
    return false;
  }
}
