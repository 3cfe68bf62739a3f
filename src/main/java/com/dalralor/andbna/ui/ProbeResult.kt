/*
 * Outcome of a probe, with a state plus headline, detail and hint text; the defaults describe an
 * untested probe.
 */
package com.dalralor.andbna.ui

internal class ProbeResult(
    val state: ProbeState = ProbeState.NOT_TESTED,
    val headline: String = "还没检测",
    val detail: String = "",
    val hint: String = "",
)
