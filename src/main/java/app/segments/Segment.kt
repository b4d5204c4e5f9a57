/*
 * Lists seven country codes. Settings store the entry name, so renaming an entry orphans values
 * already stored.
 */
package app.segments

/**
 * The country segment the app serves. Stored by name in AppSettings; ads carry it as "zone".
 */
enum class Segment {
    SK, CZ, PL, CH, AT, DE, ES
}
