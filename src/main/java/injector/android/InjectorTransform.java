/*
 * Android Gradle transform named injector that takes class files from the whole project. On each
 * run it builds InjectorTransformProxy from the invocation's context, inputs, output provider and
 * incremental flag, together with the extension and project kept from construction.
 */
package injector.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import java.io.IOException;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Hands each run of the task transformClassesWithInjectorFor(Variant) to
 * InjectorTransformProxy.
 */
public class InjectorTransform extends Transform {
    /**
     * Captured when the plugin registers the transform and read only in transform.
     */
    private final Project mProject;
    private final ConfigsClass mConfigsClass;
    private final AppExtension mAndroid;

    public InjectorTransform(Project project, ConfigsClass configsClass, AppExtension android) {
        mProject = project;
        mConfigsClass = configsClass;
        mAndroid = android;
    }

    @Override
    public String getName() {
        return "injector";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    /**
     * The five scopes that InjectorScope names.
     */
    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Allows incremental runs; each run's own invocation still says whether it is one.
        return true;
    }

    @Override
    public void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        // The android extension is asked for its boot class path at run time, not at construction.
        new InjectorTransformProxy(invocation.getContext(), invocation.getInputs(), invocation.getOutputProvider(),
                invocation.isIncremental(), mConfigsClass, mProject).transform(mAndroid.getBootClasspath());
    }
}
