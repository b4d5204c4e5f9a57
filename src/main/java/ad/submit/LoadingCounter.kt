/*
 * Tracks overlapping loads with one counter and publishes through postValue, so observers receive
 * the busy state on the main thread.
 */
package ad.submit

import androidx.lifecycle.MutableLiveData

/**
 * Counts the loads in flight: loading is true from the first beginLoading until each has been
 * matched by an endLoading.
 */
class LoadingCounter(val loading: MutableLiveData<Boolean>) {
    private var count = 0

    fun beginLoading() {
        count++
        loading.postValue(true)
    }

    fun endLoading() {
        count--
        loading.postValue(count > 0)
    }
}
