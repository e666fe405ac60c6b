package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * An editable limit: amount + interval. Backed by compose state so the edit form recomposes as
 * it changes. Each instance gets a random unique `id`.
 */
internal class EditLim(amount: String, interval: String) {
  /**
   * Random per instance, so two limits with the same amount and interval still get distinct ids.
   */
  val id = UUID.randomUUID().toString()
  var amount by mutableStateOf(amount)
  var interval by mutableStateOf(interval)
}
