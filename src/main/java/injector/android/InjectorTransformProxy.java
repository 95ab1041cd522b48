/*
 * Runs the code-injection step of an Android build transform. It first scans the transform inputs
 * until a configuration factory class is loaded into a private InjectClassLoader, instantiates
 * that class, and asks it for a set of InjectorConfig entries. For each entry it loads the named
 * config and callback classes plus any precompiled package, builds an InjectManifest, and wraps it
 * together with its target scopes. copyInputs then copies every input to the output and, through
 * InputFilter, fills each wrapper's target files and the shared origin-file set. After that,
 * InjectCodePresenter runs once for each wrapper that has targets.
 */
package injector.android;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;

import injector.android.handler.ClassFinder;
import injector.android.handler.InputFilter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;

public class InjectorTransformProxy {

    private final Project mProject;
    /**
     * Receives class bytes from every ClassFinder below, and is the loader handed to each
     * InjectUtil.createInstance call.
     */
    private final InjectClassLoader mClassLoader;
    private final String mConfigClassName;
    private final Collection<TransformInput> mInputs;
    private final ConfigsClass mConfigClassObj;
    /**
     * Not final because a reinjection check may turn an incremental run into a full one, which
     * copyInputs then honours by wiping the output.
     */
    private boolean isIncremental;
    private final TransformOutputProvider mOutputProvider;
    /**
     * Gets one wrapper per usable config; InputFilter later sets each wrapper's target files.
     */
    private Set<InjectorConfigWrapper> mInjectorConfigWrappers = new HashSet<>();
    /**
     * Shared by reference with InputFilter, which adds every input location; the Android framework
     * files are added afterwards.
     */
    private Set<File> mOriginFiles = new HashSet<>();

    public InjectorTransformProxy(Context context, Collection<TransformInput> inputs, TransformOutputProvider outputProvider, boolean isIncremental, ConfigsClass configClass, Project project) {
        mProject = project;
        mConfigClassName = configClass.getConfigsClass();
        mConfigClassObj = configClass;
        mInputs = inputs;
        mOutputProvider = outputProvider;
        this.isIncremental = isIncremental;
        // The parent is this plugin's own loader; the finders register byte arrays in it with
        // setData.
        mClassLoader = new InjectClassLoader(this.getClass().getClassLoader());
    }

