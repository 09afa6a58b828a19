/*
 * Holds the state of an image-generation screen: the prompt, engine and size choice come in as
 * editable flows, and submit() sends one request, then polls it until it ends. Progress, the shown
 * result, recent history and an error message are exposed as read-only flows. History reloads at
 * start, whenever the session user changes and after each successful result. A null user clears
 * both history and the current item.
 */
package ai.quasafen.image.ui.create

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.ApiException
import ai.quasafen.image.data.GenerationItem
import ai.quasafen.image.data.Session
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CreateViewModel : ViewModel() {

    val prompt = MutableStateFlow("")
    val engine = MutableStateFlow(Engine.LITE)
    val sizeIndex = MutableStateFlow(0)

    private val _generating = MutableStateFlow(false)
    val generating: StateFlow<Boolean> = _generating

    private val _current = MutableStateFlow<GenerationItem?>(null)
    val current: StateFlow<GenerationItem?> = _current

    private val _history = MutableStateFlow<List<GenerationItem>>(emptyList())
    val history: StateFlow<List<GenerationItem>> = _history

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private var pollJob: Job? = null

    init {
        loadHistory()
        viewModelScope.launch {
            Session.user.collect { info -> if (info == null) { _history.value = emptyList(); _current.value = null } else loadHistory() }
        }
    }

    fun loadHistory() {
        viewModelScope.launch {
            if (!ApiClient.hasSession()) return@launch
            runCatching { ApiClient.history(50) }.onSuccess {
                _history.value = it
                // Only fills an empty selection, so a picked item or a fresh result is not
                // replaced; it takes the first successful item with images in the order the server
                // returned.
                if (_current.value == null) _current.value = it.firstOrNull { item -> item.status == "succeeded" && item.images.isNotEmpty() }
            }
        }
    }

    fun select(item: GenerationItem) { _current.value = item; _error.value = null }
    fun clearError() { _error.value = null }

    fun submit() {
        val p = prompt.value.trim()
        if (p.isEmpty()) { _error.value = "先写一句咒语再开始显影"; return }
        if (_generating.value) return
        if (!ApiClient.hasSession()) { _error.value = "请先在「我的」页登录后再创作"; return }
        val eng = engine.value
        // Clamps a stale index after an engine switch, e.g. index 3 with two sizes becomes 1; the
        // engine must have at least one size.
        val size = eng.sizes[sizeIndex.value.coerceIn(0, eng.sizes.lastIndex)].id
        // Set before launching so a second tap returns early at the generating check.
        _generating.value = true
        _error.value = null
        pollJob = viewModelScope.launch {
            try {
                val id = ApiClient.submitGeneration(p, size, eng.key)
                val item = pollUntilDone(id)
                if (item.status == "succeeded" && item.images.isNotEmpty()) {
                    _current.value = item
                    Session.refresh()
                    loadHistory()
                } else {
                    _error.value = item.error ?: "生成失败，积分已退回，请换个咒语再试"
                }
            } catch (e: ApiException) {
                // Drops the stored session so later calls fail the hasSession check until the user
                // logs in again.
                if (e.status == 401) ApiClient.clearSession()
                _error.value = when (e.status) {
                    401 -> "登录已过期，请到「我的」页重新登录"
                    402 -> "积分不足，请到网页版 app.example 充值后再来"
                    // Shows the server's validation message as is.
                    422 -> e.message
                    else -> e.message ?: "生成失败，请稍后再试"
                }
            } catch (e: Exception) {
                _error.value = "网络异常，请检查连接后再试"
            } finally { _generating.value = false }
        }
    }

    // 每 2 秒查询一次，最多 90 次（约 3 分钟），仍未结束则按超时处理。
    private suspend fun pollUntilDone(id: String): GenerationItem {
        repeat(90) {
            delay(2000)
            val item = ApiClient.getGeneration(id)
            // Any other status keeps polling.
            if (item.status == "succeeded" || item.status == "failed") return item
        }
        // Raised as an ApiException so submit shows this message through its else branch.
        throw ApiException(408, "显影超时，请稍后在记录中查看结果")
    }

    /**
     * Stops an in-flight submit together with its polling.
     */
    override fun onCleared() { pollJob?.cancel() }
}
