package com.xk72.amf;

/**
 * An AMF object of a named class. AMF0 typed objects carry a {@link ClassDefinitionBase} with just
 * the class name; AMF3 objects carry their {@link ClassDefinition} traits, which objects of the
 * same traits share.
 */
public class AMFTypedObject extends AMFObject {
    
    private final ClassDefinitionBase classDefinition;
    
    public AMFTypedObject(final ClassDefinitionBase classDefinition) {
        this.classDefinition = classDefinition;
    }
    
    public final ClassDefinitionBase getClassDefinition() {
        return classDefinition;
    }
    
    @Override
    public String getType() {
        // classDefinition must not be null; the constructor does not check, so getType would throw
        // NullPointerException.
        return classDefinition.getClassName();
    }
}
