/*
 * Copies the transform inputs to the output provider and hands the copies out as injection
 * targets. Each directory and jar input location is added to the shared origin set. A full build
 * copies every input whole, while an incremental build copies only added or changed content and
 * deletes removed content. Each copied file or directory goes through addFile, which puts it in
 * the target set of every wrapper whose target scopes include all of the input's scopes.
 */
package injector.android.handler;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.utils.FileUtils;

import injector.android.InjectUtil;
import injector.android.InjectorConfigWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.internal.hash.HashUtil;

public class InputFilter {

    private Set<InjectorConfigWrapper> mInjectorConfigWrappers;
    /**
     * The constructor replaces this with the caller's set, so additions made here are visible to
     * the caller.
     */
    private Set<File> mOriginFiles = new HashSet<>();

    public InputFilter(Set<InjectorConfigWrapper> injectorConfigWrappers, Set<File> originFiles) {
        this.mInjectorConfigWrappers = injectorConfigWrappers;
        this.mOriginFiles = originFiles;
    }

    public void filter(Collection<TransformInput> inputs, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException {
        for (TransformInput input : inputs) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                // The source location, not the copy, is recorded as an origin file.
                mOriginFiles.add(directoryInput.getFile());
                File dest = outputProvider.getContentLocation(directoryInput.getName(), directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                if (isIncremental) {
                    // An incremental directory is handled file by file from its change map; a full
                    // build copies the whole tree and registers the output directory itself as a
                    // single target.
                    handleTargetDirForIncremental(directoryInput, dest);
                } else {
                    FileUtils.copyDirectory(directoryInput.getFile(), dest);
                    addFile(dest, directoryInput.getScopes());
                }
            }
            for (JarInput jarInput : input.getJarInputs()) {
                mOriginFiles.add(jarInput.getFile());
                String jarName = jarInput.getName();
                // The MD5 of the input's absolute path keeps same-named jars apart: "classes.jar"
                // becomes "classes_" followed by the hex digest, and a name without .jar keeps its
                // full text before the suffix.
                String hexName = HashUtil.createHash(jarInput.getFile().getAbsolutePath(), "MD5").asHexString();
                if (jarName.endsWith(".jar")) {
                    jarName = jarName.substring(0, jarName.length() - 4);
                }
                jarName = jarName + "_" + hexName;
                File dest = outputProvider.getContentLocation(jarName, jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                // The output's parent directory is created before any copy into it.
                dest.getParentFile().mkdirs();
                if (isIncremental) {
                    Status status = jarInput.getStatus();
                    // Other statuses, such as NOTCHANGED, do nothing: the earlier output stays,
                    // and the jar is not a target in this run.
                    switch (status) {
                        case ADDED:
                        case CHANGED:
                            FileUtils.copyFile(jarInput.getFile(), dest);
                            addFile(dest, jarInput.getScopes());
                            break;
                        case REMOVED:
                            dest.delete();
                            break;
                    }
                } else {
                    FileUtils.copyFile(jarInput.getFile(), dest);
                    addFile(dest, jarInput.getScopes());
                }

            }
        }
    }

    private void handleTargetDirForIncremental(DirectoryInput directoryInput, File dest) throws IOException {
        String srcDirPath = directoryInput.getFile().getAbsolutePath();
        // A null or empty change map means nothing is copied, deleted or assigned for this
        // directory.
        Map<File, Status> changedFiles = directoryInput.getChangedFiles();
        if (changedFiles != null && changedFiles.size() > 0) {
            for (Map.Entry<File, Status> changedFile : changedFiles.entrySet()) {
                InjectUtil.log("(DIR) changed status: " + changedFile.getValue().toString() + "  file: " + changedFile.getKey().getAbsolutePath());
                File key = changedFile.getKey();
                Status status = changedFile.getValue();
                String filePathSrc = key.getAbsolutePath();
                // The relative path comes from removing the source directory path:
                // "/in/classes/com/Foo.class" under "/in/classes" gives "/com/Foo.class", which
                // new File resolves as dest/com/Foo.class.
                String filePathCommon = filePathSrc.replace(srcDirPath, "");
                File destFile = new File(dest, filePathCommon);
                switch (status) {
                    case ADDED:
                        // Added directories are only created and not registered as targets; added
                        // files are copied and registered one by one.
                        if (key.isDirectory()) {
                            if (!destFile.exists()) {
                                destFile.mkdirs();
                            }
                        } else {
                            File parent = destFile.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                            FileUtils.copyFile(key, destFile);
                            addFile(destFile, directoryInput.getScopes());
                        }
                        break;
                    case CHANGED:
                        // A path that is already a directory in the output needs no copy;
                        // otherwise the changed file overwrites its copy and becomes a target.
                        if (destFile.isDirectory()) {
                            if (!destFile.exists()) {
                                destFile.mkdirs();
                            }
                        } else {
                            FileUtils.copyFile(key, destFile);
                            addFile(destFile, directoryInput.getScopes());
                        }
                        break;
                    case REMOVED:
                        // A removed directory has its contents cleared, and the directory itself
                        // is left in place.
                        if (destFile.isDirectory()) {
                            FileUtils.deleteDirectoryContents(destFile);
                        } else {
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each wrapper's file set is created on first use, so a wrapper that never matches keeps a
     * null target set, which the proxy treats like an empty one.
     */
    public void addFile(File file, Set<? super QualifiedContent.Scope> scopes) {
        for (InjectorConfigWrapper configWrapper : mInjectorConfigWrappers) {
            /**
             * Set.containsAll(Set) 判断左侧集合是否包含右侧集合的所有元素
             */
            if (configWrapper.getTargetScopes().containsAll(scopes)) {
                Set<File> files = configWrapper.getTargetFiles();
                if (files == null) {
                    files = new HashSet<>();
                    configWrapper.setTargetFiles(files);
                }
                files.add(file);
            }

        }
    }

}
