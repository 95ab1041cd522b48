/*
 * Contract that turns any caller-supplied parameters into a set of injector configurations.
 */
package injector.android;

import java.util.Set;

public interface IConfigFactory {

    Set<InjectorConfig> createConfigs(Object... params);
}
