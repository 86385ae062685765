/*
 * A tree node for one protobuf message value: its children are one node per declared field, one
 * per registered extension, and, if any exist, one unknown-fields node. computeChildren builds
 * those children from the held message. Once this node or any descendant marks children
 * materialized, getValue rebuilds the message from the child nodes instead. Edits travel upward:
 * markFieldSet makes the node present, resets set oneof siblings and notifies the parent, while
 * reset rebuilds the children from the type's default instance. The cached summary is replaced
 * only when its text changes, and each change fires a tree-model event.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry.ExtensionInfo;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UnknownFieldSet;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.gui.lib.TreeCellDecorator;
import com.xk72.protobuf.ExtensionRegistryBuilder;
import com.xk72.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class MessageNode extends AbstractProtobufNode implements TreeCellDecorator, ProtobufFieldValue, MessageNodeParent {

	private final ExtensionRegistryBuilder registry;
	private final MessageNodeParent parentNode;

	private final Message message;
	private final Descriptor descriptor;

	/**
	 * Looked up once in the constructor for this descriptor, so extensions registered later are
	 * not shown on this node.
	 */
	private final List<ExtensionInfo> extensions;

	private final FieldDescriptor fieldDescriptor;
	/**
	 * Whether this message is set in its parent. It becomes true in markFieldSet and false in
	 * reset; while false, the summary is "<empty>".
	 */
	private boolean present;
	/**
	 * Once true, buildMessage builds the value from the child nodes rather than returning the
	 * original message. It is set here or by a descendant through the parent chain.
	 */
	private boolean childrenMaterialized = false;

	/**
	 * Null means getDisplayValue prints the message in text format. The constructor leaves it null
	 * until updateSummary, reset, markFieldSet or refreshSummary assigns it.
	 */
	private String summary;
	private ProtobufTreeModel treeModel;

	public MessageNode(ProtobufTreeModel treeModel, ExtensionRegistryBuilder registry, MessageNodeParent parent, FieldDescriptor fieldDescriptor, String text, boolean present, Message message) {
		super(treeModel, parent, text);
		this.treeModel = treeModel;

		this.registry = registry;
		this.parentNode = parent;

		this.fieldDescriptor = fieldDescriptor;
		this.present = present;
		this.message = message;

		this.descriptor = message.getDescriptorForType();
		this.extensions = registry.getExtensions(descriptor);
	}

	public final void updateSummary() {
		this.summary = computeSummary();
	}

	/**
	 * Subclasses override this hook. A null result makes the display fall back to the printed
	 * message, which reflects edits once children are materialized.
	 */
	protected String computeSummary() {
		return present ? null : "<empty>";
	}

	private ExtensionRegistryBuilder getRegistry() {
		return registry;
	}

	private Descriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public final String getTypeName() {
		return this.descriptor.getFullName();
	}

	@Override
	public final String getDetail() {
		return summary;
	}

	@Override
	public final String getDisplayValue() {
		return summary == null ? TextFormat.printToString(this.buildMessage()) : summary;
	}

	@Override
	public final boolean isLeaf() {
		// Never a leaf, so even a message type with no fields can be expanded.
		return false;
	}

	@Override
	public final int getChildCount() {
		return getChildren().length;
	}

	@Override
	protected final ProtobufNode[] computeChildren() {
		// An unset message has no children in a flat model. Otherwise an unset message still lists
		// its fields (all unset), so the user can fill them in.
		if (!present && this.treeModel.isFlat()) {
			return ProtobufTreeModel.EMPTY_CHILDREN;
		} else {
			return buildChildren(this.message);
		}
	}

	private ProtobufNode[] buildChildren(Message message) {
		// Adding null is ignored, so a field for which no node is produced is skipped instead of
		// leaving a null child.
		List<ProtobufNode> children = new ArrayList<ProtobufNode>() {
			public boolean add(ProtobufNode protobufNode) {
				if (protobufNode != null) {
					return super.add(protobufNode);
				} else {
					return false;
				}
			}
		};
		FieldValueSource fieldSource = new MessageFieldReader(this, message);
		for (FieldDescriptor fd : (List<FieldDescriptor>) descriptor.getFields()) {
			children.add(createFieldNode(fd, fd.getName(), fieldSource));
		}
		for (ExtensionInfo ei : extensions) {
			FieldDescriptor field = ei.descriptor;
			// Extensions are labelled by their full name in brackets, e.g. "[pkg.ext]", to set
			// them apart from plain field names.
			String text = "[" + field.getFullName() + "]";
			children.add(createFieldNode(field, text, fieldSource));
		}
		UnknownFieldSet unknownFields = message.getUnknownFields();
		// The unknown-fields node is only added when non-empty and always last;
		// hasUnknownFieldsNode and removeUnknownFieldsNode depend on that position.
		if (!unknownFields.asMap().isEmpty()) {
			children.add(new UnknownFieldSetNode(this.treeModel, this, "Unknown fields", "Unknown Field Set", unknownFields));
		}
		return children.toArray(new ProtobufNode[children.size()]);
	}

	protected ProtobufNode createFieldNode(FieldDescriptor fd, String text, FieldValueSource fieldSource) {
		// A map field must have exactly a non-repeated key and a non-repeated value. Any
		// RuntimeException, including the one thrown by this check, falls through, and the field
		// is shown as an ordinary repeated field of entry messages.
		if (fd.isMapField()) {
			try {
				Descriptor mapDescriptor = fd.getMessageType();

				FieldDescriptor keyField = mapDescriptor.findFieldByName("key");
				FieldDescriptor valueField = mapDescriptor.findFieldByName("value");
				if (keyField == null || valueField == null
						|| keyField.isRepeated() || valueField.isRepeated()
						|| mapDescriptor.getFields().size() > 2) {
					throw new IllegalStateException("Doesn't appear to be a map field");
				}
				List<KeyValuePair<?, ?>> repeated = buildMapEntries(fd, keyField, valueField, fieldSource);
				return new MapFieldNode(this.treeModel, registry, this, fd, keyField, valueField, text, repeated);
			} catch (RuntimeException e) {
				// not a map, do nothing
			}
		}
		if (fd.isRepeated()) {
			// The count is checked first, so an empty repeated field gets an immutable empty list
			// without calling getField.
			List<Object> repeatedValues = fieldSource.getFieldCount(fd) == 0 ? Collections.emptyList() : ((List<Object>) fieldSource.getField(fd));
			return new RepeatedFieldNode(treeModel, registry, this, fd, text, repeatedValues);
		} else {
			return this.treeModel.createNode(registry, this, fd, text, fieldSource.hasField(fd), fieldSource.getField(fd));
		}
	}

	/**
	 * Turns each entry message into a KeyValuePair, using the descriptor default for an unset key
	 * or value. For example, an entry with only value 5 becomes (key default, 5).
	 */
	private static List<KeyValuePair<?, ?>> buildMapEntries(FieldDescriptor fd, FieldDescriptor keyField, FieldDescriptor valueField, FieldValueSource fieldSource) {
		List<KeyValuePair<?, ?>> repeated = new ArrayList<KeyValuePair<?, ?>>();
		if (fieldSource.getFieldCount(fd) > 0) {
			for (Object o : (List<Object>) fieldSource.getField(fd)) {
				Message m = (Message) o;
				Object k = m.hasField(keyField) ? m.getField(keyField) : keyField.getDefaultValue();
				Object v = m.hasField(valueField) ? m.getField(valueField) : valueField.getDefaultValue();
				KeyValuePair<?, ?> kvp = new KeyValuePair(k, v);
				repeated.add(kvp);
			}
		}
		return repeated;
	}

	public final boolean isRepeatedNode() {
		return this.parentNode != null && this.parentNode instanceof RepeatedFieldNode;
	}

	public final boolean isMapNode() {
		return this.parentNode != null && this.parentNode instanceof MapFieldNode;
	}

	/**
	 * Inside a map or repeated field, remove takes this entry from the parent; a plain field is
	 * instead reset to an unset default.
	 */
	@Override
	public final void remove() {
		if (isMapNode()) {
			((MapFieldNode) this.parentNode).removeEntry(this);
		} else if (isRepeatedNode()) {
			((RepeatedFieldNode) this.parentNode).remove(this);
		} else {
			this.reset();
		}
	}

	@Override
	public final void reset() {
		// The children are rebuilt from the default instance, so every field becomes unset.
		// Marking them materialized makes buildMessage, here and in every ancestor, use these
		// cleared children. The parent's summary is refreshed before this node's own.
		this.present = false;
		setChildren(this.buildChildren(DynamicMessage.getDefaultInstance(this.descriptor)));
		markChildrenMaterialized();
		if (this.parentNode != null) {
			this.parentNode.refreshSummary();
		}
		this.summary = computeSummary();
		this.treeModel.fireNodesChanged(this, getPath(), null, null);
	}

	public final boolean hasUnknownFieldsNode() {
		if (childrenMaterialized) {
			// After materialization, the unknown node can only be the last child.
			if (getChildren().length > 0 && getChildren()[getChildren().length - 1] instanceof UnknownFieldSetNode) {
				return true;
			}
		} else if (!this.message.getUnknownFields().asMap().isEmpty()) {
			return true;
		}
		return false;
	}

	public final void removeUnknownFieldsNode() {
		// Callers should check hasUnknownFieldsNode first: the last child is read without a length
		// check.
		ProtobufNode[] children = getChildren();
		int last = children.length - 1;
		if (children[last] instanceof UnknownFieldSetNode) {
			ProtobufNode[] newChildren = new ProtobufNode[last];
			System.arraycopy(children, 0, newChildren, 0, last);
			setChildren(newChildren);
			markChildrenMaterialized();
			this.treeModel.fireNodesRemoved(this, getPath(), new int[]{last}, new Object[]{children[last]});
		}
	}

	@Override
	public final void resetOneofSiblings(OneofDescriptor oneOf, FieldDescriptor fieldDescriptor) {
		// Gathers the other members of the oneof, then resets each child among them that is set,
		// so at most this member stays set.
		Set<FieldDescriptor> others = new HashSet<FieldDescriptor>();
		for (FieldDescriptor sibling : (List<FieldDescriptor>) oneOf.getFields()) {
			if (!fieldDescriptor.equals(sibling)) {
				others.add(sibling);
			}
		}

		for (ProtobufNode node : getChildren()) {
			if (node instanceof ProtobufFieldValue && others.contains(((ProtobufFieldValue) node).getFieldDescriptor())) {
				if (((ProtobufFieldValue) node).isSet()) {
					((ProtobufFieldValue) node).reset();
				}
			}
		}
	}

	@Override
	public void markFieldSet(FieldDescriptor fieldDescriptor) {
		// On first set: mark present, announce it, clear competing oneof members in the parent,
		// then recurse so every ancestor also becomes present.
		if (!present) {
			this.present = true;
			this.summary = computeSummary();
			this.treeModel.fireNodesInserted(this, getPath(), null, null);

			OneofDescriptor oneofDescriptor = this.fieldDescriptor.getContainingOneof();
			if (oneofDescriptor != null) {
				this.parentNode.resetOneofSiblings(oneofDescriptor, this.fieldDescriptor);
			}

			if (this.parentNode != null) {
				this.parentNode.markFieldSet(this.fieldDescriptor);
			}
		} else {
			// Already present: only re-summarize, and fire a change only when the text differs.
			String old = this.summary;
			String newSummary = computeSummary();
			if (!CollectionUtil.equal(old, newSummary)) {
				this.summary = newSummary;
				this.treeModel.fireNodesChanged(this, getPath(), null, null);
			}
		}
	}

	@Override
	public final void refreshSummary() {
		String old = this.summary;
		String newSummary = computeSummary();
		if (!CollectionUtil.equal(old, newSummary)) {
			this.summary = newSummary;
			this.treeModel.fireNodesChanged(this, getPath(), null, null);
		}
	}

	@Override
	public final void markChildrenMaterialized() {
		// Walks to the root, so every ancestor's buildMessage also rebuilds from its children.
		this.childrenMaterialized = true;
		if (this.parentNode != null) {
			this.parentNode.markChildrenMaterialized();
		}
	}

	@Override
	public final boolean isSet() {
		return present;
	}

	@Override
	public final FieldDescriptor getFieldDescriptor() {
		return fieldDescriptor;
	}

	/**
	 * Untouched nodes return the original message as is. Otherwise a DynamicMessage is built from
	 * the children: set fields are copied, unset ones cleared, and an unknown-fields node supplies
	 * the unknown set.
	 */
	private synchronized Message buildMessage() {
		if (!childrenMaterialized) {
			return this.message;
		}
		Builder builder = DynamicMessage.newBuilder(descriptor);
		for (ProtobufNode node : this.getChildren()) {
			if (node instanceof ProtobufFieldValue) {
				FieldDescriptor fieldDescriptor = ((ProtobufFieldValue) node).getFieldDescriptor();
				if (((ProtobufFieldValue) node).isSet()) {
					Object resolved = resolveFieldValue(fieldDescriptor, (ProtobufFieldValue) node);
					builder.setField(fieldDescriptor, resolved);
				} else {
					builder.clearField(fieldDescriptor);
				}
			} else if (node instanceof UnknownFieldSetNode) {
				builder.setUnknownFields(((UnknownFieldSetNode) node).getUnknownFieldSet());
			}
		}
		return builder.build();
	}

	/**
	 * Subclass hook to convert a child's value before it is passed to setField.
	 */
	protected Object resolveFieldValue(FieldDescriptor fieldDescriptor, ProtobufFieldValue node) {
		return node.getValue();
	}

	/**
	 * Linear search over the children; returns null when no child has this descriptor.
	 */
	protected final ProtobufFieldValue findFieldValue(FieldDescriptor fd) {
		for (ProtobufNode child : this.getChildren()) {
			if ((child instanceof ProtobufFieldValue) && ((ProtobufFieldValue) child).getFieldDescriptor().equals(fd)) {
				return (ProtobufFieldValue) child;
			}
		}
		return null;
	}

	/**
	 * Each matching child is rebuilt by reading through a ChildChangeListener, swapped in place in
	 * the children array, and announced as a change at its index.
	 */
	protected final void replaceChild(FieldDescriptor fd) {
		ProtobufNode[] nodes = getChildren();
		for (int i = 0; i < nodes.length; i++) {
			ProtobufNode child = nodes[i];
			if ((child instanceof ProtobufFieldValue) && ((ProtobufFieldValue) child).getFieldDescriptor().equals(fd)) {
				ProtobufNode newChild = createFieldNode(fd, child.getText(), new ChildChangeListener(this));
				nodes[i] = newChild;
				this.treeModel.fireNodesChanged(this, getPath(), new int[]{i}, new Object[]{newChild});
			}
		}
	}

	public final void insertBeforeInRepeated() {
		// A no-op unless this message is an element of a repeated field.
		if (isRepeatedNode()) {
			((RepeatedFieldNode) this.parentNode).insertBefore(this);
		}
	}

	public final void insertAfterInRepeated() {
		if (isRepeatedNode()) {
			((RepeatedFieldNode) this.parentNode).insertAfter(this);
		}
	}

	@Override
	public final void decorate(CharlesTreeCellRenderer cellRenderer, JComponent component) {
		cellRenderer.setIcon(IconLibrary.getTreeIcon("binary-message", component));
	}

	@Override
	public final Object getValue() {
		// Returns the rebuilt message, so edits to the children show up in the value.
		return this.buildMessage();
	}
}
