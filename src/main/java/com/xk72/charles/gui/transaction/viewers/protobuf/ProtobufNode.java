package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * Node of the protobuf tree. getDetail may be null while getDisplayValue renders text.
 */
public interface ProtobufNode {

	String getTypeName();

	String getDetail();

	String getDisplayValue();

	int getChildCount();

	ProtobufNode getChild(int index);

	String getText();

	void setText(String text);

	boolean isLeaf();

	/**
	 * Takes the node out of its repeated or map field, or resets a plain field to unset.
	 */
	void remove();
}
