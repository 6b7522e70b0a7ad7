/*
 * Supplies generated test values for a source file: sample primitives, sample primitive arrays,
 * sample objects, and the full value set bound by a universal quantifier. Most generators find the
 * method by its mangled name, load the matching FuncTest from a JavaFuncTestManager built from the
 * root directory, source file and contract flag, and use its imports and preconditions as the
 * guard conditions of an Environment. Generated objects are appended to the JAVA universal object
 * cache from DataManagerFactory, so later requests for the same class first reuse cached values
 * that still satisfy the guards.
 */
package testing;

import format.ClassNameFormat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import manager.DataManagerFactory;
import manager.DatabankManager;
import manager.FileType;
import manager.JCSManager;
import manager.service.JavaFuncTestManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import support.GenerationSupport;

import testing.aquisition.structure.Scope;
import testing.aquisition.structure.quantifier.UniversalQuantifier;
import testing.generation.Environment;
import testing.generation.FuncTest;
import testing.generation.Parameter;
import testing.generation.object.JavaObjectGenerator;
import testing.generation.object.ObjectGenerationException;
import testing.generation.primitive.JavaPrimitiveGenerator;
import testing.generation.reflection.ReflexiveSupportServices;

import type.adapter.JavaTypeAdapter;
import type.parse.SpecType;
import type.parse.data.SpecArray;
import type.parse.data.SpecBoolean;
import type.parse.data.SpecNumber;
import type.parse.data.SpecObject;

public class JavaTestUtility {

	/**
	 * Pool size requested from generation in getAllObjects when the databank and cached objects
	 * give five or fewer values.
	 */
	private static final int MIN_UNIVERSAL_COUNT = 100;
	
	private static Logger logger = LoggerFactory.getLogger(JavaTestUtility.class);

	private boolean contract;

	private File source;

	private File rootDirectory;

	/**
	 * The three values are passed unchanged to the JavaFuncTestManager built on every FuncTest
	 * lookup.
	 */
	public JavaTestUtility(File rootDirectory, File source, boolean contract) {
		this.rootDirectory = rootDirectory;
		this.source = source;
		this.contract = contract;
	}

	/**
	 * Reads a field through the shared reflexive support service; both a null Optional and an
	 * empty one come back as null.
	 */
	public static <T> T getFieldValue(Object instance, String id, Class<T> returnType) {

		ReflexiveSupportServices reflexiveSupport = DataManagerFactory.getServiceManager()
				.getReflexiveSupportService();

		Optional<T> fieldValue = reflexiveSupport.getFieldValue(instance, id, returnType);

		return fieldValue == null ? null : fieldValue.orElse(null);
	}

	/**
	 * Only numeric and boolean adapted types produce values; any other root type returns an empty
	 * list. Without a matching FuncTest, imports and guards are empty, so generation runs without
	 * preconditions.
	 */
	public <T> List<T> getSamplePrimitives(Object instance, String funcName,
			String parameterId, Class<T> primitive) {

		Class<?> clazz = instance == null ? null : instance.getClass();

		Method method = getMethod(clazz, funcName);

		SpecType rootType = JavaTypeAdapter.getAdaptedPrimitiveType(primitive);

		FuncTest funcTest = getFuncTest(clazz, method);

		Collection<String> imports = funcTest == null ? new ArrayList<>() : funcTest.getImports();
		Collection<String> guardConditions = funcTest == null ? new ArrayList<>() : funcTest.getPreconditions();

		List<T> results = new ArrayList<>();

		if (rootType instanceof SpecNumber) {
			results.addAll(JavaPrimitiveGenerator.getSamplePrimitiveNumbers(
					new Environment(instance, imports, new ArrayList<>(), funcTest), parameterId,
					(SpecNumber) rootType, guardConditions));
		} else if (rootType instanceof SpecBoolean) {
			// Unchecked cast: the boolean generator's results are added to a list typed by the
			// caller's T.
			results.addAll((Collection<? extends T>) JavaPrimitiveGenerator
					.getSamplePrimitiveBooleans(new Environment(instance, imports,
							new ArrayList<>(), funcTest), parameterId, guardConditions));
		}

		logger.debug("Generated: " + results.size() + " arrays");

		return results;
	}

