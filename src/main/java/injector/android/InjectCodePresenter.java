/*
 * Rewrites compiled classes in place. It builds a Javassist class pool from the assist paths, then
 * walks every target path, passes each eligible class to the manifest's callback and writes the
 * resulting bytecode back over the original class file or jar entry. Eligibility comes from the
 * manifest's include, exclude and class lists together with InjectUtil's resource-class filter.
 * inject is the entry point because it builds the pool that every later step reads; the private
 * steps would find a null pool without it.
 */
package injector.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class InjectCodePresenter {
    /**
     * Locations (directories or jars) used only to resolve types while compiling; they are not
     * rewritten.
     */
    private final Set<File> mAssistPaths;
    /**
     * Targets that are rewritten; each may be a directory, a jar or a single class file.
     */
    private final Set<File> mAllPaths;
    private final InjectManifest mManifest;
    /**
     * Created by buildClassPool and stays null until inject runs.
     */
    private ClassPool mClassPool;

    public InjectCodePresenter(Set<File> assistPaths, Set<File> allPaths, InjectManifest manifest) {
        this.mAssistPaths = assistPaths;
        this.mAllPaths = allPaths;
        this.mManifest = manifest;
    }

    public void inject() throws IOException, CannotCompileException {
        // Without a manifest or callback there is nothing to apply, so the method logs which one
        // is missing and returns before building the pool or touching any file.
        if (mManifest == null || mManifest.injectCallback == null) {
            if (mManifest == null) {
                InjectUtil.log("mManifest is null");
            } else {
                InjectUtil.log("inject callback is null");
            }
            return;
        }
        buildClassPool(mAssistPaths);
        performInject();
    }

    private void buildClassPool(Set<File> assistPaths) {
        // ClassPool(true) also appends the system class path, so platform types resolve alongside
        // the assist paths.
        mClassPool = new ClassPool(true);
        // doPruning is a static Javassist flag, so it affects every ClassPool in the process and
        // lets class details be discarded after toBytecode.
        ClassPool.doPruning = true;
        // Missing paths are skipped, and any non-directory is treated as a jar; a jar that cannot
        // be opened is printed and left out instead of failing the whole run.
        assistPaths.stream().filter(File::exists).forEach(file -> {
            if (file.isDirectory()) {
                mClassPool.appendClassPath(new DirClassPath(file.getAbsolutePath()));
            } else {
                try {
                    mClassPool.appendClassPath(new JarClassPath(file.getAbsolutePath()));
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void performInject()
            throws IOException, CannotCompileException {
        for (File file : mAllPaths) {
            injectCode(file);
        }
    }

    private void injectCode(File file)
            throws IOException, CannotCompileException {
        // A null entry is only reported, and performInject carries on with the remaining paths.
        if (null != file) {
            String filePath = file.getAbsolutePath();
            //按目录、jar、单个class文件分别处理
            if (file.isDirectory()) {
                injectForDir(file);
            } else if (filePath.endsWith(".jar")) {
                injectForJar(file);
            } else {
                injectForClass(file);
            }
        } else {
            System.out.println("file not exit <<<<");
        }
    }

    private void injectForJar(File file) throws IOException, CannotCompileException {
        JarFile jarFile = null;
        JarOutputStream output = null;
        FileOutputStream outputStream = null;
        try {
            jarFile = new JarFile(file);
            //得到jar中的所有文件，包括目录文件，枚举类型，遍历所有目录及文件
            Enumeration<JarEntry> enumeration = jarFile.entries();
            //新的文件；
            File tempOutJar = new File(file.getParent(), file.getName() + ".tmp");
            outputStream = new FileOutputStream(tempOutJar);
            output = new JarOutputStream(outputStream);
            while (enumeration.hasMoreElements()) {
                JarEntry entry = enumeration.nextElement();
                String entryName = entry.getName();
                // The new ZipEntry carries only the name, so the output entry gets default
                // compression and timestamp rather than the source entry's.
                ZipEntry zipEntry = new ZipEntry(entryName);
                InputStream inputStream = jarFile.getInputStream(entry);
                output.putNextEntry(zipEntry);
                // Eligible class entries are parsed, passed through the callback and
                // re-serialised; every other entry, including directories and resources, is copied
                // byte for byte.
                if (shouldInjectFileClass(entryName)) {
                    CtClass ctClass = mClassPool.makeClass(inputStream);
                    byte[] bytes = injectClass(ctClass);
                    output.write(bytes);
                } else {
                    output.write(loadClassData(inputStream));
                }
                output.closeEntry();
            }
            // Both handles are closed before the swap so the original can be deleted and the temp
            // file renamed; the finally block closes them again and ignores errors.
            output.close();
            jarFile.close();
            //删除原有jar文件
            if (file.exists()) {
                file.delete();
            }
            //重命名
            tempOutJar.renameTo(file);
            // A temp file still present here means the rename did not take place, and it is
            // removed.
            if (tempOutJar.exists()) {
                tempOutJar.delete();
            }
        } finally {
            if (null != jarFile) {
                try {
                    jarFile.close();
                } catch (Exception e) {

                }
            }
            if (null != output) {
                try {
                    output.close();
                } catch (Exception e) {

                }
            }
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * The callback mutates the class first; toBytecode then freezes the CtClass in Javassist, so
     * it cannot be modified again after this call.
     */
    private byte[] injectClass(CtClass cc) throws IOException, CannotCompileException {
        mManifest.injectCallback.onInjectClass( cc);
        return cc.toBytecode();
    }

    /**
     * Returns the parsed class only when it is an ordinary class. Parse failures are printed and
     * give null, as do interfaces, annotations, enums and arrays, so those files stay untouched.
     * The jar path does not use this check, so there every eligible entry reaches the callback.
     */
    private CtClass canInjectCode(InputStream inputStream) throws IOException {

        CtClass cc = null;
        try {
            cc = mClassPool.makeClass(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (cc.isInterface() || cc.isAnnotation() || cc.isEnum() || cc.isArray()) {

            return null;
        }
        return cc;
    }

    private void injectForDir(File dirFile) throws IOException, CannotCompileException {
        // listFiles gives null when the directory cannot be read, and that directory is then
        // skipped.
        File[] files = dirFile.listFiles();
        if (files == null) {
            return;
        }
        // Recursion covers nested package directories; each plain file goes to injectForClass,
        // whose name filter drops non-class files.
        for (File file : files) {
            if (file.isDirectory()) {
                injectForDir(file);
            } else {
                injectForClass(file);
            }
        }
    }

    private void injectForClass(File file)
            throws IOException, CannotCompileException {
        String filePath = file.getAbsolutePath();
        // The absolute path is matched against the filter strings, so those strings must be in
        // separator form, as formatPaths produces.
        if (shouldInjectFileClass(filePath)) {
            injectClass(file);
        }
    }

    private void injectClass(File file)
            throws IOException, CannotCompileException {
        // Output goes to a sibling .opt file, e.g. Foo.class to Foo.class.opt, which is renamed
        // over the original once written.
        File optClass = new File(file.getParent(), file.getName() + ".opt");
        FileInputStream inputStream = new FileInputStream(file);
        CtClass cc = canInjectCode(inputStream);
        // Skipped classes keep their original file unchanged.
        if (cc == null) {
            inputStream.close();
            return;
        }
        byte[] bytes = injectClass(cc);

        //写入临时文件后替换原始class文件
        FileOutputStream outputStream = new FileOutputStream(optClass);
        outputStream.write(bytes);
        inputStream.close();
        outputStream.close();
        if (file.exists()) {
            file.delete();
        }
        optClass.renameTo(file);
    }

    /**
     * Copies one byte at a time until the end of the stream; the stream itself is left open.
     */
    private byte[] loadClassData(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int ch;
        while ((ch = inputStream.read()) != -1) {
            byteArrayOutputStream.write(ch);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * A path qualifies when it is a non-resource .class file, matches an include entry if any
     * includes are given, and contains no excluded package or class string. Example: with includes
     * {com/app} and excludes {com/app/test}, .../com/app/Main.class qualifies but
     * .../com/app/test/T.class does not. A null or empty include set places no restriction.
     */
    private boolean shouldInjectFileClass(String path) {
        if (InjectUtil.skipThisClassForFile(path)) {
            return false;
        }
        return !((mManifest.includePackage != null && !mManifest.includePackage.isEmpty() && !InjectUtil.isIncluded(path, mManifest.includePackage))
                || InjectUtil.isExcluded(path, mManifest.excludePackage, mManifest.excludeClass));
    }
}
