/*
 * Static factories that each build a fresh ArrayList of newly constructed editors or viewers, so
 * no two calls share a list or a viewer instance. The lists keep the order of the add calls, and
 * callers get that order. The editor sets cover the URL, headers, cookies and authorization, plus
 * a twelve-entry list of body editors; the viewer sets cover header-level views and body-level
 * views, and the response set adds image, AMF response, SWF and FLV viewers to the full set.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.editors.AuthorizationEditor;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingEditor;
import com.xk72.charles.gui.transaction.editors.ChangeTrackingTextEditor;
import com.xk72.charles.gui.transaction.editors.CookieEditor;
import com.xk72.charles.gui.transaction.editors.HeadersEditor;
import com.xk72.charles.gui.transaction.editors.SetCookieEditor;
import com.xk72.charles.gui.transaction.editors.TextEditor;
import com.xk72.charles.gui.transaction.editors.PlainTextEditor;
import com.xk72.charles.gui.transaction.editors.UrlEditorPanel;
import com.xk72.charles.gui.transaction.editors.XmlTextEditor;
import com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonBodyEditor;
import com.xk72.charles.gui.transaction.editors.json.JsonTextEditor;
import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersBodyEditor;
import com.xk72.charles.gui.transaction.editors.protobuf.ProtocolBuffersTreeBodyEditor;
import com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AmfResponseViewer;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CssBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.FlvBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SwfBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextViewer;
import com.xk72.charles.gui.transaction.viewers.json.JSONRPCViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonHeaderViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonTextViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.FormBodyViewer;
import com.xk72.charles.gui.transaction.viewers.urlencoded.QueryStringViewer;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketBodyViewer;
import com.xk72.charles.gui.transaction.viewers.xml.RawXmlViewer;
import com.xk72.charles.gui.transaction.viewers.xml.TextXmlViewer;
import com.xk72.charles.gui.transaction.viewers.xml.XmlBodyViewer;

import java.util.ArrayList;
import java.util.List;

public final class TransactionViewers {

  /**
   * The flag is used only by the URL editor; the headers, cookie and authorization editors are
   * built the same way either way. The result always has four entries, with the URL editor first.
   */
  public static List<TransactionViewer> createEditors(boolean showAdvanced) {
    List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new UrlEditorPanel(showAdvanced));
    viewers.add(new HeadersEditor());
    viewers.add(new CookieEditor());
    viewers.add(new AuthorizationEditor());
    return viewers;
  }

	/**
	 * Has the same shape as createEditors, but without the URL editor and with a Set-Cookie editor
	 * in place of the cookie editor, giving three entries.
	 */
	public static List<TransactionViewer> createBasicEditors() {
    List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new HeadersEditor());
    viewers.add(new SetCookieEditor());
    viewers.add(new AuthorizationEditor());
    return viewers;
	}

	/**
	 * Builds the same twelve body editors in the same order as createFullEditors: plain text,
	 * URL-encoded, multipart and the text editors first, then XML, AMF, JSON and Protocol Buffers.
	 */
	public static List<TransactionViewer> createAllEditors() {
		List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
		viewers.add(new PlainTextEditor());
		viewers.add(new URLEncodedBodyEditor());
		viewers.add(new MultipartBodyEditor());
		viewers.add(new TextEditor());
		viewers.add(new ChangeTrackingTextEditor());
    viewers.add(new ChangeTrackingEditor());
    viewers.add(new XmlTextEditor());
    viewers.add(new AMFBodyEditor());
    viewers.add(new JsonBodyEditor());
    viewers.add(new JsonTextEditor());
    viewers.add(new ProtocolBuffersBodyEditor());
    viewers.add(new ProtocolBuffersTreeBodyEditor());
    return viewers;
	}

	/**
	 * Contains exactly the entries of createAllEditors; each call still returns its own new
	 * instances.
	 */
	public static List<TransactionViewer> createFullEditors() {
    List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new PlainTextEditor());
    viewers.add(new URLEncodedBodyEditor());
    viewers.add(new MultipartBodyEditor());
    viewers.add(new TextEditor());
    viewers.add(new ChangeTrackingTextEditor());
    viewers.add(new ChangeTrackingEditor());
    viewers.add(new XmlTextEditor());
    viewers.add(new AMFBodyEditor());
    viewers.add(new JsonBodyEditor());
    viewers.add(new JsonTextEditor());
    viewers.add(new ProtocolBuffersBodyEditor());
    viewers.add(new ProtocolBuffersTreeBodyEditor());
    return viewers;
	}

  /**
   * Builds five header-level viewers: headers, query string, cookies, authentication and JSON
   * header.
   */
  public static List<TransactionViewer> createBasicViewers() {
		List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
		viewers.add(new HeadersViewer());
		viewers.add(new QueryStringViewer());
		viewers.add(new CookieViewer());
    viewers.add(new AuthenticationViewer());
    viewers.add(new JsonHeaderViewer());
    return viewers;
  }

  /**
   * Builds four entries: it drops the query-string viewer from createBasicViewers and uses the
   * Set-Cookie viewer in place of the cookie viewer.
   */
  public static List<TransactionViewer> createMinimalViewers() {
    List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new HeadersViewer());
    viewers.add(new SetCookieViewer());
    viewers.add(new AuthenticationViewer());
    viewers.add(new JsonHeaderViewer());
    return viewers;
  }

  /**
   * Builds nineteen body viewers, with the text viewer first and the raw viewer last. The
   * format-specific viewers (HTML, CSS, JavaScript, XML, AMF, form, multipart, JSON-RPC, JSON,
   * Protocol Buffers, WebSocket) sit between them.
   */
  public static List<TransactionViewer> createFullViewers() {
    List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new TextViewer());
    viewers.add(new HexBodyViewer());
    viewers.add(new CompressedViewer());
    viewers.add(new HtmlViewer());
    viewers.add(new CssBodyViewer());
    viewers.add(new JavaScriptViewer());
    viewers.add(new TextXmlViewer());
    viewers.add(new RawXmlViewer());
    viewers.add(new AMFBodyViewer());
    viewers.add(new FormBodyViewer());
    viewers.add(new MultipartBodyViewer());
    viewers.add(new JSONRPCViewer());
    viewers.add(new JsonBodyViewer());
    viewers.add(new JsonTextViewer());
    viewers.add(new XmlBodyViewer());
    viewers.add(new ProtobufBodyViewer());
    viewers.add(new ProtobufTextViewer());
    viewers.add(new WebSocketBodyViewer());
    viewers.add(new RawViewer());
    return viewers;
  }

  /**
   * createFullViewers plus ImageViewer, AmfResponseViewer, SwfBodyViewer and FlvBodyViewer,
   * with the shared entries in the same relative order.
   */
  public static List<TransactionViewer> createAllResponseViewers() {
    // Builds twenty-three entries. The image viewer goes right after the JavaScript viewer, the
    // AMF response viewer right before the AMF body viewer, and the SWF and FLV viewers between
    // the multipart and JSON-RPC viewers.
    List<TransactionViewer> viewers = new ArrayList<TransactionViewer>();
    viewers.add(new TextViewer());
    viewers.add(new HexBodyViewer());
    viewers.add(new CompressedViewer());
    viewers.add(new HtmlViewer());
    viewers.add(new CssBodyViewer());
    viewers.add(new JavaScriptViewer());
		viewers.add(new ImageViewer());
    viewers.add(new TextXmlViewer());
    viewers.add(new RawXmlViewer());
    viewers.add(new AmfResponseViewer());
    viewers.add(new AMFBodyViewer());
    viewers.add(new FormBodyViewer());
    viewers.add(new MultipartBodyViewer());
    viewers.add(new SwfBodyViewer());
    viewers.add(new FlvBodyViewer());
    viewers.add(new JSONRPCViewer());
    viewers.add(new JsonBodyViewer());
    viewers.add(new JsonTextViewer());
    viewers.add(new XmlBodyViewer());
    viewers.add(new ProtobufBodyViewer());
    viewers.add(new ProtobufTextViewer());
    viewers.add(new WebSocketBodyViewer());
    viewers.add(new RawViewer());
    return viewers;
  }

}
