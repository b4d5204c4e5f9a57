// Stand-in for Play in-app review's ReviewInfo: a token for one review flow.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
