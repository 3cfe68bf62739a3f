// Stand-in for Chaquopy's com.chaquo.python.PyObject (Chaquopy is not served by any registry here).
// A handle on an object living in the python3 process that Python starts; every call goes over
// that process's pipe. Only the members the app calls.
package com.chaquo.python;

import java.lang.ref.Cleaner;

public class PyObject {
    private static final Cleaner CLEANER = Cleaner.create();

    final long id;

    PyObject(long id) {
        this.id = id;
        CLEANER.register(this, () -> Python.release(id));
    }

    /** Calls the attribute with the arguments converted as Chaquopy does; None comes back as null. */
    public PyObject callAttr(String name, Object... args) {
        // Chaquopy takes Kwarg arguments as keyword parameters. This stub passes every argument
        // positionally through encode, which throws on a Kwarg.
        return Python.call(this, name, args);
    }

    /** The Python bool this object is; anything else throws, as in Chaquopy. */
    public boolean toBoolean() {
        return Python.value("bool", this).optBoolean("v");
    }

    /** The Python int this object is; anything else throws, as in Chaquopy. */
    public long toLong() {
        return Python.value("int", this).optLong("v");
    }

    public int toInt() {
        return (int) toLong();
    }

    /** Python's str() of the object. */
    @Override
    public String toString() {
        return Python.value("str", this).optString("v");
    }
}
