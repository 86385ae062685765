package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.HeaderBodyEditorPanel;
import com.xk72.charles.gui.transaction.TransactionEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingTextEditor;
import com.xk72.charles.gui.transaction.editors.FormattedTextEditor;
import com.xk72.charles.gui.transaction.editors.HeaderEditor;
import com.xk72.charles.gui.transaction.editors.PlainBodyEditor;
import com.xk72.charles.gui.transaction.editors.RawHeaderEditor;
import com.xk72.charles.gui.transaction.editors.SetCookieEditor;
import com.xk72.charles.gui.transaction.editors.StructuredTextEditor;
import com.xk72.charles.gui.transaction.editors.TextEditor;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonTextEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonTreeEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtobufRawDecodedTextEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtobufRawTextEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Breakpoint queue with two tabs: a whole-message editor and a header/body split editor.
 */
public final class DualViewerEditorPanel extends BreakpointQueue {
  public DualViewerEditorPanel(NodeSelector nodeSelector) {
    super(nodeSelector);

    // build editors
    singleEditor = new TransactionEditorPanel(TransactionViewerFactory.getEditors(), TransactionViewerFactory.getEditorTypes(), true);

    // Header editors in tab order; the first is the default.
    List<TransactionViewer> headerViewers = new ArrayList<>();
    headerViewers.add(new HeaderEditor());
    headerViewers.add(new SetCookieEditor());
    headerViewers.add(new RawHeaderEditor());

    // Body editors in tab order; each content type is given one of these.
    List<TransactionViewer> bodyViewers = new ArrayList<>();
    bodyViewers.add(new PlainBodyEditor());
    bodyViewers.add(new URLEncodedBodyEditor());
    bodyViewers.add(new MultipartBodyEditor());
    bodyViewers.add(new TextEditor());
    bodyViewers.add(new ChangeTrackingTextEditor());

    bodyViewers.add(new StructuredTextEditor());
    bodyViewers.add(new FormattedTextEditor());

    bodyViewers.add(new AMFBodyEditor());

    bodyViewers.add(new JsonTextEditor());
    bodyViewers.add(new JsonTreeEditor());
    
    bodyViewers.add(new ProtobufRawTextEditor());
    bodyViewers.add(new ProtobufRawDecodedTextEditor());

    // Opens on the first header editor.
    dualEditor = new HeaderBodyEditorPanel(headerViewers, bodyViewers, headerViewers.get(0), true);

    tabs.add(singleEditor.getComponent(), singleEditor.getTitle());
    // The split editor is added second and marked as the edit tab.
    tabs.add(dualEditor.getComponent(), "Edit " + dualEditor.getTitle());
  }
}
