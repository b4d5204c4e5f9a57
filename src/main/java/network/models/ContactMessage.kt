/*
 * Holds one contact message; as a plain class, it compares by reference.
 */
package network.models

class ContactMessage(val id: Int, val name: String, val email: String, val message: String)
