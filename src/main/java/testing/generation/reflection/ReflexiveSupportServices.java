package testing.generation.reflection;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ClassUtils;
import org.clapper.util.io.FileUtil;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import support.GenerationSupport;

import symbol.table.generator.Accessor;

import type.parse.data.SpecObject;
import type.parse.special.SpecNull;

/**
 * A support class used to provide various common reflective methods.
 *
 */
public class ReflexiveSupportServices {
    private static Logger logger = LoggerFactory.getLogger(ReflexiveSupportServices.class);

    private static Map primitiveClassMap = getPrimitiveClassMap();
    private ListenableFuture reflections;
    private File rootDirectory;

    // A collection of all of the URLS compiled from the directories and jar files found under the
    // root directory provided in the constructor.
    private URL[] urls;
    private ListeningExecutorService listeningExecutorService;

    /**
     * Constructs a support class instance with the the name of the project being analyzed provided for
     * loading classes.
     *
     * @param rootDirectory The root of the project being analyzed.
     */
    public ReflexiveSupportServices(File rootDirectory) {
        // A direct executor runs every submitted task on the calling thread. Each future this
        // class returns is therefore already complete, and the Reflections scan happens inside
        // this constructor.
        this.listeningExecutorService = MoreExecutors.newDirectExecutorService();

        // With a missing root, urls and rootDirectory stay null. Lookups then rely on
        // Class.forName alone, and wildcard imports expand to no project classes.
        if (rootDirectory == null || !rootDirectory.exists()) {
            logger.warn("Unable to provide full services: invalid root directory");
        }
        else {
            this.urls = getURLs(rootDirectory);
            this.rootDirectory = rootDirectory;
        }

        // Built whether or not the root directory was valid.
        this.reflections = getReflections();
    }

    /**
     * Locates and returns a field object if it exists that corresponds to a field in the
     * class hierarchy of the class passed as the parameter.
     * @param clazz The class whose field is being searched for.
     * @param fieldName The name of the field.
     * @return If found, an optional containing the field is returned. If not, an empty optional returned.
     */
    public static Optional getField(Class clazz, String fieldName) {
        if (clazz == null || fieldName == null) {
            return Optional.empty();
        }

        for (Iterator iterator = getFields(clazz).iterator(); iterator.hasNext();) {
            Field field = (Field) iterator.next();

            if (field != null && field.getName().equals(fieldName)) {
                return Optional.of(field);
            }
        }

        return Optional.empty();
    }

    /**
     * Retrieves a list of all of the fields accessible by walking up the class hierarchy to
     * locate as many inherited fields as possible.
     * @param clazz The class whose fields are being retrieved.
     * @return Returns a list of fields if a list of fields could be retrieved.
     */
    public static Collection getFields(Class clazz) {
        if (clazz == null) {
            // Unlike getMethods, a null class gives null rather than an empty collection.
            return null;
        }

        // A set, so a public field found by both getDeclaredFields and getFields counts once.
        // Field equality compares declaring class, name and type.
        Set fields = new HashSet();

        while (clazz != null) {
            // First try the declared fields.
            Field[] declaredFields = clazz.getDeclaredFields();
            Field[] publicFields = clazz.getFields();

            for (Field field : declaredFields) {
                // Made accessible so getFieldValue can read private and protected values.
                field.setAccessible(true);
                fields.add(field);
            }

            for (Field field : publicFields) {
                field.setAccessible(true);
                fields.add(field);
            }

            // Move up the class hierarchy.
            clazz = clazz.getSuperclass();
        }

        return fields;
    }

    /**
     * Attempts to find a static/non-static method defined for the class provided using the supplied
     * parameter types and the name passed into the method.
     * @param clazz The class used to find the function for.
     * @param methodName The name of the method.
     * @param parameters The parameter types expected of the method.
     * @return Returns a method object as an optional containing what we are looking for. If the method
     * was not found, an empty optional is returned.
     */
    public static Optional getMethod(Class clazz, String methodName, List parameters) {
        if (clazz == null  || methodName == null || parameters == null) {
            return Optional.empty();
        }

        // The set has no defined order, so with several matches any one of them may come back.
        return getMethods(clazz).parallelStream().filter((item) ->
                        doAccesibleObjectsMatch(new AccessibleObjectWrapper((AccessibleObject) item), methodName, parameters)
        ).findFirst();
    }

