// Stand-in for miuix (top.yukonga.miuix.kmp.nav.transition): what an entry's metadata may carry
// for NavDisplay, its transition and its swipe-to-dismiss direction.
package top.yukonga.miuix.kmp.nav.transition

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition

class NavTransition(val enter: EnterTransition, val exit: ExitTransition)

/** None turns swipe-to-dismiss off for an entry; without a direction an entry is swiped away to the end. */
enum class NavSwipeDirection { None }
