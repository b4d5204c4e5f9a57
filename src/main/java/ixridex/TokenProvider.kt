package ixridex

import j9.o_2

/**
 * Exposes push token updates; implementations decide where the tokens come from.
 */
interface TokenProvider {
    fun tokenObservable(): o_2<String>
}
