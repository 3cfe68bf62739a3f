/*
 * Lays out the children emitted by EditTextFieldLayout. The title and optional summary are stacked
 * on the left, and the text field sits at the right edge. The left column is capped at half the
 * width. The field gets what is left after the widest left child and a 16dp gap. Both sides are
 * centred vertically within the taller of the two.
 */
package com.dalralor.andbna.ui.component.miuix

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Custom layout policy to ensure the text field is vertically centered relative to the title/summary.
 */
internal object EditTextFieldLayoutPolicy : MeasurePolicy {
    /**
     * The returned width is always constraints.maxWidth, whatever the children measure.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // 定义布局：(标题和摘要) (可选的间距) (输入框)
        val leftColumnWidthLimit = constraints.maxWidth / 2
        // For example, with maxWidth 1000 the title and summary may each be at most 500 wide.
        val leftChildConstraints = constraints.copy(maxWidth = leftColumnWidthLimit)

        // 1. 测量标题（和可选的摘要）
        val hasSummary = measurables.size > 2
        // Three children means index 1 is the summary; with two, index 1 is the field.
        val title = measurables[0].measure(leftChildConstraints)
        val summary = if (hasSummary) measurables[1].measure(leftChildConstraints) else null

        val leftMaxWidth = maxOf(
            title.width,
            summary?.width ?: 0
        )
        // The left children are stacked, so their heights add up, while the column width is the
        // wider of the two.
        val leftMaxHeight = title.height + (summary?.height ?: 0)

        // For example, with maxWidth 1000, a title 300 wide and 16dp equal to 48px, the field may
        // be at most 652 wide.
        val innerTextFieldConstraints = constraints.copy(
            maxWidth = constraints.maxWidth - leftMaxWidth - 16.dp.roundToPx()
        )

        // 2. 测量输入框
        val innerTextField = measurables[if (hasSummary) 2 else 1]
            .measure(innerTextFieldConstraints)

        // 3. 计算最终布局尺寸：基于最大高度，并垂直居中输入框
        val layoutHeight = maxOf(leftMaxHeight, innerTextField.height)
        return layout(constraints.maxWidth, layoutHeight) {
            // For example, with a layout height of 120 and a left column 80 tall, the title starts
            // at y 20.
            val leftColumnY = (layoutHeight - leftMaxHeight) / 2

            title.placeRelative(
                x = 0,
                y = leftColumnY
            )

            summary?.placeRelative(
                x = 0,
                y = leftColumnY + title.height
            )

            // Subtracting the field's width places it flush against the end edge; placeRelative
            // mirrors this in right-to-left layouts.
            innerTextField.placeRelative(
                x = constraints.maxWidth - innerTextField.width,
                y = (layoutHeight - innerTextField.height) / 2
            )
        }
    }
}
