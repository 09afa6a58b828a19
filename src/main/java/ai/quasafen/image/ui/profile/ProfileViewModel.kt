/*
 * Holds the state of a phone-number login screen: the UI writes phone and code, calls sendCode,
 * login or logout, and observes countdown, devCode, busy, message and error. Each action runs its
 * network call in viewModelScope and reports the outcome through message or error, which
 * clearMessages resets.
 */
package ai.quasafen.image.ui.profile

import ai.quasafen.image.data.ApiClient
import ai.quasafen.image.data.ApiException
import ai.quasafen.image.data.Session
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    val phone = MutableStateFlow("")
    val code = MutableStateFlow("")
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown
    private val _devCode = MutableStateFlow<String?>(null)
    val devCode: StateFlow<String?> = _devCode
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun sendCode() {
        val p = phone.value.trim()
        // Accepts exactly 11 digits, starting with 1 and then a digit 3–9; for example 13812345678
        // passes and 12812345678 fails.
        if (!p.matches(Regex("^1[3-9]\\d{9}$"))) {
            _error.value = "请输入正确的 11 位手机号"
            return
        }
        // Busy covers only the request; the 60-second countdown alone blocks a resend until it ends.
        if (_countdown.value > 0 || _busy.value) return
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                val r = ApiClient.sendCode(p)
                // devCode is stored whether or not demo is set; the message shows it only in demo
                // mode with a non-null code.
                _devCode.value = r.devCode
                _message.value = if (r.demo && r.devCode != null) "演示模式，验证码：${r.devCode}" else "验证码已发送，5 分钟内有效"
                _countdown.value = 60
                // Busy is cleared here so the minute-long loop below doesn't hold it; the finally
                // block also clears it if the request throws.
                _busy.value = false
                // Ticks the resend countdown once per second.
                while (_countdown.value > 0) {
                    delay(1000)
                    // Counts 60 down to 0 over about 60 seconds; the loop stops early if
                    // viewModelScope is cancelled.
                    _countdown.value -= 1
                }
            } catch (e: ApiException) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = "网络异常，请检查连接后再试"
            } finally {
                _busy.value = false
            }
        }
    }

    fun login() {
        val p = phone.value.trim()
        val c = code.value.trim()
        // Only the code length is checked; the phone is sent to verify trimmed but not validated.
        if (c.length != 6) {
            _error.value = "请输入 6 位验证码"
            return
        }
        if (_busy.value) return
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                ApiClient.verify(p, c)
                // Session is refreshed only after verify returns without throwing.
                Session.refresh()
                _message.value = "登录成功，开始创作吧"
            } catch (e: ApiException) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = "网络异常，请检查连接后再试"
            } finally {
                _busy.value = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // A failing server logout is swallowed, so the local user is cleared either way.
            runCatching { ApiClient.logout() }
            Session.setUser(null)
            _message.value = "已退出登录"
            code.value = ""
            _devCode.value = null
        }
    }

    fun clearMessages() {
        _message.value = null
        _error.value = null
    }
}
