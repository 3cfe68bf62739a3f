// Stand-in for miuix (top.yukonga.miuix.kmp.icon): the icon set the project reads its icons from.
package top.yukonga.miuix.kmp.icon

object MiuixIcons {
    object Useful
}
