package care.ily.app.ui.guardian

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause-or-dispose result of the devices screen's resume/pause effect;
 * nothing is done on pause or dispose.
 */
internal class OwnerPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs both when the owner pauses and when the effect leaves composition, so anything
     * added here runs on either path.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
