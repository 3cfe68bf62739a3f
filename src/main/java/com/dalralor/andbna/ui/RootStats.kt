/*
 * Gathers device stats through one root shell command and turns them into label/value pairs for
 * display. read() splits the output on the @@ markers and parses memory, load, core count and
 * temperature by section position. Each stat is added only when its section parses. A failed
 * command, or fewer than three sections, yields an empty list.
 */
package com.dalralor.andbna.ui

import com.dalralor.andbna.local.RootHost

object RootStats {

    // One root shell call; its output sections are separated by "@@":
    // meminfo, loadavg, core count and (optionally) the thermal zone reading.
    fun read(): List<Pair<String, String>> {
        val r = RootHost.sh(
            "cat /proc/meminfo; echo '@@'; cat /proc/loadavg; echo '@@'; nproc; echo '@@'; cat /sys/class/thermal/thermal_zone0/temp 2>/dev/null",
            6000L
        )
        if (!r.ok) {
            return emptyList()
        }
        val sections = r.out.split("@@")
        if (sections.size < 3) {
            return emptyList()
        }
        val stats = ArrayList<Pair<String, String>>()
        val memInfo = sections[0]
        // Keeps only the digits of the line, so "MemTotal: 8000000 kB" becomes 8000000 (kB).
        val total = memInfo.lineSequence()
            .firstOrNull { it.startsWith("MemTotal:") }
            ?.filter { it.isDigit() }
            ?.toLongOrNull()
        val available = memInfo.lineSequence()
            .firstOrNull { it.startsWith("MemAvailable:") }
            ?.filter { it.isDigit() }
            ?.toLongOrNull()
        if (total != null && available != null && total > 0L) {
            val used = total - available
            // The percentage is truncated by integer division, so 6000000 used of 8000000 gives
            // 75.
            val percent = (100L * used / total).toInt()
            stats.add("内存" to formatGb(used) + " / " + formatGb(total) + "（" + percent + "%）")
            stats.add("可用" to formatGb(available))
        }
        // Takes the first three loadavg fields, splitting on single spaces.
        val loads = sections[1].trim().split(" ").take(3)
        if (loads.size == 3) {
            stats.add("负载" to loads.joinToString(" / "))
        }
        val cores = sections[2].trim().toIntOrNull()
        if (cores != null) {
            stats.add("CPU" to "$cores 核")
        }
        val thermal = sections.getOrNull(3)
        if (thermal != null) {
            val milliC = thermal.trim().toLongOrNull()
            if (milliC != null) {
                // Reading is in millidegrees Celsius; implausible values are skipped.
                if (milliC in 1000L until 150001L) {
                    stats.add("温度" to "%.1f ℃".format(milliC / 1000.0))
                }
            }
        }
        return stats
    }

    /**
     * Converts kB to GB by dividing by 1024 twice, so 8388608 kB prints as "8.0 GB".
     */
    private fun formatGb(kb: Long): String = "%.1f GB".format(kb / 1024.0 / 1024.0)
}
