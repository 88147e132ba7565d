/*
 * Region choice where AUTO leaves the decision to MapSelection's location test.
 */
package dev.privalix.phovue

enum class MapRegion { AUTO, MAINLAND_CHINA, OTHER }
