/*
 * Lists the three cooling decisions: wait, resume or stop.
 */
package dev.privalix.phovue

enum class CoolingDecision { WAIT, RESUME, STOP }
