/*
 * Offers a JSON-RPC view of a transaction whose request body parses as JSON with a "method" key.
 * createViewer combines the request's method and params with the response's result and error into
 * one RPCMethodEntry. That entry goes into a single-entry RPCMethodList, which is shown through
 * JsonRpcTreeModel in a JsonRpcTreeTable. Decode and parse errors produce an error viewer, while a
 * missing request or response returns null.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.SelectionMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodEntry;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JsonMethodParser;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONRPCViewer extends AbstractJSONTreeViewer {
   @Override
   public final String getTitle() {
      return "JSON-RPC";
   }

   @Override
   public final boolean hasFlags(Transaction transaction, int message) {
      try {
         byte[] body = transaction.getDecodedRequestBody();
         // The inherited JSON check always runs with message 1, whatever message is passed in, and
         // a missing decoded request body rules the view out.
         if (!super.hasFlags(transaction, 1) || body == null) {
            return false;
         }

         // The parsed object and the looked-up value are discarded. Only a parse failure or a
         // missing "method" key matters, and it surfaces as a JSONException that returns false.
         new JsonMethodParser(com.xk72.charles.lib.ContentTypeUtils.decodeBody(transaction.getRequestHeader(), body)).getString("method");
         return true;
      } catch (IOException e) {
         return false;
      } catch (JSONException e) {
         return false;
      }
   }

   @Override
   public final ViewerComponent createViewer(Transaction transaction, int message) {
      try {
         byte[] body = transaction.getDecodedRequestBody();
         byte[] txBody = transaction.getDecodedResponseBody();
         if (body != null && transaction.getRequestHeader() != null) {
            JSONObject jsonRequest = new JsonMethodParser(com.xk72.charles.lib.ContentTypeUtils.decodeBody(transaction.getRequestHeader(), body));
            JSONObject jsonResponse;
            // The tree is built only when the response body and header both exist. Otherwise the
            // method returns null at the else branch.
            if (txBody != null && transaction.getResponseHeader() != null) {
               // An unparseable response does not block the view: jsonResponse stays null, so
               // result and error stay null and only the request side is shown.
               try {
                  jsonResponse = new JsonMethodParser(com.xk72.charles.lib.ContentTypeUtils.decodeBody(transaction.getResponseHeader(), txBody));
               } catch (JSONException e) {
                  jsonResponse = null;
               }

               // Without a "method" key this throws JSONException, which reaches the catch at the
               // end and yields an error viewer.
               String methodName = jsonRequest.getString("method");
               Object params = jsonRequest.has("params") ? jsonRequest.get("params") : null;
               Object result = null;
               Object error = null;
               if (jsonResponse != null) {
                  result = jsonResponse.has("result") ? jsonResponse.get("result") : null;
                  error = jsonResponse.has("error") ? jsonResponse.get("error") : null;
               }

               // The slots are filled as follows: the name gets the method, setValue gets params,
               // setValueType gets result and setDefaultValue gets error. Absent keys leave a slot
               // null.
               RPCMethodEntry jsonrpcMethod = new RPCMethodEntry();
               jsonrpcMethod.setName(methodName);
               jsonrpcMethod.setValue(params);
               jsonrpcMethod.setValueType(result);
               jsonrpcMethod.setDefaultValue(error);
               RPCMethodList methodList = new RPCMethodList();
               methodList.add(jsonrpcMethod);
               JsonRpcTreeModel protocolVersion = new JsonRpcTreeModel(methodList);
               JTreeTable treeTable = new JsonRpcTreeTable(this, protocolVersion);
               treeTable.getTree().setRootVisible(false);
               treeTable.getTree().setShowsRootHandles(true);
               treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
               treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
               TableUtils.applyTableOptions(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));

               // For each row counted before the loop, working from the last upward, this expands
               // the row and then rows x+3, x+2 and x+1, highest first. JTree.expandRow ignores
               // indices outside the current row range, so offsets past the end do nothing.
               for(int x = treeTable.getTree().getRowCount() - 1; x >= 0; --x) {
                  treeTable.getTree().expandRow(x);
                  treeTable.getTree().expandRow(x + 3);
                  treeTable.getTree().expandRow(x + 2);
                  treeTable.getTree().expandRow(x + 1);
               }

               treeTable.addMouseListener(new SelectionMouseListener(2));
               return new ViewerComponent(treeTable);
            } else {
               return null;
            }
         } else {
            return null;
         }
      } catch (IOException e) {
         return this.createErrorViewer(transaction, message, (Exception)e);
      } catch (JSONException e) {
         return this.createErrorViewer(transaction, message, e);
      }
   }
}
