package com.dalralor.andbna.ui

import com.dalralor.andbna.local.RootHost

object RootStats {

    // One root shell call; its output sections are separated by "@@":
    // meminfo, loadavg, core count and (optionally) the thermal zone reading.
    fun read(): List<Pair<String, String>> {
        // Thermal errors are discarded, so a missing zone only leaves the last section empty.
        val r = RootHost.sh(
            "cat /proc/meminfo; echo '@@'; cat /proc/loadavg; echo '@@'; nproc; echo '@@'; cat /sys/class/thermal/thermal_zone0/temp 2>/dev/null",
            6000L
        )
        // A failed shell call yields an empty list rather than partial stats.
        if (!r.ok) {
            return emptyList()
        }
        val split = r.out.split("@@")
        // Memory, load and cores are required; the temperature section is optional.
        if (split.size < 3) {
            return emptyList()
        }
        val arrayList = ArrayList<Pair<String, String>>()
        val memInfo = split[0]
        val total = memInfo.lineSequence()
            .firstOrNull { it.startsWith("MemTotal:") }
            ?.filter { it.isDigit() }
            ?.toLongOrNull()
        val available = memInfo.lineSequence()
            .firstOrNull { it.startsWith("MemAvailable:") }
            ?.filter { it.isDigit() }
            ?.toLongOrNull()
        // Both lines must parse, and total must be positive so the division cannot be by zero.
        if (total != null && available != null && total > 0L) {
            val used = total - available
            // For example, total 8000000 kB and available 2000000 kB give used 6000000 and 75%.
            val percent = (100L * used / total).toInt()
            arrayList.add("内存" to formatGb(used) + " / " + formatGb(total) + "（" + percent + "%）")
            arrayList.add("可用" to formatGb(available))
        }
        // Keeps the first three loadavg fields: the 1, 5 and 15 minute averages.
        val listTake = split[1].trim().split(" ").take(3)
        if (listTake.size == 3) {
            arrayList.add("负载" to listTake.joinToString(" / "))
        }
        val intOrNull = split[2].trim().toIntOrNull()
        if (intOrNull != null) {
            arrayList.add("CPU" to "$intOrNull 核")
        }
        val str3 = split.getOrNull(3)
        if (str3 != null) {
            val longOrNull = str3.trim().toLongOrNull()
            if (longOrNull != null) {
                // Reading is in millidegrees Celsius; implausible values are skipped.
                if (longOrNull in 1000L until 150001L) {
                    arrayList.add("温度" to "%.1f ℃".format(longOrNull / 1000.0))
                }
            }
        }
        return arrayList
    }

    /**
     * Input is in kB, so 8388608 kB gives "8.0 GB".
     */
    private fun formatGb(kb: Long): String = "%.1f GB".format(kb / 1024.0 / 1024.0)
}
