/*
 * Shows a full-width strip only while the update manager reports either an offered version the
 * user has not closed or a download in progress. The state flow is collected with lifecycle
 * awareness, and each recomposition derives the offer and the download state from it. When neither
 * applies, the composable returns without emitting anything. Tapping the action passes the offered
 * info back to the manager's download, while the close button only records the version code
 * locally, so that dismissal lasts only as long as this composition remembers it.
 */
package care.ily.app.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import care.ily.app.ui.rememberContainer

/**
 * Тонкий баннер обновления. Показывается только когда есть что сказать:
 * найдена новая версия (с кнопками «Обновить» / закрыть) или идёт скачивание
 * (с прогрессом).
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val container = rememberContainer()
    val state by container.updateManager.state.collectAsStateWithLifecycle()
    // Код версии, баннер которой пользователь закрыл.
    var dismissedCode by remember { mutableIntStateOf(0) }

    // An Available state is dropped when its versionCode equals the closed one, so after closing
    // version 41 a later offer of 42 brings the banner back.
    val offered = (state as? UpdateManager.State.Available)?.info
        ?.takeIf { it.versionCode != dismissedCode }
    val downloading = state as? UpdateManager.State.Downloading
    // An Available state that was dismissed counts as nothing to show here, unless a download is
    // running.
    if (offered == null && downloading == null) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        tonalElevation = 2.dp,
    ) {
        // The offer branch is checked first, so the progress view appears only when there is no
        // visible offer.
        if (offered != null) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.SystemUpdateAlt,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the two texts all the width left over after the icon, so the
                // button and close icon stay pinned to the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "Доступно обновление",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Версия ${offered.versionName}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = { container.updateManager.download(offered) }) {
                    Text("Обновить")
                }
                // Only the local remembered code changes, and the manager's state is left as it
                // is, so a download can still be started later.
                IconButton(onClick = { dismissedCode = offered.versionCode }) {
                    Icon(Icons.Outlined.Close, contentDescription = "Позже")
                }
            }
        } else {
            // The early return above guarantees downloading is non-null whenever offered is null,
            // which is what makes this assertion hold.
            val current = downloading!!
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = "Загрузка обновления… ${current.percent}%",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                // The percent is scaled to the 0..1 range the indicator expects, so 37 becomes
                // 0.37.
                LinearProgressIndicator(
                    progress = { current.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
