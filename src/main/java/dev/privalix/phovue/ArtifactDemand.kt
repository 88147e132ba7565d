/*
 * Tracks a hash's expected, complete and partial bytes; remaining is zero once either count equals
 * expected.
 */
package dev.privalix.phovue

data class ArtifactDemand(val hash:String,val expected:Long,val complete:Long,val partial:Long){init{require(expected>0&&complete>=0&&partial>=0)};val remaining:Long get()=if(complete==expected||partial==expected)0L else if(partial>expected)expected else expected-partial}
