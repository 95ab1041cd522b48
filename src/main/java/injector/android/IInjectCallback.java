/*
 * Receives each Javassist class chosen for rewriting, before its bytecode is written back.
 */
package injector.android;

import javassist.CtClass;

public interface IInjectCallback {

    void onInjectClass( CtClass ctClass);
}
