/*
 * A tree node for one field the schema does not describe, built from its raw wire values. The
 * constructor fixes a type label and display text once. computeChildren splits on the values:
 * several scalar values become indexed label nodes, a single group expands into its own fields as
 * nested unknown-field nodes, and several groups become one set node each. getChildCount and
 * isLeaf repeat the same case split without building children, and remove does nothing.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet.Field;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class UnknownFieldNode extends AbstractProtobufNode {

	private final Field unknownField;
	private final String typeLabel;
	private final String displayValue;
	private ProtobufTreeModel treeModel;

	public UnknownFieldNode(ProtobufTreeModel treeModel, ProtobufNode parent, String text, Field unknownField) {
		super(treeModel, parent, text);
		this.treeModel = treeModel;
		this.unknownField = unknownField;

		List<Long> varints = this.unknownField.getVarintList();
		List<Integer> fixed32s = this.unknownField.getFixed32List();
		List<Long> fixed64s = this.unknownField.getFixed64List();
		List<ByteString> lengthDelimited = this.unknownField.getLengthDelimitedList();
		List<UnknownFieldSet> groups = this.unknownField.getGroupList();

		// The label depends on which value lists are non-empty. A second non-empty kind turns it
		// into "Mixed types", which then stays. For example, three varints give "Repeating
		// Varint", and one varint plus two fixed32 give "Mixed types". With all lists empty, the
		// label is null.
		String tmpTypeLabel = null;
		if (!varints.isEmpty()) {
			if (varints.size() > 1) {
				tmpTypeLabel = "Repeating Varint";
			} else {
				tmpTypeLabel = "Varint";
			}
		}
		if (!fixed32s.isEmpty()) {
			if (tmpTypeLabel != null) {
				tmpTypeLabel = "Mixed types";
			} else {
				if (fixed32s.size() > 1) {
					tmpTypeLabel = "Repeating 32-bit";
				} else {
					tmpTypeLabel = "32-bit";
				}
			}
		}
		if (!fixed64s.isEmpty()) {
			if (tmpTypeLabel != null) {
				tmpTypeLabel = "Mixed types";
			} else {
				if (fixed64s.size() > 1) {
					tmpTypeLabel = "Repeating 64-bit";
				} else {
					tmpTypeLabel = "64-bit";
				}
			}
		}
		if (!lengthDelimited.isEmpty()) {
			if (tmpTypeLabel != null) {
				tmpTypeLabel = "Mixed types";
			} else {
				if (lengthDelimited.size() > 1) {
					tmpTypeLabel = "Repeating length-delimited";
				} else {
					tmpTypeLabel = "Length-delimited";
				}
			}
		}
		if (!groups.isEmpty()) {
			if (tmpTypeLabel != null) {
				tmpTypeLabel = "Mixed types";
			} else {
				if (groups.size() > 1) {
					tmpTypeLabel = "Repeating sub-message";
				} else {
					tmpTypeLabel = "Sub-message";
				}
			}
		}
		this.typeLabel = tmpTypeLabel;

		// wire types: 0 varint, 1 64-bit, 2 length-delimited, 5 32-bit
		int vCount, sCount;
		// Groups are ignored once any scalar exists. Two groups and no scalars give "2 repeats",
		// and a single group gives "". One varint gives its printed value, and three scalars of
		// any mix give "3 repeats".
		if ((vCount = countValues()) == 0) {
			if ((sCount = this.unknownField.getGroupList().size()) > 1) {
				this.displayValue = sCount + " repeats";
			} else {
				this.displayValue = "";
			}
		} else if (vCount == 1) {
			if (this.unknownField.getVarintList().size() == 1) {
				this.displayValue = formatValue(0, this.unknownField.getVarintList().get(0));
			} else if (this.unknownField.getFixed32List().size() == 1) {
				this.displayValue = formatValue(5, this.unknownField.getFixed32List().get(0));
			} else if (this.unknownField.getFixed64List().size() == 1) {
				this.displayValue = formatValue(1, this.unknownField.getFixed64List().get(0));
			} else if (this.unknownField.getLengthDelimitedList().size() == 1) {
				this.displayValue = formatValue(2, this.unknownField.getLengthDelimitedList().get(0));
			} else {
				this.displayValue = "";
			}
		} else {
			this.displayValue = vCount + " repeats";
		}
	}

	/**
	 * Gives the same label as the constructor, but returns as soon as a second kind appears.
	 */
	private String describeType() {
		List<Long> varints = this.unknownField.getVarintList();
		List<Integer> fixed32s = this.unknownField.getFixed32List();
		List<Long> fixed64s = this.unknownField.getFixed64List();
		List<ByteString> lengthDelimited = unknownField.getLengthDelimitedList();
		List<UnknownFieldSet> groups = unknownField.getGroupList();

		String type = null;
		if (!varints.isEmpty()) {
			if (varints.size() > 1) {
				type = "Repeating Varint";
			} else {
				type = "Varint";
			}
		}
		if (!fixed32s.isEmpty()) {
			if (type != null) {
				return "Mixed types";
			}
			if (fixed32s.size() > 1) {
				type = "Repeating 32-bit";
			} else {
				type = "32-bit";
			}
		}
		if (!fixed64s.isEmpty()) {
			if (type != null) {
				return "Mixed types";
			}
			if (fixed64s.size() > 1) {
				type = "Repeating 64-bit";
			} else {
				type = "64-bit";
			}
		}
		if (!lengthDelimited.isEmpty()) {
			if (type != null) {
				return "Mixed types";
			}
			if (lengthDelimited.size() > 1) {
				type = "Repeating length-delimited";
			} else {
				type = "Length-delimited";
			}
		}
		if (!groups.isEmpty()) {
			if (type != null) {
				return "Mixed types";
			}
			if (groups.size() > 1) {
				type = "Repeating sub-message";
			} else {
				type = "Sub-message";
			}
		}
		return type;
	}

	/**
	 * Counts scalar values across the four scalar lists; groups are not included.
	 */
	private int countValues() {
		return this.unknownField.getVarintList().size()
				+ this.unknownField.getFixed32List().size()
				+ this.unknownField.getFixed64List().size()
				+ this.unknownField.getLengthDelimitedList().size();
	}

	/**
	 * Gives the same text the constructor stores as the display value.
	 */
	private String describeValues() {
		int vCount, sCount;
		if ((vCount = countValues()) == 0) {
			if ((sCount = this.unknownField.getGroupList().size()) > 1) {
				return sCount + " repeats";
			}
			return "";
		} else if (vCount == 1) {
			if (this.unknownField.getVarintList().size() == 1) {
				return formatValue(0, this.unknownField.getVarintList().get(0));
			} else if (this.unknownField.getFixed32List().size() == 1) {
				return formatValue(5, this.unknownField.getFixed32List().get(0));
			} else if (this.unknownField.getFixed64List().size() == 1) {
				return formatValue(1, this.unknownField.getFixed64List().get(0));
			} else if (this.unknownField.getLengthDelimitedList().size() == 1) {
				return formatValue(2, this.unknownField.getLengthDelimitedList().get(0));
			} else {
				return "";
			}
		} else {
			return vCount + " repeats";
		}
	}

	/**
	 * type is the wire type code described in the constructor. If printing throws IOException, the
	 * text appended so far is returned, possibly empty.
	 */
	private static String formatValue(int type, Object value) {
		StringBuilder sb = new StringBuilder();
		try {
			TextFormat.printUnknownFieldValue(type, value, sb);
		} catch (IOException e) {
		}
		return sb.toString();
	}

	@Override
	public final String getTypeName() {
		return typeLabel;
	}

	@Override
	public final String getDetail() {
		return displayValue;
	}

	@Override
	public final String getDisplayValue() {
		return displayValue;
	}

	/**
	 * Must agree with computeChildren. Zero or one scalar value means no children, one group
	 * expands to that group's fields, and several groups give one child each.
	 */
	@Override
	public final int getChildCount() {
		int sCount;
		// Scalars are ignored whenever at least one group exists.
		if ((sCount = this.unknownField.getGroupList().size()) == 0) {
			int vCount;
			if ((vCount = countValues()) <= 1) {
				return 0;
			}
			return vCount;
		} else if (sCount == 1) {
			UnknownFieldSet set = this.unknownField.getGroupList().get(0);
			return set.asMap().size();
		} else {
			return sCount;
		}
	}

	@Override
	public final boolean isLeaf() {
		int sCount;
		// A single group whose field set is empty is therefore not a leaf, yet it has zero
		// children.
		if ((sCount = this.unknownField.getGroupList().size()) == 0 && countValues() <= 1) {
			return true;
		}
		return false;
	}

	@Override
	protected final ProtobufNode[] computeChildren() {
		ProtobufNode[] children;
		int sCount;
		if ((sCount = this.unknownField.getGroupList().size()) == 0) {
			int vCount;
			// With no values at all, the method falls through and returns a zero-length array.
			if ((vCount = countValues()) == 1) {
				return ProtobufTreeModel.EMPTY_CHILDREN;
			}
			children = new ProtobufNode[vCount];
			int i = 0;
			// Indices run on across kinds in the order varint, 64-bit, length-delimited, 32-bit,
			// which differs from the label order. For example, one varint and one fixed32 give [0]
			// Varint and [1] 32-bit.
			for (long v : this.unknownField.getVarintList()) {
				children[i] = new LabelNode(treeModel, this, "[" + i + "]", "Varint", formatValue(0, v));
				i++;
			}
			for (long v : this.unknownField.getFixed64List()) {
				children[i] = new LabelNode(treeModel, this, "[" + i + "]", "64-bit", formatValue(1, v));
				i++;
			}
			for (ByteString v : this.unknownField.getLengthDelimitedList()) {
				children[i] = new LabelNode(treeModel, this, "[" + i + "]", "Length-delimited", formatValue(2, v));
				i++;
			}
			for (int v : this.unknownField.getFixed32List()) {
				children[i] = new LabelNode(treeModel, this, "[" + i + "]", "32-bit", formatValue(5, v));
				i++;
			}
		} else if (sCount == 1) {
			UnknownFieldSet unknownFieldSet = this.unknownField.getGroupList().get(0);
			Map<Integer, Field> fields = unknownFieldSet.asMap();
			children = new ProtobufNode[fields.size()];
			int i = 0;
			for (Map.Entry<Integer, Field> e : fields.entrySet()) {
				// Each inner field is labelled with its field number and wrapped in another
				// UnknownFieldNode, so nested groups expand recursively.
				children[i++] = new UnknownFieldNode(treeModel, this, String.valueOf(e.getKey()), e.getValue());
			}
		} else {
			children = new ProtobufNode[sCount];
			int i = 0;
			for (UnknownFieldSet v : this.unknownField.getGroupList()) {
				// Each group becomes a "Sub-message" set node labelled by its position.
				children[i] = new UnknownFieldSetNode(treeModel, this, "[" + i + "]", "Sub-message", v);
				i++;
			}
		}
		return children;
	}

	@Override
	public final void remove() {
		// do nothing
	}
}
