/*
 * Marks classes under package demo for injection while leaving out demo.inject, where the injector
 * classes themselves live, and excludes no single class.
 */
package demo.inject;

import injector.android.IInjectorFactory;

import java.util.Collections;
import java.util.Set;

public class DemoFilter implements IInjectorFactory {
    @Override
    public Set<String> createIncludePackageConfig() {
        return Collections.singleton("demo");
    }

    @Override
    public Set<String> createExcludePackageConfig() {
        return Collections.singleton("demo.inject");
    }

    @Override
    public Set<String> createExcludeClassConfig() {
        return Collections.emptySet();
    }
}
