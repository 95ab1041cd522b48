/*
 * Contract returning three name sets: packages to include, packages to exclude and classes to
 * exclude.
 */
package injector.android;

import java.util.Set;

public interface IInjectorFactory {

    Set<String> createIncludePackageConfig();

    Set<String> createExcludePackageConfig();

    Set<String> createExcludeClassConfig();
}
