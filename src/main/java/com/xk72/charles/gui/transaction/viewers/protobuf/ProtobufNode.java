package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * Node of the protobuf tree. getValue may be null while getDisplayValue renders text.
 */
public interface ProtobufNode {

	String getType();

	String getValue();

	String getDisplayValue();

	int getChildCount();

	ProtobufNode getChild(int index);

	String getText();

	void setText(String text);

	boolean isLeaf();

	void refresh();
}
