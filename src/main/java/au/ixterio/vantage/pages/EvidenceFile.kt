package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * An attached evidence file with its name, type and bytes, and the kind it is tagged as. The kind
 * is compose state so it can be changed in the UI.
 */
internal class EvidenceFile(
  val name: String,
  val type: String,
  val bytes: ByteArray,
  kind: String,
) {
  /**
   * Random per instance, so two files with the same name and bytes still differ by id.
   */
  val id = UUID.randomUUID().toString()

  var kind by mutableStateOf(kind)
}
