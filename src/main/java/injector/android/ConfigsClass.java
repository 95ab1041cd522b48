/*
 * Mutable holder pairing a class name string with a parameter array; setParams returns the same
 * instance so calls can be chained after it.
 */
package injector.android;

public class ConfigsClass {
    public String configsClass;
    public Object[] params;

    public String getConfigsClass() {
        return configsClass;
    }

    public void setConfigsClass(String configClass) {
        this.configsClass = configClass;
    }

    public Object[] getParams() {
        return params;
    }

    public ConfigsClass setParams(Object[] params) {
        this.params = params;
        return this;
    }
}
