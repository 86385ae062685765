package com.xk72.charles.tools;

import com.xk72.charles.export.SessionExporter;

/**
 * An export format offered by Auto Save: the exporter class, the label shown in the settings and
 * the id kept in the configuration. Two types with the same id are equal.
 */
final class ExporterType {
    private final Class<? extends SessionExporter> exporterClass;
    private final String label;
    private final String id;

    /**
     * id must not be null, because equals and hashCode call methods on it.
     */
    ExporterType(Class<? extends SessionExporter> exporterClass, String label, String id) {
        this.exporterClass = exporterClass;
        this.label = label;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public SessionExporter newExporter() {
        try {
            // The class needs a no-argument constructor that can be reached from here. Any
            // reflective failure is rethrown as IllegalStateException.
            return exporterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create exporter " + exporterClass.getName(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the class and the label, so two types with the same id stand for one
        // format.
        return o instanceof ExporterType && id.equals(((ExporterType) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Swing lists and combo boxes show an object's toString, so they display the label.
        return label;
    }
}
