/*
 * Holds the values sent to register a user; only the phone may be null.
 */
package network.models

data class RegistrationInfo(
    val email: String,
    val password: String,
    val name: String,
    val phone: String?
)
