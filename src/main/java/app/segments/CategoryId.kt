package app.segments

/** A category id as the server sends it in an ad's categoryId. */
typealias CategoryId = Int