	/**
	 * Makes exactly five generator calls, each adding one whole array, so number and boolean types
	 * give five arrays and other types give none. lengthBounds is passed through untouched to each
	 * call.
	 */
	public <T> List<T> getSamplePrimitiveArrays(Object instance, Method method,
			String parameterId, Class primitive, int... lengthBounds) {

		Class<?> clazz = instance == null ? null : instance.getClass();

		SpecType rootType = JavaTypeAdapter.getAdaptedPrimitiveType(primitive);

		FuncTest funcTest = getFuncTest(clazz, method);

		Collection<String> imports = new ArrayList<>();
		Collection<String> guardConditions = new ArrayList<>();

		if (funcTest != null) {
			imports = funcTest.getImports();
			guardConditions = funcTest.getPreconditions();
		}

		List results = new ArrayList();

		// A fresh Environment is built on each pass, so no binding carries from one array to the
		// next.
		for (int i = 0; i < 5; i++) {
			if (rootType instanceof SpecNumber) {
				results.add(JavaPrimitiveGenerator.getSampleNumberArray(new Environment(instance,
						imports, new ArrayList<>(), funcTest), parameterId, (SpecNumber) rootType,
						guardConditions, lengthBounds));
			} else if (rootType instanceof SpecBoolean) {
				results.add(JavaPrimitiveGenerator.getSampleBooleanArray(new Environment(instance,
						imports, new ArrayList<>(), funcTest), parameterId, guardConditions,
						lengthBounds));
			}

		}

		logger.debug("Generated: " + results.size() + " arrays");

		return results;

	}

	/**
	 * Generates up to four objects with no environment and no guard conditions, caches all of
	 * them, and returns the last one. A generation failure is only logged, so the caller gets null
	 * instead of an exception.
	 */
	public <T> T getSampleObject(Class<T> type) {

		SpecType<T> parameterType = getSpecType(type);

		Parameter<T> parameter = new Parameter(null, parameterType);

		List<T> sampleObjects = new ArrayList<>();

		try {
			sampleObjects = new ArrayList(
					JavaObjectGenerator.getSampleObjects(null, parameter, new ArrayList<>(), 4));
		} catch (ObjectGenerationException e) {
			logger.warn("Unable to generate a sample of: " + type, e);
		}

		// Cache the generated types
		cacheObjectsInternal(type, sampleObjects);

		if(sampleObjects.size() == 0) {
			return null;
		}
		
		return sampleObjects.get(sampleObjects.size() - 1);
	}

	/**
	 * Used to obtain a sampling of five instances of a specified class.
	 * 
	 * @param objectType
	 *            The type of the object under discovery
	 * @param componentTypes
	 *            The type of the generic components of the object under discovery
	 * 
	 * @return A sampling of five realizable objects of a specified type
	 * 
	 * @throws ObjectGenerationException
	 */
	public <T> List<T> getSampleObjects(Object instance, String mangledFuncName, String parameterId, Class<T> objectType,
			Class<?>... componentTypes) throws ObjectGenerationException {

		return getSampleObjects(instance, mangledFuncName, parameterId, 5, objectType, componentTypes);
	}

	/**
	 * Cached objects of objectType come first, kept only if they satisfy the guards when bound to
	 * parameterId; generation fills the rest. For example, asking for 5 with 3 cached objects
	 * passing gives 2 new ones. If more cached objects pass than were asked for, the count goes
	 * negative, nothing is generated and every passing cached object is returned. instance must be
	 * non-null because its class is used to find the method.
	 */
	public <T> List<T> getSampleObjects(Object instance, String mangledFuncName, String parameterId, int objectCount, Class<T> objectType,
			Class<?>... componentTypes) throws ObjectGenerationException {

		SpecType<T> parameterType = getSpecType(objectType, componentTypes);

		Parameter<T> parameter = new Parameter<>(parameterId, parameterType);

		Method method = getMethod(instance.getClass(), mangledFuncName);

		FuncTest funcTest = getFuncTest(instance.getClass(), method);

		Collection<String> imports = new ArrayList<>();
		Collection<String> guardConditions = new ArrayList<>();

		if (funcTest != null) {
			imports = funcTest.getImports();
			guardConditions = funcTest.getPreconditions();
		}

		Environment environment = new Environment(instance, imports, new ArrayList(), funcTest);

		JCSManager<Class<T>, Collection<T>> universalManager = DataManagerFactory
				.getUniversalObjectManager(FileType.JAVA);

		List<T> results = new ArrayList<>();

		if (universalManager.containsKey(objectType)) {
			for (T cached : universalManager.get(objectType).get()) {
				environment.bind(parameterId, cached);
				if (environment.isSatisfied(guardConditions)) {
					results.add(cached);
				}
			}
		}

		int cachedCount = results.size();

		objectCount -= cachedCount;

		if (objectCount > 0) {
			results.addAll(JavaObjectGenerator.getSampleObjects(environment, parameter,
					guardConditions, objectCount));
		}

		// Only the newly generated tail, from cachedCount onward, is cached, so reused objects are
		// not appended a second time.
		cacheObjectsInternal(objectType, results.subList(cachedCount, results.size()));

		return results;
	}

