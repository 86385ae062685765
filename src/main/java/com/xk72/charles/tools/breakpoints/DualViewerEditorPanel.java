/*
 * Breakpoint editor with two tabs: a combined editor built from the shared viewer sets, and a
 * split editor whose header and body sides each get their own list of editors. Both editor fields
 * and the tab pane come from BreakpointQueue; the constructor fills them, and display renames the
 * tabs each time a value is shown.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewers;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingTextEditor;
import com.xk72.charles.gui.transaction.editors.XmlTextEditor;
import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.PlainTextEditor;
import com.xk72.charles.gui.transaction.editors.AuthorizationEditor;
import com.xk72.charles.gui.transaction.editors.SetCookieEditor;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingEditor;
import com.xk72.charles.gui.transaction.editors.TextEditor;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonTextEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonBodyEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.ArrayList;
import java.util.List;

public final class DualViewerEditorPanel extends BreakpointQueue {
  public DualViewerEditorPanel(NodeSelector nodeSelector) {
    super(nodeSelector);

    // build editors
    singleEditor = new TransactionEditorPanel(TransactionViewers.createEditors(true), TransactionViewers.createFullEditors(), true);

    // HeadersEditor must stay first, because headerViewers.get(0) below passes it to the dual
    // editor as a separate argument.
    List<TransactionViewer> headerViewers = new ArrayList<>();
    headerViewers.add(new HeadersEditor());
    headerViewers.add(new SetCookieEditor());
    headerViewers.add(new AuthorizationEditor());

    // Body-side editors, from plain text through the structured formats; the list is handed to
    // TransactionEditorPanel in this order.
    List<TransactionViewer> bodyViewers = new ArrayList<>();
    bodyViewers.add(new PlainTextEditor());
    bodyViewers.add(new URLEncodedBodyEditor());
    bodyViewers.add(new MultipartBodyEditor());
    bodyViewers.add(new TextEditor());
    bodyViewers.add(new ChangeTrackingTextEditor());

    bodyViewers.add(new ChangeTrackingEditor());
    bodyViewers.add(new XmlTextEditor());

    bodyViewers.add(new AMFBodyEditor());

    bodyViewers.add(new JsonTextEditor());
    bodyViewers.add(new JsonBodyEditor());
    
    bodyViewers.add(new ProtocolBuffersBodyEditor());
    bodyViewers.add(new ProtocolBuffersTreeBodyEditor());

    dualEditor = new TransactionEditorPanel(headerViewers, bodyViewers, headerViewers.get(0), true);

    // Tab 0 is the single editor and tab 1 the dual one; display renames them by these indices, so
    // adding a tab before them would rename the wrong ones.
    tabs.add(singleEditor.getComponent(), singleEditor.getTitle());
    tabs.add(dualEditor.getComponent(), "Edit " + dualEditor.getTitle());
  }

  /**
   * The tabs were named before any hit gave the editors a direction, so they are named again after
   * the side now shown.
   */
  @Override
  protected void display(Object value) {
    // The base class shows the value first, so the titles read next reflect it; tab 1 then becomes
    // Edit plus the dual editor's new title.
    super.display(value);
    tabs.setTitleAt(0, singleEditor.getTitle());
    tabs.setTitleAt(1, "Edit " + dualEditor.getTitle());
  }
}
