package common

/** The type of ImageViewActivity's injected activityService field; nothing calls a member on it. */
interface ActivityService
