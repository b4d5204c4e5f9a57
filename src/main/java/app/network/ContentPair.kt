/*
 * Holds one value together with the content type it is tagged with.
 */
package app.network

class ContentPair(val contentType: String, val value: String)
