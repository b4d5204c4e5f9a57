/*
 * Builds account identifiers: the type passes the server value through unchanged, and the two name
 * builders add a provider suffix, so an email x gives "x (Google)".
 */
package accounts

/**
 * Names of the app's AccountManager accounts. The account type is the segment configuration's
 * joomlaAuthServer, which the authenticator declares.
 */
object AccountUtils {
    fun accountType(joomlaAuthServer: String): String = joomlaAuthServer

    fun googleAccountName(email: String): String = "$email (Google)"

    fun facebookAccountName(email: String): String = "$email (Facebook)"
}
