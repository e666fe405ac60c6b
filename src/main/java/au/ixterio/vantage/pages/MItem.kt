package au.ixterio.vantage.pages

/** A menu entry. */
class MItem(val title: String, val icon: String? = null, val bad: Boolean = false, run: (() -> Unit)? = null,
            onRun: (() -> Unit)? = null, onTap: (() -> Unit)? = null) {
    // The pages name what the entry runs as run, onRun or onTap.
    val run: (() -> Unit)? = run ?: onRun ?: onTap
}
