/*
 * Mutable bundle that ties one InjectorConfig to its resolved transform scopes, its target files
 * and its InjectManifest, all filled in through setters. needReInject reads the config from it,
 * and each field stays null until it is set.
 */
package injector.android;

import com.android.build.api.transform.QualifiedContent;

import java.io.File;
import java.util.Set;

public class InjectorConfigWrapper {

    private InjectorConfig mInjectorConfig;

    /**
     * Scopes held as transform types, unlike the strings kept in InjectorConfig.
     */
    private Set<QualifiedContent.Scope> mTargetScopes;

    private Set<File> mTargetFiles;

    private InjectManifest mManifest;

    public InjectManifest getManifest() {
        return mManifest;
    }

    public InjectorConfig getInjectorConfig() {
        return mInjectorConfig;
    }

    public void setInjectorConfig(InjectorConfig injectorConfig) {
        this.mInjectorConfig = injectorConfig;
    }

    public void setManifest(InjectManifest manifest) {
        mManifest = manifest;
    }

    public Set<QualifiedContent.Scope> getTargetScopes() {
        return mTargetScopes;
    }

    public void setTargetScopes(Set<QualifiedContent.Scope> targetScopes) {
        mTargetScopes = targetScopes;
    }

    public Set<File> getTargetFiles() {
        return mTargetFiles;
    }

    public void setTargetFiles(Set<File> targetFiles) {
        mTargetFiles = targetFiles;
    }
}
