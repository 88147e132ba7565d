/*
 * Draws the album checkbox, whose change handler updates the shared pending set of album names.
 */
package dev.privalix.phovue

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Album card checkbox that toggles the card's album name in the pending scope set.
 */
internal class ScopeCheckbox(
  private val chosen: Boolean,
  private val name: String,
  private val pending: MutableState<Set<String>>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The handler is remembered per chosen and name, so recompositions reuse one instance until
    // either changes; it flips membership based on chosen, not on the new checked value.
    Checkbox(
      checked = chosen,
      onCheckedChange = remember(chosen, name) { ScopeToggleChange(chosen, name, pending) },
      colors = CheckboxDefaults.colors(
        uncheckedColor = MaterialTheme.colorScheme.primary,
      ),
    )
  }
}
