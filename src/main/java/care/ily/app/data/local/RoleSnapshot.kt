package care.ily.app.data.local

/** Which roles this phone holds right now, as [TokenStore.roles] reports them. */
data class RoleSnapshot(
    val hasGuardian: Boolean,
    val hasDevice: Boolean,
)
