package dev.privalix.phovue

import androidx.compose.runtime.MutableState

/**
 * Album card checkbox change that adds or removes the card's album name in the pending scope set.
 */
internal class ScopeToggleChange(
  private val chosen: Boolean,
  private val name: String,
  private val pending: MutableState<Set<String>>,
) : (Boolean) -> Unit {
  /**
   * The checked argument is ignored; chosen alone decides whether the name is removed or added.
   */
  override fun invoke(checked: Boolean) {
    pending.value = if (chosen) pending.value - name else pending.value + name
  }
}
