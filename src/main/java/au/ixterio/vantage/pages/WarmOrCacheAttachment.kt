/*
 * Warms attachments up to 10,000,000 in size when asked, otherwise caches them on the IO
 * dispatcher.
 */
package au.ixterio.vantage.pages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun warmOrCacheAttachment(warm: Boolean, f: Att) {
    if (warm && f.size <= 10_000_000) ChatFiles.warm(f)
    else withContext(Dispatchers.IO) { ChatFiles.cached(f) }
}
