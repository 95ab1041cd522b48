/*
 * Javassist class path over one jar: the constructor opens the jar once, and each lookup maps a
 * dotted class name to an entry, returning either a stream from the open jar or a jar: URL.
 */
package injector.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.ClassPath;
import javassist.NotFoundException;

/**
 * Serves class files from a jar, e.g. com.a.B from its entry com/a/B.class. The jar stays open
 * while the class pool uses it.
 */
public class JarClassPath implements ClassPath {
    private final String mJarPath;
    private final JarFile mJarFile;

    public JarClassPath(String jarPath) throws NotFoundException {
        mJarPath = jarPath;
        try {
            mJarFile = new JarFile(jarPath);
        } catch (IOException e) {
            // A missing or unreadable jar fails construction as NotFoundException, the same type
            // the class path lookups throw.
            throw new NotFoundException(jarPath, e);
        }
    }

    private JarEntry classEntry(String className) {
        // Entry names always use '/', on any platform.
        return mJarFile.getJarEntry(className.replace('.', '/') + ".class");
    }

    @Override
    public InputStream openClassfile(String className) throws NotFoundException {
        JarEntry entry = classEntry(className);
        try {
            return entry == null ? null : mJarFile.getInputStream(entry);
        } catch (IOException e) {
            throw new NotFoundException(className, e);
        }
    }

    @Override
    public URL find(String className) {
        JarEntry entry = classEntry(className);
        try {
            // For example jar:file:/in/lib.jar!/com/a/B.class, joined from the jar's file URL and
            // the entry name.
            return entry == null ? null : new URL("jar:" + new File(mJarPath).toURI().toURL() + "!/" + entry.getName());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
