// Stand-in for Chaquopy's com.chaquo.python.PyException: a Python exception raised in the python3
// process, carried to the Java caller with its message.
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
