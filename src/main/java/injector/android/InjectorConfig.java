/*
 * Describes one injector: the class names of its config and its callback, its own scope string,
 * the scope strings it targets and an optional compile package. Both constructors are private and
 * there are no setters, so instances come only from the nested Builder. The Builder passes on
 * whatever fields were set and leaves the rest null.
 */
package injector.android;

import java.util.Arrays;

public class InjectorConfig {

    private String configClassName;

    private String callbackClassName;

    /**
     * A string of the InjectorScope kind; InjectUtil.convert turns such strings into transform
     * scopes.
     */
    private String injectorScope;

    private String[] targetScopes;

    /**
     * May be null; needReInject tests it for null before matching, unlike the two class names.
     */
    private String compilePackage;


    private InjectorConfig(String configClassName, String callbackClassName,
                           String injectorScope, String[] targetScopes, String compilePackage) {
        this.configClassName = configClassName;
        this.callbackClassName = callbackClassName;
        this.injectorScope = injectorScope;
        this.targetScopes = targetScopes;
        this.compilePackage = compilePackage;
    }

    private InjectorConfig() {
    }

    public String getConfigClassName() {
        return configClassName;
    }

    public String getCallbackClassName() {
        return callbackClassName;
    }

    public String getInjectorScope() {
        return injectorScope;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it also changes this
     * config.
     */
    public String[] getTargetScopes() {
        return targetScopes;
    }

    public String getCompilePackage() {
        return compilePackage;
    }

    @Override
    public String toString() {
        // Multi-line summary; a null targetScopes prints as null instead of going through
        // Arrays.toString.
        return "configClassName: " + configClassName +
                "\ncallbackClassName: " + callbackClassName +
                "\ninjectorScope: " + injectorScope +
                "\ntargetScopes: " + (targetScopes == null ? null : Arrays.toString(targetScopes)) +
                "\ncompilePackage: " + compilePackage;
    }

    public static class Builder {

        private String configClassName;

        private String callbackClassName;

        private String injectorScope;

        private String[] targetScopes;

        private String compilePackage;

        public Builder setConfigClassName(String configClassName) {
            this.configClassName = configClassName;
            return this;
        }

        public Builder setCallbackClassName(String callbackClassName) {
            this.callbackClassName = callbackClassName;
            return this;
        }

        public Builder setInjectorScope(String injectorScope) {
            this.injectorScope = injectorScope;
            return this;
        }

        /**
         * When an array is passed directly to the varargs, the builder keeps that same array
         * reference.
         */
        public Builder setTargetScopes(String... targetScopes) {
            this.targetScopes = targetScopes;
            return this;
        }

        public Builder setCompilePackage(String compilePackage) {
            this.compilePackage = compilePackage;
            return this;
        }

        /**
         * No field is validated, so any field that was not set is null in the built config.
         */
        public InjectorConfig build() {
            return new InjectorConfig(configClassName,
                    callbackClassName,
                    injectorScope,
                    targetScopes,
                    compilePackage);
        }
    }
}
