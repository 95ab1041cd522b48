/*
 * Static helpers for the injection step: logging, path-based class filters, reflective
 * instantiation, mapping scope strings to Android transform scopes, and deciding from an
 * incremental build's changed files whether injection must run again. Every filter is a plain
 * substring match against a file path. formatPaths turns dotted class names into separator form so
 * that they can match those paths.
 */
package injector.android;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class InjectUtil {
    public static void log(String str) {
        System.out.println(str);
    }

    /**
     * Returns true for files that must not be rewritten: anything not ending in .class, plus the
     * generated R, R$ inner classes and BuildConfig. Example: .../com/app/R$string.class contains
     * the separator followed by R$ and is skipped, while .../com/app/MyR$x.class is kept because
     * no separator comes directly before its R.
     */
    public static boolean skipThisClassForFile(String fileName) {
        //R.class，R$styleable等类跟资源相关，直接过滤
        //附带全路径操作，防止包名、类名与之相似时误伤
        return !fileName.endsWith(".class") || fileName.contains(File.separator + "R$") || fileName.endsWith
                (File.separator + "R.class") || fileName.endsWith(File.separator + "BuildConfig.class");
    }

    /**
     * Prints the separator-prefixed marker that skipThisClassForFile searches for.
     */
    public static void main(String[] args) {
        System.out.println(File.separator + "R$");
    }

    /**
     * A path is excluded when any class entry or package entry occurs anywhere inside it; null
     * collections are simply ignored.
     */
    public static boolean isExcluded(String value, Collection<String> excludePackage, Collection<String> excludeClass) {
        if (excludeClass != null) {

            for (String str : excludeClass) {
                if (value.contains(str)) {
                    return true;
                }
            }
        }
        if (excludePackage != null) {
            for (String str : excludePackage) {
                if (value.contains(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty includes give false, so shouldInjectFileClass tests for emptiness first to
     * make an empty set mean no restriction.
     */
    public static boolean isIncluded(String value, Collection<String> includes) {
        if (includes == null || includes.isEmpty()) {
            return false;
        }

        for (String str : includes) {
            if (value.contains(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts everything from the last dot, e.g. "a.b.class" becomes "a.b"; null, empty or dotless
     * names come back unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Loads the class through the given loader and calls its no-argument constructor. Each of the
     * three checked failures is printed and leaves null as the result, so callers must check for
     * null.
     */
    public static Object createInstance(ClassLoader classloader, String className) {
        Object o = null;
        try {
            Class<?> aClass = classloader.loadClass(className);
            o = aClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Mutates and returns excludeClass itself, so it must be non-null and modifiable. Each dotted
     * name is added in separator form, e.g. com.app.Foo becomes com/app/Foo on Unix. A null
     * configClasses leaves the set as it is.
     */
    public static Set<String> formatPaths(Set<String> excludeClass, Set<String> configClasses) {
        if (configClasses == null) {
            return excludeClass;
        }
        for (String str : configClasses) {
            excludeClass.add(str.replace(".", File.separator));
        }
        return excludeClass;
    }

    /**
     * Maps the exact InjectorScope strings to transform scopes and returns null for any other
     * value; a null argument throws, because a switch on a null String does.
     */
    public static QualifiedContent.Scope convert(String strScope) {
        switch (strScope) {
            case InjectorScope.PROJECT:
                return QualifiedContent.Scope.PROJECT;
            case InjectorScope.PROJECT_LOCAL_DEP:
                return QualifiedContent.Scope.PROJECT_LOCAL_DEPS;
            case InjectorScope.SUB_PROJECT:
                return QualifiedContent.Scope.SUB_PROJECTS;
            case InjectorScope.SUB_PROJECT_LOCAL_DEP:
                return QualifiedContent.Scope.SUB_PROJECTS_LOCAL_DEPS;
            case InjectorScope.EXTERNAL_LIBRARIES:
                return QualifiedContent.Scope.EXTERNAL_LIBRARIES;
            default:
                break;
        }
        return null;
    }

    /**
     * Checks only the changed files of directory inputs. Each path has its separators turned into
     * dots so it can be compared with dotted names, e.g. /src/com/app/Cfg.class becomes
     * .src.com.app.Cfg.class, which contains com.app.Cfg. A match on the config class, or on any
     * wrapper's callback class, config class or compile package, means injection must run again.
     */
    public static boolean needReInject(String configClass, Set<InjectorConfigWrapper> injectorConfigWrappers, Collection<TransformInput> inputs) {
        for (TransformInput transformInput : inputs) {
            for (DirectoryInput directoryInput : transformInput.getDirectoryInputs()) {
                Map<File, Status> changedFiles = directoryInput.getChangedFiles();
                for (File file : changedFiles.keySet()) {
                    String absolutePath = file.getAbsolutePath().replace(File.separator, ".");
                    if (absolutePath.contains(configClass)) {
                        InjectUtil.log("config class changed");
                        return true;
                    }
                    for (InjectorConfigWrapper injectorConfigWrapper : injectorConfigWrappers) {
                        InjectorConfig injectorConfig = injectorConfigWrapper.getInjectorConfig();
                        String callbackClassName = injectorConfig.getCallbackClassName();
                        String configClassName = injectorConfig.getConfigClassName();
                        String compilePackage = injectorConfig.getCompilePackage();
                        // Both class names go to contains without a null check, so every config
                        // reaching here needs both set; only compilePackage may be null.
                        if (absolutePath.contains(callbackClassName) || absolutePath.contains(configClassName) || (compilePackage != null && absolutePath.contains(compilePackage))) {
                            InjectUtil.log("injector class changed");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
