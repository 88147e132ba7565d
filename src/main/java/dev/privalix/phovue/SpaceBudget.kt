/*
 * Groups seven storage reservation amounts; requiredAdditional is simply the sum of all of them.
 */
package dev.privalix.phovue

data class SpaceBudget(val downloadRemaining:Long,val otherReservations:Long,val temporary:Long,val runtimeCache:Long,val compilerCache:Long,val indexHeadroom:Long,val safety:Long){val requiredAdditional:Long get()=downloadRemaining+otherReservations+temporary+runtimeCache+compilerCache+indexHeadroom+safety}
