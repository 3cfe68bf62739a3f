/*
 * Material-styled grouped lists. A group is a column of separate surfaces with thin gaps between
 * them, one item per surface. SegmentedGroup runs the builder lambda to collect the item contents
 * into a SegmentedGroupScope, then gives the first and last surfaces larger outer corners. The
 * item functions are thin wrappers over the private SegmentedRow. They differ only in what they
 * place before the title and at the trailing end, and in whether the row responds to clicks.
 */
package com.dalralor.andbna.ui.component.material

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.component.PanelTokens
import com.dalralor.andbna.ui.design.Size

/** 分段组（Material 样式）的尺寸：组外边距、段间缝隙与圆角。 */
object SegmentedMetrics {
    /**
     * The horizontal group inset reuses the page margin token, so groups line up with other page
     * content.
     */
    val groupHorizontal = Size.PageHorizontal
    val groupVertical = 6.dp
    /**
     * The 2dp gap leaves the background behind the group showing between surfaces as a thin seam.
     */
    val itemGap = 2.dp
    /**
     * Outer corners (20dp) go on the first item's top edge and the last item's bottom edge; inner
     * corners (4dp) go everywhere else.
     */
    val outerRadius = 20.dp
    val innerRadius = 4.dp
    val itemHorizontal = 16.dp
    val itemVertical = 14.dp
}

/** 分段组的外边距，组与组之间因此隔开 [SegmentedMetrics.groupVertical] 的两倍。 */
fun Modifier.segmentedGroupInsets(): Modifier =
    padding(horizontal = SegmentedMetrics.groupHorizontal, vertical = SegmentedMetrics.groupVertical)

/**
 * Only SegmentedGroup can create this scope. item() only appends a composable to items in call
 * order; nothing is composed at that point.
 */
class SegmentedGroupScope internal constructor() {
    internal val items = mutableListOf<@Composable () -> Unit>()

    fun item(content: @Composable () -> Unit) {
        items += content
    }
}

/**
 * 一组段落：每个 [SegmentedGroupScope.item] 占一段，段间留细缝；首段上圆角、末段下圆角取大值，其余取小值。
 */
@Composable
fun SegmentedGroup(modifier: Modifier = Modifier, content: SegmentedGroupScope.() -> Unit) {
    // content is a plain lambda, not a composable. It runs again on every recomposition with a
    // fresh scope, so the item list always follows the current arguments. Zero items gives an
    // empty column.
    val items = SegmentedGroupScope().apply(content).items
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SegmentedMetrics.itemGap)) {
        items.forEachIndexed { index, item ->
            val top = if (index == 0) SegmentedMetrics.outerRadius else SegmentedMetrics.innerRadius
            // Example with three items: the first gets a 20dp top and a 4dp bottom, the middle
            // gets 4dp on both, and the last gets a 4dp top and a 20dp bottom. A single item is
            // both first and last, so all its corners are 20dp.
            val bottom = if (index == items.lastIndex) SegmentedMetrics.outerRadius else SegmentedMetrics.innerRadius
            // Surface clips its content to this shape, so a row's own background and click ripple
            // follow the corners.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) { item() }
        }
    }
}

/** 段内一行：可选前导、图标、标题与说明，尾部放 [trailing]。 */
@Composable
private fun SegmentedRow(
    title: String,
    summary: String?,
    icon: ImageVector?,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // A row is clickable only when it is enabled and has at least one handler; otherwise no click
    // modifier is attached, as with SegmentedInfoItem. combinedClickable needs a non-null onClick,
    // so a row with only a long-press handler gets an empty tap handler. SegmentedSwitchItem
    // relies on this path: tapping the row reports !checked, the same result as toggling its
    // Switch.
    val clickable = if ((onClick != null || onLongClick != null) && enabled) {
        Modifier.combinedClickable(onLongClick = onLongClick, onClick = { onClick?.invoke() })
    } else {
        Modifier
    }
    // Background comes before the click modifier, so the selected colour fills the whole row, and
    // padding after it keeps the padded area clickable. selected changes only the background.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) colors.secondaryContainer else colors.surfaceContainer)
            .then(clickable)
            .heightIn(min = PanelTokens.RowMinHeight)
            .padding(horizontal = SegmentedMetrics.itemHorizontal, vertical = SegmentedMetrics.itemVertical),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SegmentedRowItem passes its selectedContent in here, so that content comes before the
        // icon.
        leading?.invoke()
        if (icon != null) {
            // A disabled row shows its icon and title in onSurface at 0.38 alpha; the summary
            // keeps onSurfaceVariant either way.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(end = SegmentedMetrics.itemHorizontal).size(PanelTokens.InfoIconSize),
                tint = if (enabled) colors.onSurfaceVariant else colors.onSurface.copy(alpha = 0.38f),
            )
        }
        // The title column takes the width left after the leading content, icon and trailing
        // content, so the trailing content stays at the end edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) colors.onSurface else colors.onSurface.copy(alpha = 0.38f),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank summaries (null, empty or whitespace-only) are skipped.
            if (!summary.isNullOrBlank()) {
                Text(summary, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // trailing runs with the Row's scope as receiver, so callers can use RowScope modifiers
        // such as weight.
        trailing?.invoke(this)
    }
}

