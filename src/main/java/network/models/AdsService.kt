/*
 * Declares the ad and user network operations, each returning an RxJava Single, along with the
 * shape of a feed diff response.
 */
package network.models

import ad.store.Ad
import app.network.ProfileRequest
import app.segments.Segment
import io.reactivex.Single

interface AdsService {

    data class FeedDiffResponseData(
        val updated: MutableList<Ad>,
        val deleted: MutableList<Int>,
        val segment: Segment,
        val modificationDate: Long,
    )

    val isConnected: Boolean

    /**
     * A call without an argument passes -1 as the id.
     */
    fun getUserInfo(id: Int = -1): Single<ProfileRequest.UserProfile>

    fun isEmailAvailable(email: String): Single<Boolean>

    fun registerUser(info: RegistrationInfo): Single<Int>
}
