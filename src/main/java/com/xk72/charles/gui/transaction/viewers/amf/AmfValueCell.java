package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AmfBody;
import com.xk72.amf.AmfHeader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One named value inside a decoded AMF message: a header's content, a body's data, an object
 * property or an array element. Setting the value writes it back into its container, so the
 * message can be serialised again after editing.
 */
public abstract class AmfValueCell implements NamedNode {
    protected String name;
    /**
     * Taken once from the first value. setValue never changes it; only setValueType does.
     */
    private Class<?> valueType;

    protected AmfValueCell(String name, Object value) {
        this.name = name;
        // A null value leaves no type, and getValueType then returns null.
        this.valueType = value != null ? value.getClass() : null;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    /**
     * The class that edited text is converted to; null for a Null value.
     */
    public final Class<?> getValueType() {
        return valueType;
    }

    public final void setValueType(Class<?> valueType) {
        this.valueType = valueType;
    }

    /**
     * Every cell's type can be changed unless a subclass overrides this.
     */
    public boolean isTypeEditable() {
        return true;
    }

    @Override
    public boolean isNameEditable() {
        return false;
    }

    @Override
    public void setName(String name) {
        // Callers check isNameEditable first; only PropertyCell overrides both methods.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return name;
    }

    static final class HeaderCell extends AmfValueCell {
        private final AmfHeader header;

        HeaderCell(AmfHeader header) {
            super(header.getName(), header.getContent());
            this.header = header;
        }

        @Override
        public Object getValue() {
            return header.getContent();
        }

        @Override
        public void setValue(Object value) {
            header.setContent(value);
        }
    }

    static final class BodyCell extends AmfValueCell {
        private final AmfBody body;

        BodyCell(AmfBody body) {
            // A response body has no target and is named by its response URI instead.
            super(body.getTarget() != null ? body.getTarget() : body.getResponse(), body.getData());
            this.body = body;
        }

        @Override
        public Object getValue() {
            return body.getData();
        }

        @Override
        public void setValue(Object value) {
            body.setData(value);
        }
    }

    static final class PropertyCell extends AmfValueCell {
        private final AMFMixedArray array;

        PropertyCell(AMFMixedArray array, String key) {
            super(key, array.get(key));
            this.array = array;
        }

        @Override
        public Object getValue() {
            // Read by the current name, so after a rename it finds the value under its new key.
            return array.get(name);
        }

        @Override
        public void setValue(Object value) {
            array.put(name, value);
        }

        @Override
        public boolean isNameEditable() {
            return true;
        }

        /**
         * Renames the property in place: the properties are put back in their order with the new
         * key where the old one was. A name already in use is refused.
         */
        @Override
        public void setName(String newName) {
            // A null name, an unchanged name or a name already in use returns with nothing
            // changed.
            if (newName == null || newName.equals(name) || array.containsKey(newName)) {
                return;
            }
            // A LinkedHashMap keeps the original key order for the rebuild.
            Map<String, Object> values = new LinkedHashMap<>();
            for (Iterator<String> keys = array.getKeysInOrder().iterator(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key.equals(name) ? newName : key, array.get(key));
                // The keys are a live view of the array, so this empties it as it goes.
                keys.remove();
            }
            // Putting the values back in order keeps positions: renaming b in keys a, b, c gives
            // a, x, c.
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                array.put(entry.getKey(), entry.getValue());
            }
            // Updated last, so the name changes only after the rebuilt array holds the new key.
            name = newName;
        }
    }

    static final class ElementCell extends AmfValueCell {
        private final AMFArray array;
        private final int index;

        ElementCell(AMFArray array, int index) {
            // The name records the index the cell was built with, so index 3 is named [3].
            super("[" + index + "]", array.get(index));
            this.array = array;
            this.index = index;
        }

        @Override
        public Object getValue() {
            return array.get(index);
        }

        @Override
        public void setValue(Object value) {
            // Replaces the element in place; the array's size is unchanged.
            array.set(index, value);
        }
    }

    static final class ListElementCell extends AmfValueCell {
        private final List<Object> list;
        private final int index;

        ListElementCell(List<Object> list, int index) {
            super("[" + index + "]", list.get(index));
            this.list = list;
            this.index = index;
        }

        @Override
        public Object getValue() {
            return list.get(index);
        }

        @Override
        public void setValue(Object value) {
            // Replaces the element in place; the list's size is unchanged.
            list.set(index, value);
        }
    }
}