/**
 * The chevron uses the auto-mirrored icon, so it points the other way in right-to-left layouts.
 * onClick is required.
 */
@Composable
fun SegmentedArrowItem(
    title: String,
    startIcon: ImageVector? = null,
    summary: String? = null,
    onClick: () -> Unit,
) = SegmentedRow(title, summary, startIcon, onClick = onClick, trailing = {
    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
})

/** 通用行：[selected] 时换成选中底色，[selectedContent] 放在最前（如勾选圈）。 */
@Composable
fun SegmentedRowItem(
    title: String,
    summary: String? = null,
    icon: ImageVector? = null,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    selectedContent: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) = SegmentedRow(title, summary, icon, true, selected, onClick, onLongClick, selectedContent, trailing)

/** 只读的“标题 / 值”行。 */
@Composable
fun SegmentedInfoItem(title: String, value: String, icon: ImageVector? = null) =
    SegmentedRow(title, null, icon, trailing = {
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    })

/** 段内放任意内容，留出与行一致的内边距。 */
@Composable
fun SegmentedContentItem(content: @Composable () -> Unit) {
    // The padding matches SegmentedRow's, so custom content lines up with regular rows. It adds no
    // background or click handling; the colour comes from the group's Surface.
    Box(Modifier.fillMaxWidth().padding(horizontal = SegmentedMetrics.itemHorizontal, vertical = SegmentedMetrics.itemVertical)) {
        content()
    }
}

/** 下拉选择行：尾部显示选中项，点开菜单选一项。 */
@Composable
fun SegmentedDropdownItem(
    title: String,
    summary: String? = null,
    startIcon: ImageVector? = null,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
) {
    // Holds the menu's visibility; a tap anywhere on the row sets it to true.
    var open by remember { mutableStateOf(false) }
    SegmentedRow(title, summary, startIcon, onClick = { open = true }, trailing = {
        Box {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // getOrElse shows an empty label for an out-of-range index such as −1 instead of
                // throwing.
                Text(items.getOrElse(selectedIndex) { "" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                Icon(Icons.Rounded.ArrowDropDown, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Placed in the same Box as the value text, so the menu anchors to the trailing end of
            // the row. Dismissing without a choice only closes it.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // A choice closes the menu first and then reports the index. The caller must pass
                // the new value back through selectedIndex for the label to change.
                items.forEachIndexed { index, item ->
                    DropdownMenuItem(text = { Text(item) }, onClick = {
                        open = false
                        onSelectedIndexChange(index)
                    })
                }
            }
        }
    })
}

/** 开关行：点整行即切换。 */
@Composable
fun SegmentedSwitchItem(
    title: String,
    checked: Boolean,
    startIcon: ImageVector? = null,
    summary: String? = null,
    onCheckedChange: (Boolean) -> Unit,
) = SegmentedRow(title, summary, startIcon, onClick = { onCheckedChange(!checked) }, trailing = {
    Switch(checked = checked, onCheckedChange = onCheckedChange)
})

/**
 * 可编辑值的行：值在尾部就地编辑；停用时不可编辑。[colorizeEnabledValue] 让可用时的值显示为主色。
 */
@Composable
fun SegmentedValueItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    startIcon: ImageVector? = null,
    enabled: Boolean = true,
    colorizeEnabledValue: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Disabled wins over colorizeEnabledValue: a disabled row always shows its value at 0.38
    // alpha, even when colouring was requested.
    val valueColor = when {
        !enabled -> colors.onSurface.copy(alpha = 0.38f)
        colorizeEnabledValue -> colors.primary
        else -> colors.onSurfaceVariant
    }
    // No onClick is passed, so the row itself never reacts to taps and editing happens only in the
    // field. The field is 48 to 160dp wide with right-aligned text. enabled = false both blocks
    // editing and dims the title.
    SegmentedRow(title, null, startIcon, enabled = enabled, trailing = {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.widthIn(min = 48.dp, max = 160.dp),
            enabled = enabled,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = valueColor, textAlign = TextAlign.End),
            cursorBrush = SolidColor(colors.primary),
        )
    })
}

/** Material 样式的卡片：浅色色调底、无阴影。 */
@Composable
fun TonalCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Elevation is zero and the container is surfaceContainerHigh, so the card stands out by
    // colour alone.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(PanelTokens.CardRadius),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        content = content,
    )
}
