/*
 * Locates chosen classes in build inputs and registers their bytes with an InjectClassLoader. A
 * finder is given class names, which must match the end of a dotted path exactly, and package
 * names, which may match anywhere in it. load walks a directory, a jar or a single file, reads
 * each matching class, and passes its bytes to setData under its trimmed name. Found class names
 * are removed from their set and matched packages are recorded, so load returns true once every
 * name has been found and every package has matched at least once.
 */
package injector.android.handler;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;

import injector.android.InjectClassLoader;
import injector.android.InjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassFinder {
    private InjectClassLoader mClassLoader;
    private Set<String> mPackageNames;
    private Set<String> mClassNames;
    /**
     * Holds the distinct package names that have matched at least one class; its size is compared
     * with mPackageNames to tell when the search is complete.
     */
    private Set<String> mSearchedPackages = new HashSet<>();

    public ClassFinder(InjectClassLoader classLoader) {
        this(classLoader, null);
    }

    public ClassFinder(InjectClassLoader classLoader, Set<String> clsNames) {
        this(classLoader, clsNames, null);
    }

    /**
     * The class-name set passed in is used as is, not copied, so the caller's set shrinks as
     * classes are found; null sets become empty ones.
     */
    public ClassFinder(InjectClassLoader classLoader, Set<String> clsNames, Set<String> packageNames) {
        mClassLoader = classLoader;
        mClassNames = clsNames;
        mPackageNames = packageNames;
        if (clsNames == null) {
            mClassNames = new HashSet<>();
        }
        if (packageNames == null) {
            mPackageNames = new HashSet<>();
        }
        for (String s : mClassNames) {
            InjectUtil.log("ClassFinder: class: " + s);
        }
        for (String s : mPackageNames) {
            InjectUtil.log("ClassFinder: package: " + s);
        }
    }

    public boolean load(DirectoryInput directoryInput) {
        return this.load(directoryInput.getFile());
    }

    /**
     * Scans every directory and jar of all inputs without stopping early; the result only reports
     * whether everything was found.
     */
    public boolean load(Collection<TransformInput> inputs) {
        for (TransformInput input : inputs) {
            for (DirectoryInput dirInput : input.getDirectoryInputs()) {
                load(dirInput);
            }
            for (JarInput jarInput : input.getJarInputs()) {
                load(jarInput.getFile());
            }
        }
        return mClassNames.isEmpty() && mSearchedPackages.size() == mPackageNames.size();
    }

    public boolean load(JarInput jarInput) {
        return this.load(jarInput.getFile());
    }

    public boolean load(File dir) {
        createConfig(dir);
        // True once no class name is left and each package has matched; with both sets empty this
        // is true at once.
        return mClassNames.isEmpty() && mSearchedPackages.size() == mPackageNames.size();
    }

    /**
     * Dispatches by file kind: a directory is walked from an empty dotted path, a name ending in
     * .jar is scanned entry by entry, and anything else is read as a single class file.
     */
    private void createConfig(File dir) {
        if (dir != null) {
            String absolutePath = dir.getAbsolutePath();
            if (dir.isDirectory()) {
                // The root's path is empty, and every string contains the empty string, so the
                // root is always entered when either set has an entry.
                searchForDir(dir, "");
            } else if (absolutePath.endsWith(".jar")) {
                searchForJar(dir);
            } else {
                searchForClass(dir);
            }
        } else {
            System.out.println("file not exit <<<<");
        }
    }

    private void searchForDir(File dirFile, String path) {
        File[] files = dirFile.listFiles();
        if (files == null) {
            return;
        }
        // Only directories whose dotted path, e.g. "com.foo", occurs inside a wanted name, or that
        // contain a wanted package, as "com.foo.sub" does for "com.foo", are entered.
        boolean contain = (!mClassNames.isEmpty() && contains(mClassNames, path))
                || (!mPackageNames.isEmpty() && (contains(mPackageNames, path) || containsItem(mPackageNames, path) != null));
        if (!contain) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Child paths are dotted: the root child "com" stays "com", and "foo" under it
                // becomes "com.foo".
                String name = path;
                if ("".equals(path)) {
                    name = file.getName();
                } else {
                    name = path + "." + file.getName();
                }

                searchForDir(file, name);
            } else {
                // Files are tested one by one against their full absolute path, not against the
                // dotted directory path.
                searchForClass(file);
            }
        }
    }

    private void searchForClass(File file) {
        String path = file.getAbsolutePath();
        // Files that the helper reports as skippable are never read.
        if (!InjectUtil.skipThisClassForFile(path)) {
            searchClass(file);
        }
    }

    private void searchForJar(File file) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            Enumeration<JarEntry> enumeration = jarFile.entries();
            while (enumeration.hasMoreElements()) {
                JarEntry jarEntry = enumeration.nextElement();
                String entryName = jarEntry.getName();
                // An entry such as com/foo/Bar.class is turned into dotted form before matching;
                // entries not ending in .class get null and are skipped.
                String className = InjectUtil.getFileNameNoEx(entryName);
                className = className.replaceAll("/", ".");

                className = entryName.endsWith(".class") ? isNecessaryClass(className) : null;
                if (className != null) {
                    InputStream inputStream = jarFile.getInputStream(jarEntry);
                    loadClass(inputStream, className);
                    try {
                        inputStream.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

            jarFile.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                    jarFile = null;
                } catch (Exception exception) {
                    // skip
                }
            }
        }
    }

    private void searchClass(File file) {
        try {
            String path = file.getAbsolutePath();
            // The whole absolute path becomes dotted, so the leading directories stay part of the
            // string until isNecessaryClass cuts it at the matched name.
            String className = path.replace(File.separator, ".");
            className = InjectUtil.getFileNameNoEx(className);
            className = isNecessaryClass(className);
            if (className != null) {
                FileInputStream fis = new FileInputStream(file);
                loadClass(fis, className);
                try {
                    fis.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 根据类名和包名的集合判断当前类是否是所需要装载的类
     *
     * @param className 完整的类名
     */
    private String isNecessaryClass(String className) {
        boolean result = false;
        if (className != null) {
            // Class names are tried first and need an exact suffix match; they are removed once
            // found. Packages only need to occur somewhere in the name and stay in the set, so
            // every class under them is loaded.
            String name = containsItem(mClassNames, className, true); // 是否包含某个配置类
            if (name != null) {
                result = true;
                // The search starts at the last colon, or at 0 when there is none. For example,
                // "C:.work.com.foo.Bar" with the name "com.foo.Bar" yields "com.foo.Bar".
                className = className.substring(className.indexOf(name, className.lastIndexOf(":")));  // 从匹配项开始截取类名
                InjectUtil.log("找到了配置类: " + className);
            } else {
                name = containsItem(mPackageNames, className);    // 是否包含某个预编译包名
                if (name != null) {
                    result = true;
                    className = className.substring(className.indexOf(name, className.lastIndexOf(":"))); // 从匹配项开始截取类名
                    InjectUtil.log("装载预编译类： " + className);
                    // Recorded so load can tell when each package has matched at least once; being
                    // a set, it keeps repeat matches from counting twice.
                    mSearchedPackages.add(name);
                }
            }
        }
        return result ? className : null;
    }

    /**
     * 加载当前类的数据
     */
    private void loadClass(InputStream inputStream, String name) {
        byte[] data = loadClassData(inputStream);
        // The bytes are stored under the trimmed dotted name worked out by isNecessaryClass.
        mClassLoader.setData(name, data);
    }

    /**
     * Reads the stream one byte at a time until end of stream; a read error leaves the result
     * null.
     */
    private byte[] loadClassData(InputStream inputStream) {

        byte[] data = null;
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            int ch = 0;
            while ((ch = inputStream.read()) != -1) {
                byteOutputStream.write(ch);
            }

            data = byteOutputStream.toByteArray();
        } catch (IOException e) {
            InjectUtil.log("加载类文件错误");
        }
        return data;
    }

    /**
     * True when path is a substring of any name, for example path "com.foo" against the name
     * "com.foo.Bar"; false for an empty set.
     */
    private boolean contains(Set<String> names, String path) {
        boolean result = false;
        for (String s : names) {
            result = s.contains(path);
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * 返回集合中被path包含的一项，不从集合中删除
     */
    private String containsItem(Set<String> names, String s) {
        return containsItem(names, s, false);
    }

    /**
     * 返回集合中被path包含的一项，isName为true时将该项从集合中删除
     */
    private String containsItem(Set<String> names, String path, boolean isName) {
        // Returns the first name that is a substring of path, in HashSet iteration order when
        // several match. A class name must end the path after a '.', so "com.foo.Bar" does not
        // match a path ending in "com.foo.BarImpl".
        String result = null;
        Iterator<String> iterator = names.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            // Packages use a plain substring test, so "com.foo" also matches a path containing
            // "com.foobar".
            if (isName ? path.equals(s) || path.endsWith("." + s) : path.contains(s)) {
                result = s;
                break;
            }
        }
        // Only class names are removed, which shrinks the wanted set towards the empty state that
        // load checks for.
        if (isName && result != null) {
            names.remove(result);
        }
        return result;
    }
}
