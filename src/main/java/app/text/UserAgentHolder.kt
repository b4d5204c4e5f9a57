package app.text

/**
 * Simple storage of the user-agent string.
 */
object UserAgentHolder {
  /**
   * Must be assigned before the first read, or UninitializedPropertyAccessException is thrown.
   */
  lateinit var userAgent: String
}
