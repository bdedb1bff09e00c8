/*
 * Evaluates JavaScript with Rhino for tests. page builds a scope whose window is the global object
 * and runs the fakes, then each posted script in order; run and num evaluate more code in that
 * scope afterwards.
 */
package com.dornenex.sdk.utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.util.List;

/** Runs posted scripts in Rhino, in a page whose window is the global object. */
final class Rhino {

    private Rhino() {}

    /** A page with the given fakes, after the posted scripts ran in it in order. */
    static Scriptable page(String fakes, List<String> posted) {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // window=this lets scripts written for browsers reach globals as window.x, such as
            // window.__lfSpeed.
            run(scope, "var window=this;" + fakes);
            for (String s : posted) run(scope, s);
            return scope;
        } finally {
            Context.exit();
        }
    }

    static Object run(Scriptable scope, String js) {
        Context cx = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of compiling it to bytecode.
            cx.setOptimizationLevel(-1);
            return cx.evaluateString(scope, js, "posted", 1, null);
        } finally {
            Context.exit();
        }
    }

    static double num(Scriptable scope, String js) {
        return Context.toNumber(run(scope, js));
    }
}