    public void transform(Collection<File> androidFrameworkFiles) throws IOException, TransformException, InterruptedException {
        InjectUtil.log("执行到了代码注入模块");
        InjectUtil.log("isIncremental：" + isIncremental);
        InjectUtil.log("configsClass：" + mConfigClassName);
        long start = System.currentTimeMillis();
        // Set to true once the factory class has been found, which ends the search below.
        boolean find = false;
        // 首先得到InjectorConfigWrapper 集合
        // 1.1 创建出配置类的加载器，用来加载class
        Set<String> className = new HashSet<>();
        // Only the factory class is sought here, with no package; the finder removes the name from
        // this set once it is loaded, and that is what makes load report true.
        className.add(mConfigClassName);
        ClassFinder configClassLoader = new ClassFinder(mClassLoader, className);
        // Labelled so that a hit in either inner loop ends the scan of all inputs. Directory
        // inputs are tried before the jar inputs of the same TransformInput, and the jars are
        // skipped when a directory already held the class.
        configFor:
        for (TransformInput input : mInputs) {
            // 1.2 加载工厂类
            for (DirectoryInput dirInput : input.getDirectoryInputs()) {
                if (find) {
                    break configFor;
                }
                find = configClassLoader.load(dirInput);
            }
            if (!find) {
                for (JarInput jarInput : input.getJarInputs()) {
                    if (find) {
                        break configFor;
                    }
                    find = configClassLoader.load(jarInput);
                }
            }
            if (find) {
                break configFor;
            }
        }
        // 2.1 创建configs 集合
        IConfigFactory factory = (IConfigFactory) InjectUtil.createInstance(mClassLoader, mConfigClassName);
        // null means the factory class could not be instantiated, so no config is built and
        // nothing is injected; the inputs are still copied to the output.
        if (factory == null) {
            InjectUtil.log("查找配置信息工厂类失败，请检查该类是否放在主工程，以及类路径的正确性");
            copyInputs();
        } else {
            // The factory receives the parameters held by the ConfigsClass object.
            Set<InjectorConfig> configs = factory.createConfigs(mConfigClassObj.getParams());
            if (configs == null || configs.isEmpty()) {
                InjectUtil.log("配置集合为空，请检查工厂类的实现");
                copyInputs();
            } else {
                for (InjectorConfig config : configs) {
                    // Both the config class and the callback class must be loaded before they can
                    // be instantiated below.
                    Set<String> configClassName = new HashSet<>();
                    configClassName.add(config.getConfigClassName());
                    configClassName.add(config.getCallbackClassName());
                    Set<String> packageName = new HashSet<>();
                    // A null or empty compile package means only the two class names are searched;
                    // otherwise every class whose name contains that package is loaded too.
                    if (!"".equals(config.getCompilePackage()) && config.getCompilePackage() != null) {
                        packageName.add(config.getCompilePackage());
                    }
                    // Only inputs carrying this scope are searched for the config's classes, so a
                    // class living in an input of another scope is not loaded.
                    QualifiedContent.Scope scope = InjectUtil.convert(config.getInjectorScope());
                    // A fresh finder for each config; its load results are ignored, so every
                    // in-scope input is scanned even after all names are found.
                    ClassFinder finder = new ClassFinder(mClassLoader, configClassName, packageName);
                    for (TransformInput input : mInputs) {
                        // 装载配置类，用来得到配置信息
                        for (DirectoryInput dirInput : input.getDirectoryInputs()) {
                            if (dirInput.getScopes().contains(scope)) {
                                finder.load(dirInput);
                            }
                        }
                        for (JarInput jarInput : input.getJarInputs()) {
                            if (jarInput.getScopes().contains(scope)) {
                                finder.load(jarInput);
                            }
                        }

                    }

                    InjectManifest manifest;
                    try {
                        // Any failure here skips this config, so it gets no wrapper and injects
                        // nothing; this includes a null instance, which makes the next call throw,
                        // or a failed cast.
                        IInjectorFactory factoryConfig = (IInjectorFactory) InjectUtil.createInstance(mClassLoader, config.getConfigClassName());
                        manifest = new InjectManifest();
                        manifest.includePackage = InjectUtil.formatPaths(new HashSet<String>(), factoryConfig.createIncludePackageConfig());
                        manifest.excludeClass = InjectUtil.formatPaths(new HashSet<String>(), factoryConfig.createExcludeClassConfig());
                        manifest.excludePackage = InjectUtil.formatPaths(new HashSet<String>(), factoryConfig.createExcludePackageConfig());
                        manifest.injectCallback = (IInjectCallback) InjectUtil.createInstance(mClassLoader, config.getCallbackClassName());
                    } catch (Exception e) {
                        InjectUtil.log("配置信息获取失败");
                        e.printStackTrace();
                        continue;
                    }
                    // In InputFilter.addFile, these scopes decide which copied files this wrapper
                    // receives as injection targets.
                    Set<QualifiedContent.Scope> scopes = new HashSet<>();
                    for (String scopeStr : config.getTargetScopes()) {
                        scopes.add(InjectUtil.convert(scopeStr));
                    }
                    InjectorConfigWrapper injectorConfigWrapper = new InjectorConfigWrapper();
                    injectorConfigWrapper.setInjectorConfig(config);
                    injectorConfigWrapper.setManifest(manifest);
                    injectorConfigWrapper.setTargetScopes(scopes);
                    mInjectorConfigWrappers.add(injectorConfigWrapper);
                }
                InjectUtil.log("完成配置的获取，耗时： " + (System.currentTimeMillis() - start));
                // Must run before copyInputs, which reads the flag. If reinjection is needed the
                // run becomes a full one: the output is wiped and every input is copied and
                // assigned to wrappers.
                if (isIncremental) {
                    isIncremental = !InjectUtil.needReInject(mConfigClassName, mInjectorConfigWrappers, mInputs);
                }

                // 筛选器，计算要进行注入操作的文件
                long startFilter = System.currentTimeMillis();
                // Runs only after all wrappers exist, because InputFilter assigns target files to
                // the wrappers present at that moment.
                copyInputs();
                InjectUtil.log("移动文件耗时：" + (System.currentTimeMillis() - startFilter));

                // 将安卓api所有的文件也添加到，这样才能解析所有文件
                mOriginFiles.addAll(androidFrameworkFiles);

                // 用来处理代码注入
                try {
                    long startT = System.currentTimeMillis();
                    InjectUtil.log("开始注入代码");
                    for (InjectorConfigWrapper configWrapper : mInjectorConfigWrappers) {
                        long start2 = System.currentTimeMillis();
                        // A wrapper whose scopes matched no copied file is skipped, for example in
                        // an incremental run where nothing it covers changed.
                        if (configWrapper.getTargetFiles() != null && !configWrapper.getTargetFiles().isEmpty()) {
                            new InjectCodePresenter(mOriginFiles, configWrapper.getTargetFiles(), configWrapper.getManifest()).inject();
                            InjectUtil.log(configWrapper.getInjectorConfig().getCallbackClassName() + "  " + (System.currentTimeMillis() - start2));
                        } else {
                            InjectUtil.log("注入目标为空：" + configWrapper.getInjectorConfig().getCallbackClassName());
                        }
                    }
                    InjectUtil.log("注入代码耗时： " + (System.currentTimeMillis() - startT));
                } catch (Exception e) {
                    // Any injection error aborts the whole transform as a TransformException.
                    throw new TransformException(e);
                }
            }
        }

        InjectUtil.log("注入代码插件一共耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * Copies the inputs to the output. Fills mOriginFiles with every input location and each
     * wrapper's target set with the copied files it matches; with no wrapper, nothing is injected.
     */
    private void copyInputs() throws IOException {
        // In a full build the previous outputs are removed first, so content from inputs that no
        // longer exist does not remain.
        if (!isIncremental) {
            mOutputProvider.deleteAll();
        }
        // A new filter is created on each call, working on this object's wrapper and origin sets
        // so that its results land in them.
        InputFilter filter = new InputFilter(mInjectorConfigWrappers, mOriginFiles);
        filter.filter(mInputs, mOutputProvider, isIncremental);
    }
}