	/**
	 * index counts universal quantifiers in the order getUniversalQuantifiers finds them: the
	 * FuncTest scope first, then nested scopes depth-first. Unlike the other lookups, a missing
	 * FuncTest is not handled here, since its imports are read directly.
	 */
	public <T> List<T> getUniversalValues(Object instance, String mangledFuncName, int index)
			throws ObjectGenerationException {

		Method method = getMethod(instance.getClass(), mangledFuncName);

		FuncTest funcTest = getFuncTest(instance.getClass(), method);

		List<UniversalQuantifier> universalQuantifiers = getUniversalQuantifiers(funcTest);

		UniversalQuantifier universalQuantifier = universalQuantifiers.get(index);

		Parameter parameter = universalQuantifier.getParameter();

		Class clazz = parameter.getType().getRepresentedClass();

		String parameterId = universalQuantifier.getParameter().getId();

		Collection<String> imports = funcTest.getImports();

		Collection<String> staticImports = funcTest.getStaticImports();

		// Primitive arrays go to five sampled arrays with no length bounds; numbers get every
		// value the generator enumerates under the quantifier's own guard; booleans get samples;
		// other primitive types throw. Non-primitive classes use the databank and cache pool.
		if (GenerationSupport.isForPrimitiveGeneration(clazz)) {
			if (clazz.isArray()) {
				return getSamplePrimitiveArrays(instance, method, parameterId, clazz);
			}

			else if (parameter.getType() instanceof SpecNumber) {
				return new ArrayList<>(JavaPrimitiveGenerator
						.getAllPrimitiveNumbers(new Environment(instance, imports, staticImports,
								universalQuantifier),
								parameterId,
								(SpecNumber) parameter.getType(),
								universalQuantifier.getGuard()));
			} else if (parameter.getType() instanceof SpecBoolean) {
				return new ArrayList<>(JavaPrimitiveGenerator
						.getSamplePrimitiveBooleans(new Environment(instance, imports, staticImports,
								universalQuantifier), parameterId, universalQuantifier.getGuard()));
			} else {
				throw new RuntimeException("Unsupported operation");
			}
		} else {
			return getAllObjects(instance, mangledFuncName, parameterId, clazz);
		}
	}

	/**
	 * Invokes the named method reflectively with the arguments as a list; an absent or null result
	 * gives null, otherwise the value is cast unchecked to T.
	 */
	public <T> T getMethodValue(Object instance, String funcName, Object... parameterValues) {
		ReflexiveSupportServices reflexiveSupportServices = DataManagerFactory
				.getServiceManager().getReflexiveSupportService();

		Optional<?> valueOp = reflexiveSupportServices.getMethodValue(instance, funcName,
				Arrays.asList(parameterValues));

		if (valueOp != null && valueOp.isPresent()) {
			return (T) valueOp.get();
		} else {
			return null;
		}
	}

	/**
	 * Appends to whatever collection is already cached for the type and writes it back; duplicates
	 * are kept and a null collection adds nothing.
	 */
	public <T> void cacheObjects(Class<T> type, Collection toCache) {
		JCSManager<Class<T>, Collection<T>> universalObjectManager = DataManagerFactory
				.getUniversalObjectManager(FileType.JAVA);

		Collection<T> cachedObjects = universalObjectManager.get(type).orElse(new ArrayList<>());

		toCache = toCache == null ? new ArrayList<>() : toCache;

		cachedObjects.addAll(toCache);

		universalObjectManager.put(type, cachedObjects);

	}

	/**
	 * A new JavaFuncTestManager is created and called on every lookup; the first FuncTest whose
	 * mangled name equals the method's wins, and no match logs a warning and returns null.
	 */
	private FuncTest getFuncTest(Class<?> clazz, Method method) {

		JavaFuncTestManager funcTestManager =
				new JavaFuncTestManager(rootDirectory, source, contract, clazz);

		Collection<FuncTest> funcTests = funcTestManager.call();

		String mangledName = ClassNameFormat.getMangledName(method);

		for (FuncTest funcTest : funcTests) {
			if (funcTest.getMangledName().equals(mangledName)) {
				return funcTest;
			}
		}

		logger.warn("Failed to identify a matching funcTest");
		return null;

	}

