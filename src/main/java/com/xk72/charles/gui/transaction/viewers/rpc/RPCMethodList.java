/*
 * An ArrayList of RPCMethodEntry values that adds no behaviour of its own.
 */
package com.xk72.charles.gui.transaction.viewers.rpc;

import java.util.ArrayList;

public class RPCMethodList extends ArrayList<RPCMethodEntry> {
}
