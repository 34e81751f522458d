/*
 * Tracks whether the screen is off, on but locked, or on and unlocked, and publishes each change
 * as an event. The state is read from the power and keyguard services at construction and again on
 * every screen-off, screen-on or user-present broadcast. The broadcast only triggers that re-read,
 * and a re-read that yields the same state emits nothing. start registers the receiver and stop
 * removes it, while state() exposes the latest value.
 */
package care.ily.app.sensor

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import care.ily.app.data.remote.dto.EventDto
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class ScreenObserver(
    private val appContext: Context,
    private val deviceId: String,
) {
    enum class State { OFF, ON_LOCKED, ON_UNLOCKED }

    private val _events = MutableSharedFlow<EventDto>(extraBufferCapacity = 16)
    val events: SharedFlow<EventDto> = _events

    /**
     * Volatile because the receiver writes this field and state() may read it from other threads.
     */
    @Volatile
    private var current: State = computeNow()

    fun state(): State = current

    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                val prev = current
                val now = computeNow()
                current = now
                // This drops repeats. For example, without a lock screen, SCREEN_ON already
                // computes ON_UNLOCKED and emits picked_up, so a following USER_PRESENT emits
                // nothing.
                if (now == prev) return
                val kind =
                    when (now) {
                        State.OFF -> "screen_off"
                        State.ON_LOCKED -> "screen_on"
                        State.ON_UNLOCKED -> "picked_up"
                    }
                // Events are lost when no collector is subscribed or when all 16 buffer slots are
                // taken.
                _events.tryEmit(
                    EventDto(
                        deviceId = deviceId,
                        ts = Instant.now().toString(),
                        type = kind,
                        payload = emptyMap(),
                    ),
                )
            }
        }

    fun start() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun stop() {
        // unregisterReceiver throws when the receiver is not registered, so ignoring the error
        // lets stop run before start or twice.
        runCatching { appContext.unregisterReceiver(receiver) }
    }

    private fun computeNow(): State {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A non-interactive screen counts as off whatever the lock state.
        if (!pm.isInteractive) return State.OFF
        val km = appContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return if (km.isKeyguardLocked) State.ON_LOCKED else State.ON_UNLOCKED
    }
}
