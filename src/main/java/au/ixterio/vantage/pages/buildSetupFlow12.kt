/*
 * Passes the business, picked set, box tool ids and first flag unchanged to build, with no logic
 * of its own.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business

suspend fun buildSetupFlow12(
    business: MutableState<Business>,
    picked: MutableState<Set<String>>,
    boxTools: MutableState<List<String>>,
    first: Boolean,
) {
    build(business, picked, boxTools, first)
}
