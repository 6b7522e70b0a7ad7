/*
 * Holds the test of one specified function. Its name, package, parameters and imports are fixed by
 * the constructor, while its return type, static flag and accessor are set later through setters.
 * Each kind of condition is kept as two lists filled side by side, one for the source text and one
 * for the Java form. Getters hand out the stored lists and collections themselves, so a caller
 * that changes them changes this test. Being a Scope, it can also hold nested scopes.
 */
package testing.generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import symbol.table.generator.Accessor;

import testing.aquisition.structure.Scope;

/**
 * The test of one specified function: its signature, the conditions as
 * written and their Java forms.
 */
public class FuncTest extends Scope {
	private String packageName;
	private String className;
	private String functionName;
	private String mangledName;
	private List<Parameter> parameters;
	private Collection<String> imports;
	private Collection<String> staticImports;
	/**
	 * These three stay null, false and null until their setters run, because the constructor does
	 * not set them.
	 */
	private Class returnType;
	private boolean isStatic;
	private Accessor accessor;
	/**
	 * Index i of preconditions and index i of javaPreconditions describe the same condition, and
	 * the postcondition lists pair the same way.
	 */
	private List<String> preconditions = new ArrayList<>();
	private List<String> postconditions = new ArrayList<>();
	private List<String> javaPreconditions = new ArrayList<>();
	private List<String> javaPostconditions = new ArrayList<>();

	public FuncTest(String packageName, String className, String functionName, String mangledName,
			List<Parameter> parameters, Collection<String> imports, Collection<String> staticImports) {
		this.packageName = packageName;
		this.className = className;
		this.functionName = functionName;
		this.mangledName = mangledName;
		// The list is stored as passed, without a copy, so later changes to the caller's list show
		// up here.
		this.parameters = parameters;
		this.imports = imports;
		this.staticImports = staticImports;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getMangledName() {
		return mangledName;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public Collection<String> getImports() {
		return imports;
	}

	public Collection<String> getStaticImports() {
		return staticImports;
	}

	public Class getReturnType() {
		return returnType;
	}

	public void setReturnType(Class returnType) {
		this.returnType = returnType;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public Accessor getAccessor() {
		return accessor;
	}

	public void setAccessor(Accessor accessor) {
		this.accessor = accessor;
	}

	/**
	 * @param sourceText
	 *            The precondition as written
	 * @param javaForm
	 *            The precondition as a Java expression of the generated test
	 */
	public void addPrecondition(String sourceText, String javaForm) {
		preconditions.add(sourceText);
		// This is added together with the source text so that both lists stay the same length;
		// adding to only one of them through a getter breaks the pairing.
		javaPreconditions.add(javaForm);
	}

	/**
	 * The postconditions keep the same pairing as addPrecondition.
	 */
	public void addPostcondition(String sourceText, String javaForm) {
		postconditions.add(sourceText);
		javaPostconditions.add(javaForm);
	}

	public List<String> getPreconditions() {
		return preconditions;
	}

	public List<String> getPostconditions() {
		return postconditions;
	}

	public List<String> getJavaPreconditions() {
		return javaPreconditions;
	}

	public List<String> getJavaPostconditions() {
		return javaPostconditions;
	}
}
