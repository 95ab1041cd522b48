/*
 * Javassist class path over a folder: a dotted class name maps to a file under it, which is opened
 * as a stream or returned as a file URL.
 */
package injector.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javassist.ClassPath;
import javassist.NotFoundException;

/**
 * Serves class files from a directory of compiled classes, e.g. com.a.B from <dir>/com/a/B.class.
 */
public class DirClassPath implements ClassPath {
    private final String mDirectory;

    public DirClassPath(String directory) {
        mDirectory = directory;
    }

    private File classFile(String className) {
        // For example, sample.app.A in /out becomes /out/sample/app/A.class; a nested class keeps
        // its $ in the file name.
        return new File(mDirectory, className.replace('.', File.separatorChar) + ".class");
    }

    @Override
    public InputStream openClassfile(String className) throws NotFoundException {
        File file = classFile(className);
        try {
            // Null, not an exception, tells the pool the class is absent, so it goes on to its
            // other paths.
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            throw new NotFoundException(className, e);
        }
    }

    @Override
    public URL find(String className) {
        File file = classFile(className);
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
