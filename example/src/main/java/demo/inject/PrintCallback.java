/*
 * Rewrites the declared methods of each class passed in, constructors aside, so that each method
 * logs its class and method name first.
 */
package demo.inject;

import injector.android.IInjectCallback;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * Prints "injected: Class.method" at the start of each method.
 */
public class PrintCallback implements IInjectCallback {
    @Override
    public void onInjectClass(CtClass ctClass) {
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            try {
                method.insertBefore("System.out.println(\"injected: " + ctClass.getName() + "." + method.getName() + "\");");
            } catch (CannotCompileException e) {
                // Rethrown unchecked, so bad inserted source stops the callback at that method.
                throw new IllegalStateException(e);
            }
        }
    }
}