	/**
	 * Pre-order walk: a scope that is itself a quantifier is listed before those in its nested
	 * scopes.
	 */
	private List<UniversalQuantifier> getUniversalQuantifiers(Scope scope) {

		List<UniversalQuantifier> result = new ArrayList<>();

		if (scope instanceof UniversalQuantifier) {
			result.add((UniversalQuantifier) scope);
		}

		for (Scope nestedScope : scope.getNestedScopes()) {
			result.addAll(getUniversalQuantifiers(nestedScope));
		}

		return result;

	}

	/**
	 * Returns the first method of the class whose mangled name equals funcName, or null with a
	 * warning.
	 */
	private Method getMethod(Class<?> currentClass, String funcName) {

		for (Method method : (Collection<Method>) ReflexiveSupportServices.getMethods(currentClass)) {
			if (ClassNameFormat.getMangledName(method).equals(funcName)) {
				return method;
			}
		}

		logger.warn("Unable to find a method with the corresponding signature");

		return null;

	}

	/**
	 * Same merge as cacheObjects, but typed to the expected class and used for freshly generated
	 * samples.
	 */
	private <T> void cacheObjectsInternal(Class<T> expectedType, Collection<? extends T> results) {

		JCSManager<Class<T>, Collection<T>> universalObjectManager =
				DataManagerFactory.getUniversalObjectManager(FileType.JAVA);

		Collection<T> cachedObjects = universalObjectManager.get(expectedType).orElse(new ArrayList<>());

		results = results == null ? new ArrayList<>() : results;

		cachedObjects.addAll(results);

		universalObjectManager.put(expectedType, cachedObjects);
	}

	/**
	 * The pool starts with the databank objects for the parameter's class, then adds any cached
	 * universal objects. With five or fewer, getSampleObjects is asked for MIN_UNIVERSAL_COUNT and
	 * only values not already present by equals are added; for example 2 databank plus 3 cached
	 * gives 5, so a top-up runs, while 6 skips it. componentTypes only reach that top-up call.
	 */
	private <T> List<T> getAllObjects(Object instance, String mangledFuncName, String parameterId, Class<T> objectType,
			Class<?>... componentTypes) throws ObjectGenerationException {

		SpecType<T> objectTemplate = getSpecType(objectType);

		Parameter parameter = new Parameter(parameterId,
				objectTemplate);

		Method method = getMethod(instance.getClass(), mangledFuncName);

		FuncTest funcTest = getFuncTest(instance.getClass(), method);

		Collection<String> imports = new ArrayList<>();
		Collection<String> guardConditions = new ArrayList<>();

		if (funcTest != null) {
			imports = funcTest.getImports();
			guardConditions = funcTest.getPreconditions();
		}

		DatabankManager databankManager = new DatabankManager(parameter.getObjectClass());

		List<T> results = new ArrayList<>(databankManager.call());

		JCSManager<Class<T>, Collection<T>> universalObjectManager =
				DataManagerFactory.getUniversalObjectManager(FileType.JAVA);

		if (universalObjectManager.containsKey(parameter.getObjectClass())) {
			results.addAll(universalObjectManager.get(objectType).get());
		}

		if(results.size() < MIN_UNIVERSAL_COUNT && results.size() <= 5) {
			getSampleObjects(instance, mangledFuncName, parameterId, MIN_UNIVERSAL_COUNT, objectType, componentTypes)
					.stream().filter(o -> !results.contains(o)).forEach(results::add);
		}
		
		return results;

	}

	private <T> SpecType<T> getSpecType(Class<T> type) {
		Class[] componentTypes = new Class[0];

		return getSpecType(type, componentTypes);
	}

	/**
	 * A null type gives null, an array type becomes a SpecArray with component types ignored, and
	 * any other type becomes a SpecObject with one generic parameter per component, each built
	 * without components of its own.
	 */
	private <T> SpecType<T> getSpecType(Class<T> type, Class... componentTypes) {
		if (type == null) {
			return null;
		}

		if (type.isArray()) {
			return new SpecArray<>(type);
		}

		SpecObject<T> objectTemplate = new SpecObject<>(type);
		for (Class<?> componentType : componentTypes) {
			objectTemplate.addGenericParameter((SpecObject) getSpecType(componentType));
		}

		return objectTemplate;
	}
}
