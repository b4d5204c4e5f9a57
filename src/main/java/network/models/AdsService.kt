package network.models

import ad.store.Ad2
import app.network.ProfileRequest
import app.segments.FetchOptions
import j9.u_2

interface AdsService {

    /**
     * Both lists are mutable, so holders can change them after construction, and equality reflects
     * their current contents.
     */
    data class FeedDiffResponseData(
        val updated: MutableList<Ad2>,
        val deleted: MutableList<Int>,
        val segment: FetchOptions,
        val modificationDate: Long,
    )

    fun isConnected(): Boolean

    fun fetchProfile(id: String): u_2<String>

    fun submitAd(title: String, description: String): u_2<String>

    fun updateProfile(name: String, email: String): u_2<String>

    /**
     * Callers that omit id send -1.
     */
    fun getUserInfo(id: Int = -1): u_2<ProfileRequest.UserProfile>

    fun checkEmailExists(email: String): u_2<Boolean>

    fun registerUser(info: RegistrationInfo): u_2<Int>
}
