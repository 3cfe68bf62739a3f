/*
 * Draws a settings-style row with a title, an optional summary and an end-aligned text field, plus
 * an optional leading icon and a password reveal button. EditText owns the row state: the focus
 * requester, the interaction source and the reveal flag. It passes that state down to
 * EditTextFieldLayout. That function emits the title, the optional summary and the BasicTextField,
 * in that order, as children of a custom Layout. EditTextFieldLayoutPolicy then measures and
 * places those children by index, so the emitted order and the policy must stay in step.
 */
package com.dalralor.andbna.ui.component.miuix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalralor.andbna.ui.component.SecretEyeButton

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * [EditText] 输入框
 *
 * @param title 标题
 * @param value 当前输入值
 * @param onValueChange 输入变化回调
 * @param modifier 组件修饰符
 * @param summary 摘要描述（可选）
 * @param textHint 输入提示文字
 * @param enabled 是否启用
 * @param keyboardOptions 键盘选项
 * @param password 是否为密码输入
 * @param leadingIcon 左侧图标（可选）
 * @param insideMargin 内部边距
 * @param titleColor 标题颜色
 * @param summaryColor 摘要颜色
 * @param rightActionColor 右侧操作区颜色
 * @param isError 是否显示错误状态（红色）
 */
@Composable
fun EditText(
    title: String,
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    summary: String? = null,
    textHint: String = "",
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    password: Boolean = false,
    leadingIcon: ImageVector? = null,
    insideMargin: PaddingValues = EditTextDefaults.InsideMargin,
    titleColor: BasicComponentColors = EditTextDefaults.titleColor(),
    summaryColor: BasicComponentColors = EditTextDefaults.summaryColor(),
    rightActionColor: BasicComponentColors = EditTextDefaults.rightActionColors(),
    isError: Boolean = false
) {
    // The text field observes this source. The row's own clickable gets a null source, so its
    // presses never reach the field; a row click focuses the field through focusRequester.
    val interactionSource = remember { MutableInteractionSource() }
    // The same requester is attached to the field inside EditTextFieldLayout. A row tap and the
    // field's accessibility click therefore both focus that one field. It is remembered so the
    // attached instance survives recomposition.
    val focusRequester = remember { FocusRequester() }
    // Starts false, so a password field shows masked text until the eye button is toggled. The
    // flag exists for non-password fields too, but it has no effect there.
    var showPassword by remember { mutableStateOf(false) }

    // Because clickable comes before padding, the whole row, including insideMargin, is the tap
    // target. The 56dp minimum height keeps the row tall even when the title and value are short.
    Box(
        modifier = modifier
            .clickable(
                interactionSource = null,
                indication = null,
                onClick = {
                    if (enabled) {
                        // A disabled field is not focused, but the row still consumes the click.
                        focusRequester.requestFocus()
                    }
                }
            )
            .heightIn(min = 56.dp)
            .fillMaxWidth()
            .padding(insideMargin)
    ) {
        // The icon and the eye button take their own size. Weight 1f lets the middle box take
        // whatever width is left.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (leadingIcon != null) {
                // The icon uses the title colour, so it dims together with the title when
                // disabled. A null contentDescription leaves it out of accessibility.
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp),
                    tint = titleColor.color(enabled)
                )
            }
            // Only the contents of this box go through EditTextFieldLayoutPolicy. The policy's
            // half-width limit is therefore half of this box, not of the whole row.
            Box(modifier = Modifier.weight(1f)) {
                // Masking is chosen here. For example, password true with showPassword false gives
                // PasswordVisualTransformation, and one toggle switches it to None.
                EditTextFieldLayout(
                    title = title,
                    summary = summary,
                    value = value,
                    onValueChange = onValueChange,
                    textHint = textHint,
                    enabled = enabled,
                    keyboardOptions = keyboardOptions,
                    titleColor = titleColor,
                    summaryColor = summaryColor,
                    rightActionColor = rightActionColor,
                    isError = isError,
                    focusRequester = focusRequester,
                    interactionSource = interactionSource,
                    visualTransformation = if (password && !showPassword) PasswordVisualTransformation() else VisualTransformation.None
                )
            }
            // The eye button sits outside the weighted box, so it never becomes one of the custom
            // layout's measured children.
            if (password) {
                SecretEyeButton(
                    revealed = showPassword,
                    onToggle = { showPassword = !showPassword }
                )
            }
        }
    }
}

/**
 * The title and field are always emitted, and the summary only when it is non-null. The policy
 * infers whether a summary exists from the child count, so adding another child here would shift
 * its indexes.
 */
@Composable
private fun EditTextFieldLayout(
    title: String,
    summary: String?,
    value: String,
    onValueChange: (String) -> Unit,
    textHint: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    titleColor: BasicComponentColors,
    summaryColor: BasicComponentColors,
    rightActionColor: BasicComponentColors,
    isError: Boolean,
    focusRequester: FocusRequester,
    interactionSource: MutableInteractionSource,
    visualTransformation: VisualTransformation
) {
    Layout(
        content = {
            // 标题和摘要
            Text(
                text = title,
                color = titleColor.color(enabled),
                fontSize = MiuixTheme.textStyles.headline1.fontSize,
                fontWeight = FontWeight.Medium
            )
            summary?.let {
                // Skipping this Text for a null summary leaves two children, which the policy
                // reads as a layout with no summary.
                Text(
                    text = it,
                    color = summaryColor.color(enabled),
                    fontSize = MiuixTheme.textStyles.body2.fontSize
                )
            }
            // 输入框
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it) },
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .semantics {
                        // Gives accessibility services a click action that focuses the field.
                        // Returning true reports the action as handled.
                        onClick {
                            focusRequester.requestFocus()
                            true
                        }
                    },
                enabled = enabled,
                textStyle = MiuixTheme.textStyles.main.copy(
                    color = if (isError) {
                        // In the error state, red with alpha 0.3 in dark theme or 0.6 in light
                        // replaces the normal value colour. The hint keeps its normal colour.
                        Color.Red.copy(alpha = if (isSystemInDarkTheme()) 0.3f else 0.6f)
                    } else {
                        rightActionColor.color(enabled)
                    },
                    textAlign = TextAlign.End
                ),
                keyboardOptions = keyboardOptions,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(MiuixTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    // 使用 Box + Alignment.CenterEnd 来确保提示文字与输入光标在同一垂直中心
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // The hint and the inner field share one end-aligned Box, so the hint sits
                        // where the typed text will appear. Once the value is non-empty the hint
                        // text becomes empty. softWrap false with maxLines 1 keeps the hint on one
                        // line.
                        Text(
                            text = if (value.isEmpty()) textHint else "",
                            color = rightActionColor.color(enabled),
                            textAlign = TextAlign.End,
                            softWrap = false,
                            maxLines = 1
                        )
                        // Drawn after the hint, so the typed text and the cursor appear on top of
                        // it.
                        innerTextField()
                    }
                }
            )
        },
        measurePolicy = remember { EditTextFieldLayoutPolicy }
    )
}
