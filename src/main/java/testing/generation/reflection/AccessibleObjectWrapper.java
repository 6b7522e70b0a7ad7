package testing.generation.reflection;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A class wrapper that can be applied to accessors.
 *
 */
public class AccessibleObjectWrapper extends AccessibleObject {

    private AccessibleObject accessibleObject;

    /**
     * Creates a wrapper for testing purposes.
     */
    public AccessibleObjectWrapper(AccessibleObject accessibleObject) {
        this.accessibleObject = accessibleObject;
    }

    /**
     * Generates the name of the accessible object.
     * @return A string containing the name of the object.
     */
    public String getName() {
        if (accessibleObject == null) {
            return null;
        }

        if (accessibleObject instanceof Method) {
            return ((Method) accessibleObject).getName();
        }

        if (accessibleObject instanceof Constructor) {
            return ((Constructor) accessibleObject).getName();
        }

        throw new RuntimeException("Unable to retrieve the name.");
    }

    /**
     * Generates the return type of the method/constructor.
     * @return Returns the return type.
     */
    public Class getReturnType() {
        if (accessibleObject == null) {
            return null;
        }

        if (accessibleObject instanceof Method) {
            return ((Method) accessibleObject).getReturnType();
        }

        if (accessibleObject instanceof Constructor) {
            return (((Constructor) accessibleObject).getDeclaringClass());
        }

        throw new RuntimeException("Unable to determine the type.");
    }

    /**
     * Returns the accessor modifiers.
     * @return Returns any modifier the object may have.
     */
    public int getModifiers() {
        if (accessibleObject == null) {
            return Integer.MIN_VALUE;
        }

        if (accessibleObject instanceof Method) {
            return ((Method) accessibleObject).getModifiers();
        }

        if (accessibleObject instanceof Constructor) {
            return ((Constructor) accessibleObject).getModifiers();
        }

        throw new RuntimeException("Unable to determine the modifiers.");
    }

    /**
     * Gets a list of all of the parameters passed down for the method.
     * @return Returns a list of the parameters.
     */
    public Class[] getParameterTypes() {
        if (accessibleObject == null) {
            return null;
        }

        if (accessibleObject instanceof Method) {
            return ((Method) accessibleObject).getParameterTypes();
        }

        if (accessibleObject instanceof Constructor) {
            return ((Constructor) accessibleObject).getParameterTypes();
        }

        throw new RuntimeException("Unable to determine the parameter types.");
    }
}
