/*
 * Base class keeping a nullable slot array and a count. Subclasses can read both, but only this
 * class can set them.
 */
package app.buffer

abstract class SlotBuffer<S : Slot<*>> {
    protected var slots: Array<S>? = null
        private set

    protected var size: Int = 0
        private set
}
