package com.dalralor.andbna.ui

/** App-level UI style, provided to the composition via [LocalUiMode]. */
enum class UiMode(val value: String, val display: String) {
    Miuix("miuix", "MiuiX"),
    Material("material", "Material");

    companion object {
        val DEFAULT_VALUE = Miuix.value

        /**
         * Only "material" maps to Material. Empty or unknown values map to Miuix.
         */
        fun fromValue(value: String): UiMode {
            return if (value == Material.value) Material else Miuix
        }
    }
}
