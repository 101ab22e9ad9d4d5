package su.synorix.els.lk.data

sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()

    /**
     * statusCode is the HTTP status (0 when no answer came); offline marks a connection that failed.
     */
    data class Failure(
        val message: String,
        val statusCode: Int = 0,
        val code: String = "",
        val offline: Boolean = false
    ) : ApiResult<Nothing>() {
        val isNetworkError: Boolean
            get() = offline
    }
}
