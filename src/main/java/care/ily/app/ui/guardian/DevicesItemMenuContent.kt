/*
 * Builds a device row's dropdown menu as a composable function object over ColumnScope, ignoring
 * the scope. It holds no state: clicks only write the three MutableState flags the caller passes
 * in.
 */
package care.ily.app.ui.guardian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import care.ily.app.R

/**
 * Overflow menu of a device row: Rename / Delete. Each item closes the
 * menu and opens the matching dialog.
 */
internal class DevicesItemMenuContent(
    private val menu: MutableState<Boolean>,
    private val showRename: MutableState<Boolean>,
    private val showDelete: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Both writes happen in one click handler, so the next recomposition sees the menu closed
        // and the rename flag set together.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.common_rename)) },
            onClick = {
                menu.value = false
                showRename.value = true
            },
        )
        // Same pattern as rename, but it sets the delete flag.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.common_delete)) },
            onClick = {
                menu.value = false
                showDelete.value = true
            },
        )
    }
}
