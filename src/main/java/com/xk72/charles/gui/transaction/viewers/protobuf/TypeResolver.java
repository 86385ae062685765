/*
 * Holds one result of decoding a body as protobuf: the descriptor set, the chosen message type,
 * the extension registry, the delimited and JSON flags, the decoded messages and any error.
 * ProtobufTreeModel reads this result to build its root. The class also carries static reflection
 * helpers that find the actual type argument a class supplies for a generic interface, walking up
 * through its superclasses.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;
import com.xk72.protobuf.ProtobufDescriptors;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeResolver {

    private ProtobufDescriptors document;
    private Descriptors.Descriptor descriptor;
    private ExtensionRegistryBuilder typeInfo;
    private boolean delimited;
    private boolean json;
    private List<Message> messages;
    /**
     * Null when no error was recorded; the six-argument constructor always passes null.
     */
    private Exception error;

    private TypeResolver(ProtobufDescriptors document, ExtensionRegistryBuilder typeInfo, Descriptors.Descriptor descriptor, final boolean delimited, boolean json, List<Message> messages) {
        this(document, typeInfo, descriptor, delimited, json, messages, null);
    }

    public TypeResolver(ProtobufDescriptors document, ExtensionRegistryBuilder typeInfo, Descriptors.Descriptor descriptor, final boolean delimited, boolean json, List<Message> messages, Exception error) {
        this.document = document;
        this.typeInfo = typeInfo;
        this.descriptor = descriptor;
        this.delimited = delimited;
        this.json = json;
        this.messages = messages;
        this.error = error;
    }

    public final ProtobufDescriptors getDocument() {
        return document;
    }

    public final List<Message> getMessages() {
        return messages;
    }

    public final boolean isDelimited() {
        return delimited;
    }

    public final boolean isJson() {
        return json;
    }

    public final Message getFirstMessage() {
        // messages must be non-null here. An empty list gives null, which ProtobufTreeModel shows
        // as a scalar root.
        if (messages.isEmpty()) {
            return null;
        } else {
            return messages.get(0);
        }
    }

    public final Exception getError() {
        return error;
    }

    public final ExtensionRegistryBuilder getTypeInfo() {
        return typeInfo;
    }

    public final Descriptors.Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Leaves every field null or false.
     */
    public TypeResolver() {
    }

    public static Class<?> findClassArgument(Class<?> startingClass, Class<?> genericInterface) {
        // Returns the first type argument if it is a Class. It returns null when that argument is
        // a parameterized or other non-class type, or when none is found.
        return findRawClassArgument(startingClass, genericInterface, 0);
    }

    private static Class<?> findRawClassArgument(Class<?> startingClass, Class<?> genericInterface, int index) {
        Type arg;
        // A List<String> argument is a ParameterizedType rather than a Class, so it yields null
        // here.
        if ((arg = resolveTypeArgument(startingClass, genericInterface, 0)) instanceof Class) {
            return (Class<?>)arg;
        } else {
            return null;
        }
    }

    private static Type findTypeArgument(Class<?> startingClass, Class<?> genericInterface) {
        return resolveTypeArgument(startingClass, genericInterface, 0);
    }

    /**
     * Walks from startingClass up through its superclasses. At each level it checks the generic
     * interfaces that class declares directly, and it returns the index-th argument of the first
     * one whose raw type matches. Before moving up, it records how the superclass's type variables
     * are bound at this level.
     */
    public static Type resolveTypeArgument(Class<?> startingClass, Class<?> interestingGenericInterface, int index) {
        Class<?> currentClass = startingClass;
        // type variables of superclasses mapped to the actual arguments seen so far
        Map<TypeVariable, Type> typeVars = new HashMap<TypeVariable, Type>();

        while (currentClass != null) {
            // Only interfaces named directly on each class are checked, not the interfaces those
            // interfaces extend.
            for (Type iface : currentClass.getGenericInterfaces()) {
                if (iface instanceof ParameterizedType) {
                    if (((ParameterizedType)iface).getRawType().equals(interestingGenericInterface)) {
                        Type typeArg = ((ParameterizedType)iface).getActualTypeArguments()[index];
                        // Example: with A<T> implements Handler<T> and B extends A<String>,
                        // visiting B stores T as String, and at A, Handler's argument T is looked
                        // up as String. A longer chain such as C extends B<Integer> with B<U>
                        // extends A<U> resolves T to U to Integer, one lookup at a time.
                        while (typeArg instanceof TypeVariable) {
                            typeArg = typeVars.get(typeArg);
                        }
                        return typeArg;
                    }
                }
            }
            Class<?> superType;
            if ((superType = currentClass.getSuperclass()) != null) {
                if ((currentClass.getGenericSuperclass() instanceof ParameterizedType)) {
                    Type[] types = ((ParameterizedType)currentClass.getGenericSuperclass()).getActualTypeArguments();
                    TypeVariable[] vars = superType.getTypeParameters();
                    for (int i = 0; i < types.length; i++) {
                        // Each type variable of the superclass is bound to the actual argument at
                        // the same position.
                        typeVars.put(vars[i], types[i]);
                    }
                }
            }
            currentClass = superType;
        }
        // Null when no class in the chain directly declares the interface.
        return null;
    }
}
