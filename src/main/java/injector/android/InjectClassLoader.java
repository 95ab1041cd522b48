/*
 * Class loader that defines classes from byte arrays registered by name with setData. Bytes must
 * be registered before findClass is asked for that name, or a ClassNotFoundException results.
 */
package injector.android;

import java.util.HashMap;
import java.util.Map;

public class InjectClassLoader extends ClassLoader {
    Map<String, byte[]> map = new HashMap<>();
    public void setData(String name, byte[] data) {
        map.put(name, data);
    }

    public InjectClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public Class findClass(String name) throws ClassNotFoundException {
        Class clazz = findLoadedClass(name);
        if (clazz != null) {
            return clazz;
        }
        ClassLoader parent = getParent();
        // The parent is tried before the registered bytes, so a registered name the parent already
        // knows is never defined here.
        try {
            clazz = parent.loadClass(name);
        } catch (ClassNotFoundException e) {
            // fall back to the registered bytes below
        }
        if (clazz != null) {
            return clazz;
        }
        byte[] data = map.get(name);
        if (data == null) {
            throw new ClassNotFoundException(name);
        }

        return defineClass(name, data, 0, data.length);
    }
}
