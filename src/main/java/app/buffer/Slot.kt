/*
 * Empty base type for the slots that SlotBuffer holds, with type parameter F.
 */
package app.buffer

abstract class Slot<F>
