package dev.privalix.phovue

import dev.privalix.phovue.ResourceBudget.GIB
import dev.privalix.phovue.ResourceBudget.MIB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CapacityTest {
    private val phone = DeviceSnapshot(totalRam = 12 * GIB, availableRam = 6 * GIB, freeStorage = 20 * GIB)

    @Test fun memoryFloorsFollowTheModel() {
        assertTrue(ResourceBudget.assess("4B", phone, emptyList()).memoryEligible)
        assertFalse(ResourceBudget.assess("8B", phone, emptyList()).memoryEligible)
        assertFalse(ResourceBudget.assess("2B", phone.copy(arm64 = false), emptyList()).memoryEligible)
        assertFalse(ResourceBudget.assess("E5", phone.copy(availableRam = null), emptyList()).memoryEligible)
    }

    @Test fun storageCountsRemainingBytesOnceAndOthersReservations() {
        val weights = ArtifactDemand("h", 3 * GIB, 0, GIB)
        val plan = ResourceBudget.assess("2B", phone, listOf(weights, weights), mapOf("h" to 9 * GIB, "k" to GIB))
        assertEquals(2 * GIB, plan.space.downloadRemaining)
        assertEquals(GIB, plan.space.otherReservations)
        assertEquals(2 * GIB + GIB + 512 * MIB + 512 * MIB + GIB, plan.requiredBytes)
        assertTrue(plan.storageEligible)
        assertFalse(ResourceBudget.assess("2B", phone.copy(freeStorage = 5 * GIB - 1), listOf(weights), mapOf("k" to GIB)).storageEligible)
    }

    @Test fun admissionFloorAppliesOnlyWhenAsked() {
        val small = phone.copy(freeStorage = 3 * GIB)
        val tiny = listOf(ArtifactDemand("h", 100 * MIB, 0, 0))
        assertFalse(ResourceBudget.assess("4B", small, tiny).storageEligible)
        assertTrue(ResourceBudget.assess("4B", small, tiny, admission = false).storageEligible)
        assertEquals(0L, ArtifactDemand("h", 100, 100, 0).remaining)
        assertEquals(100L, ArtifactDemand("h", 100, 0, 120).remaining)
        assertThrows(IllegalArgumentException::class.java) { ResourceBudget.assess("9B", phone, emptyList()) }
    }

    @Test fun recommendationPrefersTheLargerModelThatFits() {
        assertEquals("4B", ModelPolicy.recommend(Resources(12 * GIB, 6 * GIB, 5 * GIB, true)))
        assertEquals("2B", ModelPolicy.recommend(Resources(12 * GIB, 6 * GIB, 4 * GIB, true)))
        assertEquals("4B", ModelPolicy.recommend(Resources(12 * GIB, 6 * GIB, 2 * GIB, true, setOf("4B"))))
        assertNull(ModelPolicy.recommend(Resources(12 * GIB, 6 * GIB, 9 * GIB, false)))
    }
}
