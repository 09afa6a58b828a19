package ai.quasafen.image.ui.gallery

import ai.quasafen.image.data.ApiClient
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ai.quasafen.image.data.GalleryWork
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GalleryViewModel : ViewModel() {
    private val _works = MutableStateFlow<List<GalleryWork>>(emptyList())
    val works = _works.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private var page = 0
    private var hasMore = true
    // Bumped by refresh, so a load started before it drops its result.
    private var generation = 0

    init { loadMore() }

    fun refresh() {
        generation++
        page = 0
        hasMore = true
        _works.value = emptyList()
        _loading.value = false
        loadMore()
    }

    fun loadMore() {
        // Skips while a request is running or once the server reports no more pages, so pages are
        // never fetched in parallel; only a load that refresh made stale may still be running.
        if (_loading.value || !hasMore) return
        _loading.value = true
        _error.value = null
        val gen = generation
        viewModelScope.launch {
            try {
                val next = page + 1
                val p = ApiClient.gallery(next, 24)
                if (gen != generation) return@launch
                // Page advances only after a successful fetch, so a failed load retries the same
                // page next time.
                page = next
                hasMore = p.hasMore
                // 按 id 去重，避免重复项
                val seen = _works.value.map { it.id }.toSet()
                _works.value = _works.value + p.works.filter { it.id !in seen }
            } catch (e: Exception) {
                // Uses a fixed message when the exception carries none.
                if (gen == generation) _error.value = e.message ?: "加载失败，请稍后再试"
            } finally {
                if (gen == generation) _loading.value = false
            }
        }
    }
}
