/*
 * Reading value clears it, so a wrapped null and an already taken value both read as null.
 */
package event

/**
 * One event for a LiveData: value hands the content out once and is null after that, so an event
 * that LiveData replays to a new observer is not handled twice.
 */
class DataWrapper<T>(content: T) {
    private var content: T? = content

    val value: T?
        get() = content.also { content = null }
}