    /**
     * Attempts to find a constructor defined for the class provided using the supplied
     * parameter types and the method name passed into the method.
     * @param methodName The name of the constructor.
     * @param clazz The class used to find the constructor for.
     * @param parameters The parameter types expected of the constructor.
     * @return Returns a constructor material as an optional containing what we are looking for. If the constructor
     * was not found, an empty optional is returned.
     */
    public static Optional getConstructor(Class clazz, String methodName, List parameters) {
        if (clazz == null  || parameters == null) {
            logger.warn("Unable to find constructor: null parameter");
            return Optional.empty();
        }

        return getConstructors(clazz).parallelStream().filter((item) ->
                doAccesibleObjectsMatch(new AccessibleObjectWrapper((AccessibleObject) item), methodName, parameters)
        ).findFirst();
    }

    /**
     * Performs a check to see if a method type can be assigned with flexible typing to a method with the given arguments
     * by each argument.
     *
     * @param clazz The class whose method is being located.
     * @param methodName The method name being invoked.
     * @param args The arguments used to construct the method call.
     * @return An optional containing the method, if a canidate can be found.
     */
    public static Optional getMethodWithLooseTypes(Class clazz, String methodName, List args) {
        // Find any candidate methods
        Collection methods = getMethods(clazz);
        // getMethods builds a new set per call, so this removal touches only the local copy.
        methods.removeAll(Collections.singleton(null));

        for (Method method : (Collection<Method>) methods) {
            Class[] parameters = method.getParameterTypes();

            // Arity and name must both match before any parameter is compared.
            if (parameters.length != args.size() || !method.getName().equals(methodName)) {
                continue;
            }

            // The loop ends at the first parameter that cannot take its argument. The first method
            // in set order whose every parameter accepts wins. Each args entry is a Class, not a
            // value.
            boolean matchedParameter = true;
            int parameterIndex = 0;

            // Check parameter by parameter
            while ( parameterIndex < parameters.length && matchedParameter ) {
                // Check if we can make the call based on flexible interpretations of the argument
                matchedParameter = GenerationSupport.isAssignmentPossible((Class) args.get(parameterIndex),
                        parameters[parameterIndex]);
                parameterIndex++;
            }

            if (matchedParameter) {
                return Optional.of(method);
            }
        }

        return Optional.empty();
    }

    /**
     * Retrieves a list of all of the methods accessible by walking up the class hierarchy to
     * locate as many inherited methods as possible.
     * @param clazz The class whose methods are being retrieved.
     * @return Returns a list of methods if a list of methods could be retrieved.
     */
    public static Collection getMethods(Class clazz) {
        Set methods = new HashSet();

        if (clazz == null) {
            return methods;
        }

        while (clazz != null) {
            Method[] declaredMethods = clazz.getDeclaredMethods();
            // getMethods also lists inherited public and interface methods, so the set collapses
            // repeats across levels.
            Method[] publicMethods = clazz.getMethods();

            for (Method method : declaredMethods) {
                method.setAccessible(true);
                methods.add(method);
            }

            for (Method method : publicMethods) {
                method.setAccessible(true);
                methods.add(method);
            }

            // Move up the class hierarchy.
            clazz = clazz.getSuperclass();
        }

        return methods;
    }

    /**
     * Retrieves a list of all of the constructors accessible by walking up the class hierarchy to
     * locate as many inherited methods as possible.
     * @param clazz The class whose constructors are being retrieved.
     * @return Returns a list of constructors if a list of methods could be retrieved.
     */
    public static List getConstructors(Class clazz) {
        Set constructors = new HashSet();

        // Stops at the first class that yields any constructor. Every ordinary class declares at
        // least one, so normally only clazz itself is read. Interfaces and primitives give an
        // empty list, and array types reach Object's no-argument constructor.
        while (clazz != null && constructors.isEmpty()) {
            Constructor[] declaredConstructors = clazz.getDeclaredConstructors();
            Constructor[] publicConstructors = clazz.getConstructors();

            for (Constructor constructor : declaredConstructors) {
                constructor.setAccessible(true);
                constructors.add(constructor);
            }

            for (Constructor constructor : publicConstructors) {
                constructor.setAccessible(true);
                constructors.add(constructor);
            }

            // Move up the class hierarchy.
            clazz = clazz.getSuperclass();
        }

        return new ArrayList(constructors);
    }

    /**
     * Checks two wrappers for similarities
     * @param wrapper The wrapper
     * @param name The name.
     * @param parameterTypes The parameter types.
     * @return If a match was made.
     */
    private static boolean doAccesibleObjectsMatch(AccessibleObjectWrapper wrapper,
                                                   String name, List parameterTypes) {
        // Check to see if the name matches the expectation.
        if (!name.equals(wrapper.getName())) {
            return false;
        }

        // Now check the parameters.
        List parameters =  Arrays.asList(wrapper.getParameterTypes());

        // The requested types go first because doParametersMatch lets only the first list carry
        // SpecNull.
        return parameterTypes != null && parameters.size() == parameterTypes.size() &&
               doParametersMatch(parameterTypes, parameters);
    }

