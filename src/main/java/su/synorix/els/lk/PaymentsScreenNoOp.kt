/*
 * Holds one shared empty lambda, and invoking it does nothing.
 */
package su.synorix.els.lk

internal val PaymentsScreenNoOp = {}
