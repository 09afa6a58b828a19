package ai.quasafen.image.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 当前登录态（进程级内存缓存）。[refresh] 通过 [ApiClient.me] 核对，
 * 401 时视为未登录。
 */
object Session {
    private val _user = MutableStateFlow<UserInfo?>(null)
    val user: StateFlow<UserInfo?> = _user

    /** 是否已完成过一次登录态核对。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    suspend fun refresh() {
        try {
            _user.value = ApiClient.me()
        } catch (e: ApiException) {
            // Only a 401 clears the stored session; other errors keep the current user.
            _user.value = if (e.status == 401) {
                ApiClient.clearSession()
                null
            } else {
                // 非 401：保持现状
                _user.value
            }
        } catch (e: Exception) {
            // Network and other failures keep the current user as well.
        }
        // Set after every outcome, so true means a check finished, not that it succeeded.
        _loaded.value = true
    }

    fun setUser(u: UserInfo?) {
        _user.value = u
    }
}
