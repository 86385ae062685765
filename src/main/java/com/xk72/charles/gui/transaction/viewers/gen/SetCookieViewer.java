/*
 * Shows a message's Set-Cookie headers as a tree table. hasFlags offers the viewer only when
 * headers exist and contain Set-Cookie. createViewer parses them with Cookie.parseSetCookies,
 * groups the cookies into Permanent and Session branches under a hidden root, and lists each
 * cookie's present attributes as Name/Value children. buildCookieTree and configureTable are
 * protected, so subclasses can override them.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.CookieAttribute;
import com.xk72.charles.lib.cookies.CookieAttributes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public class SetCookieViewer extends AbstractViewer
{

   @Override
   public final String getTitle()
   {
      return "Set Cookie";
   }

   @Override
   public final int getSelectedIndex()
   {
      return 4;
   }

   @Override
   public final int getIndex()
   {
      return 70;
   }

   @Override
   public final boolean hasFlags(final Transaction transaction, final int whichRequest)
   {
      Fields headers;
      return (headers = ViewerUtils.getHeaders(transaction, whichRequest)) != null && headers.get("Set-Cookie") != null;
   }

   /**
    * Holds the most recently built tree table; each createViewer call replaces it.
    */
   protected JTreeTable treeTable;

   @Override
   public ViewerComponent createViewer(final Transaction transaction, final int whichRequest)
   {
      final List<Cookie> list = Cookie.parseSetCookies(ViewerUtils.getHeaders(transaction, whichRequest));
      final TreeTableModel treeModel = buildCookieTree(list);
      // The root is hidden and root handles are shown, so the group nodes appear as top-level
      // rows; the header is removed and every node expanded before wrapping.
      treeTable = new SetCookieViewerClosure(this, treeModel);
      treeTable.getTree().setRootVisible(false);
      treeTable.getTree().setShowsRootHandles(true);
      treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
      treeTable.setTableHeader(null);
      configureTable(treeTable);
      TreeSetup.expandAll(treeTable.getTree(), true);
      return new ViewerComponent(treeTable);
   }

   protected TreeTableModel buildCookieTree(final List<Cookie> list)
   {
      // A cookie with neither max age nor expires goes to session, and one with either goes to
      // permanent; each group keeps parse order.
      final List<Cookie> permanent = new ArrayList<Cookie>();
      final List<Cookie> session = new ArrayList<Cookie>();
      for (Cookie item : list)
      {
         // no max age and no expiry date means a session cookie
         if (item.getMaxAge() == null && item.getExpires() == null)
            session.add(item);
         else
            permanent.add(item);
      }

      final DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
      // An empty group gets no node, so with no cookies the root has no children.
      if (!permanent.isEmpty())
      {
         final DefaultTreeTableNode node = new DefaultTreeTableNode("Permanent Cookies");
         addCookieNodes(node, permanent);
         root.add(node);
      }
      if (!session.isEmpty())
      {
         final DefaultTreeTableNode node = new DefaultTreeTableNode("Session Cookies");
         addCookieNodes(node, session);
         root.add(node);
      }

      final DefaultTreeTableModel treeModel;
      (treeModel = new DefaultTreeTableModel(root)).addColumn("Name");
      treeModel.addColumn("Value");
      return treeModel;
   }

   /**
    * The default wiring adds a selection mouse listener and registers the table with the base
    * viewer; an override replaces both steps.
    */
   protected void configureTable(JTreeTable treeTable)
   {
      treeTable.addMouseListener(new SelectionMouseListener(1, 0));
      registerView(treeTable);
   }

   /**
    * Each cookie becomes a node with its value in the Value column and one child per present
    * attribute, in fixed order: Expires, Max Age, Domain, Path, Secure, Http Only, Comment, then
    * an Other attributes group.
    */
   private void addCookieNodes(DefaultTreeTableNode permanentNode, List<Cookie> cookies)
   {
      for (Cookie cookie : cookies)
      {
         DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[]{cookie.getValue()});
         addAttributeNode(cookieNode, "Expires", cookie.getExpires());
         addAttributeNode(cookieNode, "Max Age", cookie.getMaxAge());
         addAttributeNode(cookieNode, "Domain", cookie.getDomain());
         addAttributeNode(cookieNode, "Path", cookie.getPath());
         // Secure and Http Only appear only when set, and always with the value true.
         if (cookie.isSecure())
            addAttributeNode(cookieNode, "Secure", "true");
         if (cookie.isHttpOnly())
            addAttributeNode(cookieNode, "Http Only", "true");
         addAttributeNode(cookieNode, "Comment", cookie.getComment());
         CookieAttributes moreFields;
         // The Other attributes node is added whenever the collection is non-null, even if it
         // holds no attributes.
         if ((moreFields = cookie.getOtherAttributes()) != null)
         {
            DefaultTreeTableNode moreNode = new DefaultTreeTableNode("Other attributes");
            for (CookieAttribute f : moreFields.getAttributes())
            {
               addAttributeNode(moreNode, f.getName(), f.getValue());
            }
            cookieNode.add(moreNode);
         }
         permanentNode.add(cookieNode);
      }
   }

   private static void addAttributeNode(DefaultTreeTableNode cookieNode, String field, String value)
   {
      // Null values are skipped, so absent attributes leave no empty rows.
      if (value != null)
      {
         cookieNode.add(new DefaultTreeTableNode(field, new String[]{value}));
      }
   }
}
