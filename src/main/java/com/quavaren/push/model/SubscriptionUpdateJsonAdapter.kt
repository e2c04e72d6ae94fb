/*
 * Converts SubscriptionUpdate to and from JSON with Moshi. The constructor gets adapters from
 * Moshi for the String device id and the List<Subscription>, and each field is read and written
 * through them. Reading matches names against a preselected options table and requires both fields
 * to be present and non-null. Writing emits device_id and then subscriptions.
 */
package com.quavaren.push.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SubscriptionUpdateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SubscriptionUpdate>() {
  /**
   * The order matters: selectName returns 0 for device_id and 1 for subscriptions, which matches
   * the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_id",
      "subscriptions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  private val listOfSubscriptionAdapter: JsonAdapter<List<Subscription>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Subscription::class.java),
      emptySet(), "subscriptions")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SubscriptionUpdate").append(')')
  }

  override fun fromJson(reader: JsonReader): SubscriptionUpdate {
    var deviceId: String? = null
    var subscriptions: List<Subscription>? = null
    reader.beginObject()
    // If a field appears more than once, each occurrence overwrites the last, so the final one
    // wins.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here instead of being stored.
        0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id",
            reader)
        1 -> subscriptions = listOfSubscriptionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscriptions", "subscriptions",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name leaves the reader at the next name, so unknown
          // fields do not stop the read.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field missing from the object throws only after the whole object has been consumed.
    return SubscriptionUpdate(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
        subscriptions = subscriptions ?: throw Util.missingProperty("subscriptions", "subscriptions", reader)
        )
  }

  override fun toJson(writer: JsonWriter, value: SubscriptionUpdate?) {
    // A null value is rejected; nullable use needs nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_id")
    stringAdapter.toJson(writer, value.deviceId)
    writer.name("subscriptions")
    listOfSubscriptionAdapter.toJson(writer, value.subscriptions)
    writer.endObject()
  }
}
