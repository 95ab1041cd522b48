/*
 * Turns each param into a target scope name with toString and returns a set holding a single
 * config built from those names.
 */
package demo.inject;

import injector.android.IConfigFactory;
import injector.android.InjectorConfig;
import injector.android.InjectorScope;

import java.util.Collections;
import java.util.Set;

/**
 * One config: DemoFilter and PrintCallback, found in the app's project, injecting the scopes named
 * by the params.
 */
public class DemoConfigFactory implements IConfigFactory {
    @Override
    public Set<InjectorConfig> createConfigs(Object... params) {
        // One name per param, so calling with no params gives a config with no target scopes.
        String[] targetScopes = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            // A null param throws NullPointerException here.
            targetScopes[i] = params[i].toString();
        }
        return Collections.singleton(new InjectorConfig.Builder()
                .setConfigClassName("demo.inject.DemoFilter")
                .setCallbackClassName("demo.inject.PrintCallback")
                .setInjectorScope(InjectorScope.PROJECT)
                .setTargetScopes(targetScopes)
                .build());
    }
}
