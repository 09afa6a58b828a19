package ai.quasafen.image.data

/** API 调用失败的携带 HTTP 状态码的异常。 */
class ApiException(
    val status: Int,
    message: String,
) : Exception(message)
