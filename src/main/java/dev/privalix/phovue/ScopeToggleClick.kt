package dev.privalix.phovue

import androidx.compose.runtime.MutableState

/**
 * Album card click that adds or removes the card's album name in the pending scope set.
 */
internal class ScopeToggleClick(
  private val chosen: Boolean,
  private val name: String,
  private val pending: MutableState<Set<String>>,
) : () -> Unit {
  /**
   * Direction comes from chosen as captured at construction; a name already absent or present
   * leaves the set unchanged.
   */
  override fun invoke() {
    pending.value = if (chosen) pending.value - name else pending.value + name
  }
}
