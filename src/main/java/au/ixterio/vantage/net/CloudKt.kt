package au.ixterio.vantage.net

import au.ixterio.vantage.model.Business

/** Whether [this] business came from IxteRio Cloud. */
val Business.isCloud: Boolean get() = id.startsWith("cloud-")

/** The IxteRio Cloud business id, without the prefix. */
val Business.cloudId: String get() = id.removePrefix("cloud-")
