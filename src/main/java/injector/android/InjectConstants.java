/*
 * Shared mutable set of package names, seeded with two entries when the class is first loaded.
 */
package injector.android;

import java.util.HashSet;
import java.util.Set;

public class InjectConstants {

    public static Set<String> excludePackages = new HashSet<>();

    static {
        excludePackages.add("javassist");
        excludePackages.add("android.support");
    }
}
