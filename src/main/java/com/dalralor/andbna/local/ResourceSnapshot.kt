package com.dalralor.andbna.local

/**
 * Every field has a default, so ResourceSnapshot() leaves nullable readings null and MB totals
 * zero.
 */
data class ResourceSnapshot(
    /** CPU usage in percent, or null if unknown. */
    val cpuPct: Int? = null,
    val cpuIsApp: Boolean = false,
    /** % of total RAM in use. */
    val memPct: Int? = null,
    val memUsedMb: Long = 0,
    val memTotalMb: Long = 0,
    /** Proportional set size of the bot (MB). */
    val botPssMb: Int? = null,
    /** Resident set size of the proxy (MB). */
    val proxyRssMb: Int? = null,
)
