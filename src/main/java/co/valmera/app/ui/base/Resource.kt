package co.valmera.app.ui.base

/** A value loaded for a screen with its state: loading, loaded, or failed with [error]. */
data class Resource<out T>(val status: ResourceStatus, val data: T?, val error: Throwable?) {

    val isSuccess: Boolean
        get() = status == ResourceStatus.SUCCESS

    fun hasData(): Boolean = data != null

    val hasData: Boolean
        get() = data != null

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(ResourceStatus.SUCCESS, data, null)

        fun <T> error(error: Throwable?, data: T? = null): Resource<T> = Resource(ResourceStatus.ERROR, data, error)

        fun <T> loading(data: T? = null): Resource<T> = Resource(ResourceStatus.LOADING, data, null)
    }
}
