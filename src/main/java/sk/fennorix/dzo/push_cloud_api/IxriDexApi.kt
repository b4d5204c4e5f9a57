package sk.fennorix.dzo.push_cloud_api

import j9.b_2
import j9.o_2
import j9.u_2

/**
 * Defines push cloud provider and its token
 */
interface IxriDexApi {
    /**
     * Identifies which push cloud, Google or Huawei, backs this implementation.
     */
    enum class ProviderKind { Google, Huawei }
    val provider: ProviderKind

    val tokenStream: o_2<String>
    val tokenFlow: u_2<String>

    fun createClient(token: String): b_2
}
