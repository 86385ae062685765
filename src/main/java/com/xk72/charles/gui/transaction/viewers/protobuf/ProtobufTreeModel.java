/*
 * Adapts a tree of ProtobufNode objects to the tree-table model: the root is built from a
 * TypeResolver, and every column, leaf and child query casts the object to ProtobufNode and asks
 * it. createNode is the single factory for nodes. Messages become specialised nodes chosen by
 * their full type name, and everything else becomes a ScalarValueNode. Nodes report their edits
 * back through the fireNodes methods, and refresh followed by notifyChanged clears and reloads the
 * root's children. resolveType hands raw bytes to a ProtobufViewerSupport built from the
 * resolver's descriptors.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Duration;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeTableModel;
import com.xk72.protobuf.ExtensionRegistryBuilder;

public class ProtobufTreeModel extends ValueTreeTableModel {

    /**
     * Shared by the leaf nodes, so each leaf's computeChildren returns this one instance without
     * allocating.
     */
    public static final ProtobufNode[] EMPTY_CHILDREN = new ProtobufNode[0];

    private final ProtobufViewerSupport support;

    /**
     * The public constructor sets this to true, while subclasses may pass false. It is read
     * through isFlat.
     */
    private final boolean flat;

    protected final ProtobufNode createNode(final ExtensionRegistryBuilder extensions,
                                            final MessageNodeParent parent,
                                            final Descriptors.FieldDescriptor field,
                                            final String tag) {
        // With no value given, a message field gets its type's default instance, so it still
        // becomes a message node, and any other field gets VPvq of the field. The node always
        // counts as set.
        return createNode(extensions, parent, field, tag, true, (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) ? DynamicMessage.getDefaultInstance(field.getMessageType()) : com.google.protobuf.yHTo.VPvq(field));
    }

    protected final ProtobufNode createNode(final ExtensionRegistryBuilder extensions,
                                            final MessageNodeParent parent,
                                            final Descriptors.FieldDescriptor field,
                                            final String tag,
                                            final boolean set,
                                            final Object value) {
        if (value instanceof Message) {
            final Message message = (Message) value;
            final MessageNode node;
            // Types are matched by full name rather than by class, so a DynamicMessage of
            // google.protobuf.Timestamp gets a TimestampNode just as the generated class would.
            if (message.getDescriptorForType().getFullName().equals(Any.getDescriptor().getFullName())) {
                node = new AnyMessageNode(this, extensions, parent, field, tag, set, message);
            } else if (message.getDescriptorForType().getFullName().equals(Duration.getDescriptor().getFullName())) {
                node = new DurationFormatter(this, extensions, parent, field, tag, set, message);
            } else if (message.getDescriptorForType().getFullName().equals(Timestamp.getDescriptor().getFullName())) {
                node = new TimestampNode(this, extensions, parent, field, tag, set, message);
            } else {
                node = new MessageNode(this, extensions, parent, field, tag, set, message);
            }
            // Each of the four message node kinds gets updateSummary before it is returned.
            node.updateSummary();
            return node;
        } else {
            // Anything that is not a Message, including null, becomes a scalar leaf, and a null
            // value shows as "null".
            return new ScalarValueNode(this, parent, field, tag, set, value);
        }
    }

    static String describeType(Descriptors.FieldDescriptor field) {
        final String type;
        final Descriptors.FieldDescriptor.Type fieldType;
        // An enum field of type pkg.Color gives "Enum pkg.Color", and a message field gives its
        // full type name. Any other field gives its type constant in lower case, such as "string"
        // or "bytes".
        if ((fieldType = field.getType()) == Descriptors.FieldDescriptor.Type.ENUM) {
            type = "Enum " + field.getEnumType().getFullName();
        } else if (fieldType == Descriptors.FieldDescriptor.Type.MESSAGE) {
            type = field.getMessageType().getFullName();
        } else {
            type = field.getType().name().toLowerCase();
        }
        return type;
    }

    public ProtobufTreeModel(TypeResolver result) {
        this(result, true);
    }

    protected ProtobufTreeModel(TypeResolver result, boolean flat) {
        // The root is assigned after super returns, because building nodes passes this model to
        // each of them.
        super(null);
        this.support = new ProtobufViewerSupport(result.getDocument());
        this.flat = flat;
        root = createRoot(result);
    }

    private ProtobufNode createRoot(final TypeResolver result) {
        final ProtobufNode root;
        // Delimited results may hold several messages, so all of them go under one root. Otherwise
        // only the first message is shown, and an empty list gives a scalar root showing "null".
        if (result.isDelimited()) {
            root =  new MessageListNode(this, result.getTypeInfo(), "", result.getDescriptor(), result.getMessages());
        } else {
            root = createNode(result.getTypeInfo(), null, null, "", true, result.getFirstMessage());
        }
        return root;
    }

    protected final boolean isFlat() {
        return flat;
    }

    /**
     * Drops the children the root has built, so the next look at the tree builds them afresh, e.g.
     * resolving Any fields against descriptors loaded since.
     */
    final void refresh() {
        if (root instanceof AbstractProtobufNode) {
            ((AbstractProtobufNode) root).setChildren(null);
        }
    }

    final void notifyChanged() {
        // Marks the whole tree below the root as changed, so views reload everything rather than
        // single nodes.
        fireTreeStructureChanged(this, new Object[] { root }, null, null);
    }

    private void fireChanged(final Object[] objects) {
        fireTreeStructureChanged(this, objects, null, null);
    }

    /**
     * For the nodes: they report their edits through these, as the tree-model events are
     * protected.
     */
    final void fireNodesChanged(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
        fireTreeNodesChanged(source, path, childIndices, children);
    }

    final void fireNodesInserted(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
        fireTreeNodesInserted(source, path, childIndices, children);
    }

    final void fireNodesRemoved(final Object source, final Object[] path, final int[] childIndices, final Object[] children) {
        fireTreeNodesRemoved(source, path, childIndices, children);
    }

    @Override
    protected final String typeName(final Object o) {
        final String typeName;
        // A node that returns null falls back to the base class's type name.
        if ((typeName = ((ProtobufNode)o).getTypeName()) == null) {
            return super.typeName(o);
        } else {
            return typeName;
        }
    }

    @Override
    protected final Object formatValue(final Object o) {
        return ((ProtobufNode) o).getDisplayValue();
    }

    @Override
    public boolean isLeaf(final Object o) {
        return ((ProtobufNode) o).isLeaf();
    }

    @Override
    protected final Object childValueAt(final Object ref, final int index) {
        return ((ProtobufNode) ref).getChild(index);
    }

    @Override
    protected final int childCount(final Object ref) {
        return ((ProtobufNode) ref).getChildCount();
    }

    /**
     * Delegates to the support object that the constructor built from the resolver's document.
     */
    public final DecodedMessage resolveType(final String delimitedOrMessageType, final ByteString bytes) {
        return support.parse(delimitedOrMessageType, bytes);
    }

}
