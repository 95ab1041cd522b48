package injector.android;

import com.android.build.gradle.AppExtension;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Applied with id "injector" after the Android application plugin: creates the extension
 * "injector" and registers the Transform with the app.
 */
public class InjectorPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        ConfigsClass configsClass = project.getExtensions().create("injector", ConfigsClass.class);
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        android.registerTransform(new InjectorTransform(project, configsClass, android));
    }
}
