/*
 * Fixed set of selectable palette colors, each carrying a hex string, a packed ARGB integer and a
 * Chinese display label.
 */
package com.dalralor.andbna.ui

enum class PaletteColor(val hex: String, val argb: Int, val label: String) {
    AUTO("", -16777216, "自动"),
    PINK("#FF8FB1", -28751, "粉色"),
    BLUE("#4C8DFF", -11760129, "蓝色"),
    GREEN("#36D167", -13184665, "绿色"),
    PURPLE("#9B7BFF", -6587393, "紫色"),
    ORANGE("#FF9F43", -24765, "橙色"),
    TEAL("#2BC4C4", -13908796, "青色"),
    RED("#F0564F", -1026481, "红色"),
    GREY("#8A8A8E", -7697778, "灰色");
}