    /**
     * Compares the parameters within the lists pairwise.
     *
     * @param firstParameters list of parameters to be compared.
     * @param secondParameters list of parameters to be compared.
     * @return A boolean indicating if both sets of parameters are the same.
     */
    private static boolean doParametersMatch(List firstParameters, List secondParameters) {
        // Two null lists match, one null list does not. Entries below follow the same rule.
        if (firstParameters == null && secondParameters == null) {
            return true;
        }

        if (firstParameters == null || secondParameters == null ||
                firstParameters.size() != secondParameters.size()) {
            return false;
        }

        for (int i = 0; i < firstParameters.size(); i++) {
            Class firstType = (Class) firstParameters.get(i);
            Class secondType = (Class) secondParameters.get(i);

            if (firstType == null && secondType == null) {
                continue;
            }

            if (firstType == null || secondType == null) {
                return false;
            }


            // The first check validates the type
            boolean isCompatible = SpecNull.class.isAssignableFrom(firstType)
                    || secondType.isAssignableFrom(firstType)
                    || secondType.getName().equals(firstType.getName());

            // A SpecNull argument matches any parameter, primitive ones included. The name check
            // accepts same-named classes from different class loaders, which are distinct Class
            // objects; getClassFromString builds a new loader on every call.
            if (!isCompatible) {
                // Now try converting to primitive and checking again.
                Class promotedClass = promotePrimitive(firstType);

                // Retries with both sides boxed. For an Integer argument and an int parameter, int
                // becomes Integer and Integer is assignable from Integer, so they match. An
                // Integer argument against a long parameter gives Long versus Integer and fails,
                // as there is no widening.
                isCompatible = promotePrimitive(secondType).isAssignableFrom(promotedClass)
                        || secondType.getName().equals(promotedClass.getName());

                if (!isCompatible) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Promotes a primitive type.
     *
     * @param type The type to promote.
     * @return The wrapper or the type.
     */
    private static Class promotePrimitive(Class type) {
        // Only the primitive itself passes. A reference type is never assignable from a primitive
        // class, so wrappers, other classes and void fall through unchanged.
        if (type.isAssignableFrom(int.class)) {
            return Integer.class;
        }

        if (type.isAssignableFrom(double.class)) {
            return Double.class;

        }

        if (type.isAssignableFrom(char.class)) {
            return Character.class;

        }

        if (type.isAssignableFrom(long.class)) {
            return Long.class;

        }

        if (type.isAssignableFrom(byte.class)) {
            return Byte.class;

        }

        if (type.isAssignableFrom(short.class)) {
            return Short.class;

        }

        if (type.isAssignableFrom(float.class)) {
            return Float.class;

        }

        if (type.isAssignableFrom(boolean.class)) {
            return Boolean.class;
        }

        return type;
    }

    /**
     * Returns whether the field is public or not.
     * @param field The field being analyzed.
     * @return A boolean indicating the state of the field's accessibility.
     */
    public static boolean isPublic(Field field) {
        // Only the member's own modifiers count; the visibility of its class is not considered.
        return field != null && getAccessor(field.getModifiers()) == Accessor.PUBLIC;
    }

    /**
     * Returns whether the method is public or not.
     * @param method The method being analyzed.
     * @return A boolean indicating the state of the field's accessibility.
     */
    public static boolean isPublic(Method method) {
        return method != null && getAccessor(method.getModifiers()) == Accessor.PUBLIC;
    }

    /**
     * Gets a field accessor from the field type.
     * @param modifiers The field/method's modifiers.
     * @return The associated Accessor.
     */
    public static Accessor getAccessor(int modifiers) {
        // Valid modifiers carry at most one of these flags. None of them means package-private.
        if (Modifier.isPrivate(modifiers)) {
            return Accessor.PRIVATE;
        } else if (Modifier.isProtected(modifiers)) {
            return Accessor.PROTECTED;
        } else if (Modifier.isPublic(modifiers)) {
            return Accessor.PUBLIC;
        } else {
            return Accessor.PACKAGE_PROTECTED;
        }
    }

    /**
     * Gets the lookup map used for translating class types to primitives.
     *
     * @return A map between the java lang classes and their associated primitive.
     */
    public static Map getPrimitiveClassMap() {
        // Maps wrapper to primitive, with eight entries and no void. A new mutable map is built on
        // every call.
        Map classToPrimitiveMap = new HashMap();

        classToPrimitiveMap.put(Byte.class, byte.class);
        classToPrimitiveMap.put(Short.class, short.class);
        classToPrimitiveMap.put(Integer.class, int.class);
        classToPrimitiveMap.put(Long.class, long.class);
        classToPrimitiveMap.put(Float.class, float.class);
        classToPrimitiveMap.put(Double.class, double.class);
        classToPrimitiveMap.put(Boolean.class, boolean.class);
        classToPrimitiveMap.put(Character.class, char.class);

        return classToPrimitiveMap;
    }

    /**
     * Retrieves a potential classpath string from the imports given to the target file. This might be null
     * if it cannot be matched to one of the imports in the compilation unit.
     *
     * @param classPath The classPath being retrieved.
     * @param importStatements The import statements extracted from the source file that we are testing.
     * @return The full classpath from the classPath
     */
    public ListenableFuture getClassLoaderClass(String classPath, Collection importStatements) {
        // The first stage collects candidate fully qualified names, and the second loads the first
        // one that resolves. The resulting future holds a Class or null.
        return Futures.transform(getClassNameFromImport(classPath, importStatements), getClassNameTransformation(classPath));
    }

    /**
     * Returns any field value available on an object.
     * @param instance The instance being tested.
     * @param fieldName The name of the field.
     * @return The field value if any;
     */
    public Optional getFieldValue(Object instance, String fieldName, Class expectedType) {
        Optional result = getFieldValue(instance, fieldName);

        // Null here covers a null field value, a missing field and a type mismatch alike. Only a
        // present, matching value is returned.
        if (result == null) {
            return null;
        }

        // Field.get boxes primitives, so expectedType is boxed first: an int field read as Integer
        // matches expectedType int.
        if (result.isPresent() && ClassUtils.primitiveToWrapper(expectedType).isAssignableFrom(result.get().getClass())) {
            return result;
        }

        logger.warn("Invalid return type found");
        return null;
    }

    /**
     * Returns any field value available on an object.
     * @param instance The instance being tested.
     * @param fieldName The name of the field.
     * @return The field value if any;
     */
    public Optional getFieldValue(Object instance, String fieldName) {
        if (instance == null || fieldName == null) {
            return Optional.empty();
        }

        Class instanceClass = instance.getClass();

        try {
            // Fields are looked up on the runtime class, not the declared type.
            if (!instance.getClass().isArray()) {
                // Try to resolve field through reflection.
                Optional field = getField(instanceClass, fieldName);
                if (field.isPresent()) {
                    // Get the value without violating accessibility.
                    Object result = ((Field) field.get()).get(instance);

                    // Null means the field exists but holds null. Empty means it was not found,
                    // could not be read, or the array operation is unsupported.
                    if (result == null) {
                        return null;
                    }

                    return Optional.of(result);
                }
            }
            else if (fieldName.equals("length")){
                // Arrays have no reflective length field, so only "length" is handled, returned as
                // an Integer.
                return Optional.of(Array.getLength(instance));
            }
            else {
                logger.warn("Unknown array operation: " + fieldName);
                return Optional.empty();
            }
        } catch (Exception exception) {
            logger.warn("Unable to access the value of the field", exception);
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * Returns any method value available on an object.
     * @param instance The instance being tested.
     * @param methodName The method name.
     * @param parameterTypes The parameter types expected.
     * @return The return value if any.
     */
    public Object getMethodValue(Object instance, String methodName, List parameterTypes,
                                        Class expectedType) {
        Optional result = getMethodValue(instance, methodName, parameterTypes);

        // A method returning null or void, a failed lookup and a failed call are all reported as
        // null.
        if (result == null || !result.isPresent()) {
            return null;
        }

        // Unlike the field variant, expectedType is not boxed here. A primitive expectedType never
        // matches a boxed result, so pass the wrapper class.
        if (!expectedType.isAssignableFrom(result.get().getClass())) {
            logger.warn("Invalid return type found");
            return null;
        }

        return result.get();
    }

    /**
     * Returns any method value available on an object.
     * @param instance The instance being tested.
     * @param methodName The method name.
     * @param arguments The arguments passed to the method.
     * @return The return value if any.
     */
    public Optional getMethodValue(Object instance, String methodName, List arguments) {
        if (instance == null || methodName == null || arguments == null) {
            return Optional.empty();
        }

        List<Class> parameterTypes = new ArrayList<>();

        for (Object argument : arguments) {
            // A null argument has no runtime class to match on, so the call is abandoned.
            if (argument == null) {
                return Optional.empty();
            }

            parameterTypes.add(argument.getClass());
        }

        // Types come from runtime classes, so boxed arguments still reach primitive parameters
        // through doParametersMatch.
        Optional result = getMethod(instance.getClass(), methodName, parameterTypes);

        if (result.isPresent()) {
            Method method = (Method) result.get();
            method.setAccessible(true);

            try {
                Object target = method.invoke(instance, arguments.toArray());

                // invoke returns null for void methods as well as for a null result.
                if (target == null) {
                    return null;
                }

                return Optional.of(target);
            } catch (IllegalAccessException e) {
                logger.warn("Illegal access while invoking method");
            } catch (InvocationTargetException e) {
                // Covers any exception thrown by the invoked method itself. It is logged without
                // its cause and reported as empty.
                logger.warn("Illegal target while invoking method");
            }
        }
        else {
            logger.warn("No method could be found to retrieve the value of.");
        }

        return Optional.empty();
    }

    /**
     * Searches through a field and retrieves the generic parameterizations.
     *
     * @param field The field being analyzed
     * @return A list of generic matched classes, if any can be found
     */
    public List getGenericComponents(Field field) {
        if (field == null) {
            return null;
        }

        // A non-generic field's generic type is the same Class as its type.
        if (field.getType().equals(field.getGenericType())) {
            // Not generic.
            return null;
        }
        else if (field.getGenericType() instanceof ParameterizedType) {
            return getGenericComponents(field.getGenericType());
        }
        else if (field.getGenericType() instanceof Class) {
            List classes = new ArrayList();
            Class clazz = (Class) field.getGenericType();
            classes.add(new SpecObject(clazz));

            return classes;
        }

        // Type variables and generic arrays, such as T or List<String>[], give an empty list
        // rather than null.
        return new ArrayList<>();
    }

    /**
     * Iterates through the generic types assigned to a field and searches for any classes.
     *
     * @param type The generic type being analyzed.
     * @return A list of SpecObjects representing the generic type.
     */
    public List getGenericComponents(Type type) {
        if (!(type instanceof ParameterizedType)) {
            return new ArrayList<>();
        }

        Type[] fieldGenericType = ((ParameterizedType) type).getActualTypeArguments();
        List genericClasses = new ArrayList();

        // Wildcard and type-variable arguments are skipped. For Map<String, List<Integer>> the
        // result is String, plus a List SpecObject carrying Integer through addGenericParameter.
        for (Type genericType : fieldGenericType) {
            if (genericType instanceof Class) {
                Class genericClass = (Class) genericType;
                genericClasses.add(new SpecObject(genericClass));
            }
            else if (genericType instanceof ParameterizedType){
                // Still a parameterizable type. Fetch the class and arguments.
                Type rawType = ((ParameterizedType) genericType).getRawType();

                if (rawType instanceof Class) {
                    Class clazz = (Class) rawType;
                    List declaredMembers = getGenericComponents(genericType);

                    SpecObject declaredClass = new SpecObject(clazz);
                    for (SpecObject component : (List<SpecObject>) declaredMembers) {
                        declaredClass.addGenericParameter(component);
                    }

                    genericClasses.add(declaredClass);
                }
            }
        }

        return genericClasses;
    }

    /**
     * Searches the method for any generic components associated with a return type.
     *
     * @param method The method the method being analyzed.
     * @return The class of the parameterization found for the return type or null.
     */
    public Class getGenericComponents(Method method) {
        if (method == null) {
            return null;
        }

        if (method.getGenericReturnType() instanceof ParameterizedType) {
            // There is a generic type the return type.
            ParameterizedType parameterizedType = (ParameterizedType) method.getGenericReturnType();
            // A return type such as List<String> names none of the class's own type parameters.
            int index = Math.max(getGenericParameterIndex(method), 0);
            // A parameterized return type never equals a type variable, so the index is always 0
            // here: Map<String, Integer> gives String. The cast needs that first argument to be a
            // concrete class, which List<T> or List<?> are not.
            return (Class) parameterizedType.getActualTypeArguments()[index];
        }
        else {
            // Not imbedded in a parameterized return type.
            return method.getReturnType();
        }
    }

    /**
     * Retrieves the index of the generic type.
     *
     * @param method Returns the index of the parameter or -1.
     * @return The index of the return type.
     */
    public int getGenericParameterIndex(Method method) {
        Type genericType = method.getGenericReturnType();
        Class methodClass = method.getDeclaringClass();
        int index = -1;

        // Compares the return type with the declaring class's own type parameters: in Box<A, B>, a
        // method returning B gives 1. Method-level type variables and any other return type give
        // -1.
        for (int typeIndex = 0; typeIndex < methodClass.getTypeParameters().length; typeIndex++) {
            if (genericType.equals(methodClass.getTypeParameters()[typeIndex])) {
                index = typeIndex;
                break;
            }
        }

        return index;
    }

    /**
     * Whether a method contains a generic return type.
     *
     * @param method The method being analyzed.
     * @return True if returning a generic component, false if not.
     */
    public boolean isGeneric(Method method) {
        // For a non-generic return the generic type is the Class itself, so the strings match. A T
        // return gives "T" against "class java.lang.Object". List<String> gives
        // "java.util.List<java.lang.String>" against "interface java.util.List".
        return method != null && !method.getGenericReturnType().toString()
                        .equals(method.getReturnType().toString());
    }

    /**
     * Whether the class is instantiable.
     *
     * @param clazz The class being analyzed.
     * @return True if instantiable, false if not.
     */
    public boolean isInstantiable(Class clazz) {
        return !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers());
    }

    /**
     * Gets a transformation for classes too see if they are valid.
     *
     * @param classPath The classPath being searched for.
     * @return The class or null if none was found.
     */
    private AsyncFunction getClassNameTransformation(String classPath) {
        return fullClassPaths -> {
            // A null classPath yields a completed future holding null.
            if (classPath == null) {
                logger.warn("Unable to find class: null file path");
                return Futures.immediateFuture(null);
            }

            // The path-derived name is tried before any import candidate. Candidates come from an
            // unordered set, so among several loadable ones any may win.
            return listeningExecutorService.submit(() -> {
                // Try to get the class from the given path.
                Class clazz = getClassFromPath(classPath, new File(classPath));

                if (clazz != null) {
                    return clazz;
                }

                for (String fullClassPath : (Iterable<String>) fullClassPaths) {
                    clazz = getClassFromString(fullClassPath);

                    if (clazz != null) {
                        return clazz;
                    }
                }

                return null;
            });
        };
    }

    /**
     * Gets a class from a path.
     *
     * @param classPath The classPath name.
     * @param searchFile The file whose parent directories are searched for the package.
     * @return The associated class, or null.
     */
    private Class getClassFromPath(String classPath, File searchFile) {
        // ".java" is removed wherever it appears in the file name.
        String simpleClassName = new File(classPath).getName().replace(".java", "");

        while (true) {
            Class clazz = getClassFromString(simpleClassName);

            if (clazz != null) {
                return clazz;
            }
            else {
                // Builds longer names from parent directory names: for a/b/Foo.java it tries Foo,
                // then b.Foo, then a.b.Foo. A prepended name is only tried when that parent is an
                // existing directory, and the first name that loads ends the search.
                searchFile = searchFile.getParentFile();

                if (searchFile != null) {
                    // The file separators could be different in an imbedded directory search.
                    simpleClassName = searchFile.getName() + "." + simpleClassName;
                }

                if (searchFile == null || !(searchFile.isDirectory())) {
                    break;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves a potential classpath string from the imports given to the target file. This might be null
     * if it cannot be matched to one of the imports in the compilation unit.
     *
     * @param classPath The classPath being retrieved.
     * @param importStatements The import statements extracted from the source file that we are testing.
     * @return The full classpath from the classPath
     */
    private ListenableFuture getClassNameFromImport(String classPath, Collection importStatements) {
        // Synchronized because the parallel stream below adds from several threads.
        Set systemImportSet = Collections.synchronizedSet(new HashSet());

        if (importStatements == null) {
            // Adding null test for safety.
        }
        else {
            // Strips "import " and ";", so "import com.x.Foo;" is kept as "com.x.Foo".
            importStatements.parallelStream().filter((importStatement) -> importStatement != null).
                    forEach((importStatement -> systemImportSet.add(
                                    ((String) importStatement).replace("import ", "").replace(";", ""))));

        }

        return listeningExecutorService.submit(() -> {
            if (classPath == null) {
                // A null classPath gives an empty candidate set.
                return new HashSet();
            }

            // Synchronized for the parallel forEach below.
            Set imports = Collections.synchronizedSet(new HashSet());
            Collection totalImports = getExpandedImports(systemImportSet, classPath);

            String strippedClassPath = classPath.replace(";", "");
            String simpleName = new File(strippedClassPath).getName();

            if (simpleName.contains(".java")) {
                // Cuts at the last dot, so src/Foo.java gives Foo.
                simpleName = simpleName.substring(0, simpleName.lastIndexOf('.'));
            }

            final String matchingSimpleName = simpleName;

            // Now we strip the import statements.
            totalImports.parallelStream().filter(importStatement -> importStatement != null)
                    .forEach(importStatement -> {
                        String strippedImportStatement = ((String) importStatement).replace(";", "");
                        String[] nameList = strippedImportStatement.split("\\.");

                        // Now we check to see if the simple name of the classPath matches anything.
                        for (String path : nameList) {
                            // Keeps every candidate with any dotted segment equal to the simple
                            // name. For Foo, both com.x.Foo and com.Foo.Bar are kept.
                            if (path.equals(matchingSimpleName)) {
                                strippedImportStatement = strippedImportStatement.replace("import",
                                        "").replace(" ", "");
                                imports.add(strippedImportStatement);
                            }
                        }
                    });

            return imports;
        });
    }

    /**
     * Gets expanded full package imports. Some packages have fileImports appended and system
     * packages "java.*" do not follow this format necessarily.
     *
     * @param actualImports The imports that can be retrieved.
     * @param classPath The classPath expanded.
     * @return A list of expanded imports.
     */
    private Collection getExpandedImports(Collection actualImports, String classPath) {
        // Starts from a copy of every import, with java wildcard packages joined to the searched
        // file's name.
        Collection fileImports = getExpandedSystemImports(actualImports, classPath);

        if (actualImports == null) {
            return fileImports;
        }

        for (Object importObject : actualImports) {
            String importStatement = (String) importObject;

            if (importStatement == null) {
                continue;
            }

            // Non-wildcard imports are appended a second time, so the list can hold duplicates;
            // the set built from matches removes them.
            if (!importStatement.endsWith(".*;") && !importStatement.endsWith(".*")) {
                fileImports.add(importStatement);
            }
            else {
                String strippedImportStatement = importStatement.replace(".*", ""). replace(".*;", "")
                        .replace(" ", "").replace("import", "");

                // Gets complete expanded path of a single file given a package as an import indirectly.
                fileImports.addAll(getClassNames(rootDirectory, strippedImportStatement));
                // For example, com.x.* searched for src/Foo.java adds com.x.Foo even when no class
                // file for it exists under the root.
                fileImports.add(strippedImportStatement + "." + FileUtil.getFileNameNoExtension(classPath));
            }
        }

        // Only a bare name such as String gets a java.lang candidate, giving java.lang.String. A
        // path ending in .java always contains a dot.
        if (!classPath.contains(".")) {
            // This element to the "java.lang" package which should always be imported.
            fileImports.add("java.lang" + "." + classPath);

        }

        return fileImports;
    }

    private Collection getExpandedSystemImports(Collection actualImports, String classPath) {
        List fileImports = new ArrayList();

        if (actualImports == null) {
            return fileImports;
        }

        for (String importStatement : (Collection<String>) actualImports) {
            if (importStatement == null) {
                continue;
            }

            String strippedImport = importStatement.replace("import", "");
            if (strippedImport.startsWith("java") && (strippedImport.endsWith("*;") || strippedImport.endsWith("*"))) {
                File sourceFile = new File(classPath);
                // For example, java.util.* with src/List.java gives java.util.List.java, with the
                // extension kept.
                fileImports.add(strippedImport.replace(".*", "").replace(";", "")
                        .replace(" ", "") + "." + sourceFile.getName());
            }
            else {
                fileImports.add(strippedImport);
            }
        }

        return fileImports;
    }

    /**
     * Gets a class from string.
     *
     * @param className The necessarily full classPath.
     * @return The class, or null if it cannot be found.
     */
    private Class getClassFromString(String className) {
        try {
            // Class.forName runs the static initializers of the loaded class; loadClass below does
            // not. Throwable is caught so linkage and initializer errors also count as not found.
            return Class.forName(className);
        } catch (Throwable x) {
            if (className == null) {
                return null;
            }

            try {
                // A fresh loader is made per call, so a class loaded twice this way yields two
                // distinct Class objects. Parent-first delegation means classes already visible to
                // this class's loader win. When urls is null after an invalid root, the
                // constructor throws and this catch returns null.
                return new URLClassLoader(urls, ReflexiveSupportServices.class.getClassLoader()).loadClass(className);
            }
            catch (Throwable y) {
                return null;
            }
        }
    }

    /**
     * Searches for any classes that may have matching names.
     *
     * @param searchFile The file used to search for parent packages.
     * @param classPath The classPath being searched for.
     * @return A list containing any derived imports.
     */
    private Collection getClassNames(File searchFile, String classPath) {
        List matches = new ArrayList();

        // A null root, as after an invalid constructor argument, yields no matches.
        if (searchFile == null || classPath == null) {
            return matches;
        }
        else if (searchFile.isDirectory() && searchFile.listFiles() != null) {
            for (File file : searchFile.listFiles()) {
                matches.addAll(getClassNames(file, classPath));
            }
        }
        else if (searchFile.getName().endsWith(".class")) {
            try {
                String absolutePath = searchFile.getCanonicalPath();
                // Worked example: /p/classes/com/x/Foo.class becomes .p.classes.com.x.Foo.class.
                // The two cuts drop "class" and then "Foo", leaving p.classes.com.x once the
                // leading dot is removed. That ends with com.x, so com.x.Foo is added.
                absolutePath = absolutePath.replace(File.separator, ".");

                String classPathWithExtension = absolutePath.substring(0, absolutePath.lastIndexOf("."));
                classPathWithExtension = classPathWithExtension.substring(0, classPathWithExtension.lastIndexOf("."));

                if (classPathWithExtension.startsWith(".")) {
                    classPathWithExtension = classPathWithExtension.substring(1);
                }

                if (classPathWithExtension.endsWith(classPath)) {
                    matches.add(classPath + "." + searchFile.getName()
                            .substring(0, searchFile.getName().lastIndexOf(".")));
                }
            } catch (IOException e) {
                // This exception occurs if the path could not be translated into a canonical path.
                // This wouldn't fix the problem being faced.
            }
        }

        return matches;
    }

    /**
     * Initializing method for converting a given set of jar files to URLs.
     *
     * @param rootFile The jar file you want to convert to a URL object from.
     * @return A set of URLs representing the jar files.
     */
    private URL[] getURLs(File rootFile) {
        Set urlSet = new HashSet();

        if (rootFile == null) {
            // Nothing to do
        }
        else if (rootFile.isDirectory()) {
            try {
                // Each directory, the root and every subdirectory alike, becomes its own classpath
                // root.
                urlSet.add(rootFile.toURI().toURL());
            } catch (MalformedURLException e) {
                logger.warn("Unable to create URL for: " + rootFile);
            }

            if (rootFile.listFiles() != null) {
                for (File file : rootFile.listFiles()) {
                    Collections.addAll(urlSet, getURLs(file));

                }
            }
        }
        else if (rootFile.getName().endsWith(".jar")) {
            try {
                // Jar files become jar:file:<absolute path>!/ URLs, and other files are ignored.
                // The set removes repeats.
                urlSet.add(new URL("jar", "", "file:" + rootFile.getAbsolutePath() + "!/"));
            } catch (MalformedURLException e) {
                logger.warn("Unable to create URL for: " + rootFile);
            }
        }

        return (URL[]) urlSet.toArray(new URL[urlSet.size()]);
    }

    /**
     * Checks to see if a field is publicly accessible.
     * @param clazz The class whose field is being tested.
     * @param name The field's name.
     * @return A boolean determining whether a field is public or not.
     */
    public boolean isPublicField(Class clazz, String name) {
        try {
            // getField finds only public fields, inherited ones and interface constants included.
            clazz.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     * Retrieves a set of classes that extend or implement another class. This is most useful
     * for class retrieval during runtime.
     *
     * @param clazz The class being analyzed.
     * @return A set of subclasses or null.
     */
    public List getInstantiableSubClasses(Class clazz) {
        if (clazz == null) {
            logger.warn("Null parameter");
            return null;
        }

        Set subTypes = null;

        try {
            // With the direct executor the future is already complete, so get() does not block.
            subTypes = ((Reflections) this.reflections.get()).getSubTypesOf(clazz);
        } catch (ExecutionException | InterruptedException e) {
            logger.warn("Failed to retrieve reflections: ", e);
        }

        List resultingSubTypes = new ArrayList();
        // The queried class is included, so a concrete class counts as its own subtype.
        subTypes.add(clazz);

        for (Class subType : (Set<Class>) subTypes) {
            if (isInstantiable(subType)) {
                resultingSubTypes.add(subType);
            }
        }

        // Sorted by name because set iteration order varies between runs.
        Collections.sort(resultingSubTypes, (first, second) -> ((Class) first).getName()
                                                        .compareTo(((Class) second).getName()));
        return resultingSubTypes;
    }

    /**
     * Retrieves the reflections for the given project loaded.
     *
     * @return The listenable future for reflections.
     */
    private ListenableFuture getReflections() {
        // Setting the static log field affects every Reflections instance in the process, not just
        // this one.
        Callable reflections = () -> {
            // This turns off the logger.
            Reflections.log = null;
            return new Reflections();
        };
        // Runs on the calling thread through the direct executor, during construction.
        return this.listeningExecutorService.submit(reflections);
    }
}
