/*
 * Thin wrappers over Material 3 controls with the arguments this app always passes: shared spacing
 * values, an icon button, a button that swaps its label for a spinner, and a single-line outlined
 * text field.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

object CommonUiDimens {
    val spacingSm = 8.dp
    val spacingMd = 16.dp
}

@Composable
fun CustomIconButton(icon: ImageVector, onClick: () -> Unit, contentDescription: String) {
    // contentDescription is required, so every icon button carries a label for accessibility and
    // for tests that find it by that text, such as Bantuan.
    IconButton(onClick = onClick) { Icon(icon, contentDescription) }
}

@Composable
fun CustomButton(text: String, onClick: () -> Unit, isLoading: Boolean, enabled: Boolean) {
    Button(onClick = onClick, enabled = enabled) {
        // While loading, an 18 dp spinner replaces the label. Enabling is left to the caller, so a
        // loading button still takes clicks unless enabled is false.
        if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(text)
    }
}

@Composable
fun CustomInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions
) {
    // singleLine is always on, so the field never wraps or takes line breaks, and the caller's
    // keyboardActions handle the IME action.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) }, modifier = modifier,
        singleLine = true, keyboardOptions = keyboardOptions, keyboardActions = keyboardActions
    )
}
