/*
 * Per-injector filter sets and callback that InjectCodePresenter reads when choosing and rewriting
 * classes.
 */
package injector.android;

import java.util.Set;

class InjectManifest {
    Set<String> includePackage;
    Set<String> excludePackage;
    Set<String> excludeClass;

    IInjectCallback injectCallback;
}
