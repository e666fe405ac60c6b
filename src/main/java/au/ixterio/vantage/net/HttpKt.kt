/*
 * Reads typed values from loosely typed JSON without throwing. Each accessor yields null, or an
 * empty list, when the receiver is null, the key is absent or the value has another shape.
 * Top-level two-argument forms and aliases simply delegate to the extensions.
 */
@file:JvmName("HttpKt")

package au.ixterio.vantage.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Null-tolerant convenience accessors for loosely typed JSON. */
val JsonElement?.obj: JsonObject? get() = this as? JsonObject
val JsonElement?.arr: JsonArray? get() = this as? JsonArray
/**
 * JsonNull is excluded, and numbers and booleans come back as their text, so 5 gives "5".
 */
fun JsonObject?.str(k: String): String? = (this?.get(k) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject?.dbl(k: String): Double? = (this?.get(k) as? JsonPrimitive)?.doubleOrNull
/**
 * Non-integers fall back to the double and are truncated, so 7.9 gives 7.
 */
fun JsonObject?.int_(k: String): Int? = (this?.get(k) as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
fun JsonObject?.bool(k: String): Boolean? = (this?.get(k) as? JsonPrimitive)?.booleanOrNull
fun JsonObject?.o(k: String): JsonObject? = this?.get(k) as? JsonObject
/**
 * Non-object items are dropped, and a missing key reads the same as an empty array.
 */
fun JsonObject?.list(k: String): List<JsonObject> = (this?.get(k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
fun JsonObject?.strings(k: String): List<String> = (this?.get(k) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

/*
 * The same accessors in their two-argument form, `str(o, "k")`, and the getter forms of `obj`.
 */
@JvmName("strOf") fun str(o: JsonObject?, k: String): String? = o.str(k)
/**
 * Each JvmName avoids a clash with the extension of the same name, which compiles to an identical
 * static signature.
 */
@JvmName("dblOf") fun dbl(o: JsonObject?, k: String): Double? = o.dbl(k)
@JvmName("intOf") fun int_(o: JsonObject?, k: String): Int? = o.int_(k)
fun JsonObject?.int(k: String): Int? = int_(k)
/**
 * intOf2 is used because intOf is already taken by int_.
 */
@JvmName("intOf2") fun int(o: JsonObject?, k: String): Int? = o.int_(k)
@JvmName("boolOf") fun bool(o: JsonObject?, k: String): Boolean? = o.bool(k)
@JvmName("oOf") fun o(o: JsonObject?, k: String): JsonObject? = o.o(k)
@JvmName("listOf") fun list(o: JsonObject?, k: String): List<JsonObject> = o.list(k)
@JvmName("stringsOf") fun strings(o: JsonObject?, k: String): List<String> = o.strings(k)
@JvmName("getObjOf") fun getObj(e: JsonElement?): JsonObject? = e.obj
@JvmName("getObjOn") fun JsonElement?.getObj(): JsonObject? = obj
