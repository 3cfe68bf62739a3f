// Settings of the device stand-ins (stubs/bin: su, dumpsys, am; ShizukuServer): files in the
// directory $STANDIN_STATE (else /tmp/andbna-standin). "root" present = su grants root;
// "shizuku" = Shizuku runs (see ShizukuServer); "deviceidle" = the battery whitelist; "am.log" =
// the start requests am received. Absent settings mean a plain phone: no root, no Shizuku.
package standin

import java.io.File

object DeviceState {
    val dir: File get() = File(System.getenv("STANDIN_STATE") ?: "/tmp/andbna-standin").apply { mkdirs() }

    /** Writes the setting [name] (or removes it when [value] is null). */
    fun set(name: String, value: String?) {
        val f = File(dir, name)
        if (value == null) f.delete() else f.writeText(value)
    }
}
