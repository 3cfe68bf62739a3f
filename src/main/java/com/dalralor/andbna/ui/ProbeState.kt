/*
 * The three probe outcomes (not tested, passed, failed), each with a Chinese display label.
 */
package com.dalralor.andbna.ui

internal enum class ProbeState(val label: String) {
    NOT_TESTED("未检测"),
    PASS("通过"),
    FAIL("未通过");
}
