package oc

/**
 * Minimal stand-in until the core helper's account constants land: the device account type for
 * an auth server name.
 */
object AuthenticatorConstants {
    fun accountType(authServer: String): String = "gratis.zu.verschenken.$authServer"
}
