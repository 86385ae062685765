package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import java.util.Map;

/**
 * Tree node for a set of fields the schema does not describe: the unknown fields of a message, or
 * one group of an unknown field. Each field becomes an UnknownFieldNode labelled with its number.
 */
public final class UnknownFieldSetNode extends AbstractProtobufNode {

	private final String typeLabel;
	private final UnknownFieldSet unknownFieldSet;
	private ProtobufTreeModel treeModel;

	public UnknownFieldSetNode(ProtobufTreeModel treeModel, ProtobufNode parent, String text, String typeLabel, UnknownFieldSet unknownFieldSet) {
		super(treeModel, parent, text);
		this.treeModel = treeModel;
		this.typeLabel = typeLabel;
		this.unknownFieldSet = unknownFieldSet;
	}

	public final UnknownFieldSet getUnknownFieldSet() {
		return unknownFieldSet;
	}

	@Override
	public final String getTypeName() {
		return typeLabel;
	}

	/**
	 * e.g. "3 fields"; the fields themselves are the children.
	 */
	@Override
	public final String getDisplayValue() {
		return unknownFieldSet.asMap().size() + " fields";
	}

	@Override
	public final String getDetail() {
		return getDisplayValue();
	}

	@Override
	public final boolean isLeaf() {
		// Checks the set directly, so asking whether the node is a leaf does not build its
		// children.
		return unknownFieldSet.asMap().isEmpty();
	}

	@Override
	public final int getChildCount() {
		// Counts the built children, which is one per field number, so it equals the size of
		// asMap.
		return getChildren().length;
	}

	@Override
	protected final ProtobufNode[] computeChildren() {
		Map<Integer, Field> fields = unknownFieldSet.asMap();
		ProtobufNode[] children = new ProtobufNode[fields.size()];
		int i = 0;
		// Each field number becomes one child labelled with that number, however many values the
		// field holds.
		for (Map.Entry<Integer, Field> e : fields.entrySet()) {
			children[i++] = new UnknownFieldNode(treeModel, this, String.valueOf(e.getKey()), e.getValue());
		}
		return children;
	}

	/**
	 * Only the unknown fields of a message can be dropped; a group inside an unknown field stays.
	 */
	@Override
	public final void remove() {
		if (getParent() instanceof MessageNode) {
			((MessageNode) getParent()).removeUnknownFieldsNode();
		}
	}
}
