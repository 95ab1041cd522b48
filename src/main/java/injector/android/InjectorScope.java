/*
 * String keys for transform scopes. InjectUtil.convert switches on these exact values, so matching
 * is case-sensitive and the values must stay compile-time constants.
 */
package injector.android;

/**
 * Equivalent to {@link com.android.build.api.transform.QualifiedContent.Scope}
 */
public class InjectorScope {
    public static final String PROJECT = "project";
    public static final String PROJECT_LOCAL_DEP = "projectLocalDep";
    public static final String SUB_PROJECT = "subProject";
    public static final String SUB_PROJECT_LOCAL_DEP = "subProjectLocalDep";
    /**
     * Capitalised unlike the other keys; any string compared against it must match exactly.
     */
    public static final String EXTERNAL_LIBRARIES = "ExternalLibraries";
}
