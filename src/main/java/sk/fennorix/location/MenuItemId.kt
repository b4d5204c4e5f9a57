/*
 * Identifies the menu entries. Invalid means no selection, and each ordinal doubles as the
 * adapter's row id.
 */
package sk.fennorix.location

enum class MenuItemId {
    Invalid,
    AddAnAd,
    NewestAds,
    NearestAds,
    FavouriteAds,
    ContactedAds,
    MyNotifications,
    NotificationFilters,
    ShareApp,
    Settings,
    About
}
