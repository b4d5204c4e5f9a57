/*
 * Supplies a stream of push token strings to consumers such as FirebaseTokenSource.
 */
package ixridex

import io.reactivex.Observable

interface TokenProvider {
    fun tokenObservable(): Observable<String>
}
