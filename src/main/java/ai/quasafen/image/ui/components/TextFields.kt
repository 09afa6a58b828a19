/*
 * Two thin wrappers around Material3 OutlinedTextField that give fields the same 16 dp rounded
 * shape: QPTextField shows a floating label and passes keyboard options through, while QPTextArea
 * shows a placeholder, takes line bounds and caps the length.
 */
package ai.quasafen.image.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * label has no default and follows the optional modifier, so callers pass it by name.
 */
@Composable
fun QPTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(16.dp),
    )
}

/** A multi-line field; typed text past maxLength is cut off. */
@Composable
fun QPTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    maxLength: Int = Int.MAX_VALUE,
) {
    // take(maxLength) trims the text before the caller sees it, so pasting 10 characters with
    // maxLength 4 hands back only the first 4; the default Int.MAX_VALUE means no cap.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        modifier = modifier,
        placeholder = { Text(placeholder) },
        minLines = minLines,
        maxLines = maxLines,
        shape = RoundedCornerShape(16.dp),
    )
}
