package signin

/** A signed-in account: its email, whether its token has expired, and the id token. */
data class SignInResult(val email: String, val isExpired: Boolean, val idToken: String)
