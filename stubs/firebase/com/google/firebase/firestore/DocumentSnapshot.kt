// Stand-in for firebase-firestore (see FirebaseFirestore.kt): snapshots, their mapping onto model
// classes, field values, annotations and the snapshots() flows.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map

/**
 * Server timestamps are filled in when a write is stored, so a read finds them set whichever
 * ServerTimestampBehavior it asks for.
 */
class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    fun <T : Any> toObject(valueType: Class<T>): T? = toObject(valueType, ServerTimestampBehavior.NONE)

    fun <T : Any> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? =
        data?.let { mapDocument(it, id, valueType) }

    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T : Any> toObjects(
        clazz: Class<T>,
        serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior,
    ): List<T> = documents.mapNotNull { it.toObject(clazz, serverTimestampBehavior) }
}

/** Emits the document now and again each time its fields change. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> =
    firestore.changeCount.map { snapshot() }.distinctUntilChangedBy { it.data }

/** Emits the matching documents now and again each time any of them changes. */
fun Query.snapshots(): Flow<QuerySnapshot> =
    firestore.changeCount.map { snapshot() }.distinctUntilChangedBy { query -> query.documents.map { it.id to it.data } }

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()

        /** The store plays the server: its clock fills every server timestamp on write. */
        internal fun resolve(data: Map<String, Any?>): Map<String, Any?> =
            data.mapValues { (_, value) -> if (value is FieldValue) Timestamp.now() else value }
    }
}

/** The field receives the document's id when a snapshot is mapped. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** The field holds a time that the store fills in on write (see FieldValue.serverTimestamp). */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Stored fields the class lacks are skipped; the mapping below always does that. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

/**
 * Builds the class through its no-argument constructor and sets each field whose name is a stored
 * key, converting numbers to the field's type; a @DocumentId field gets the document id.
 */
private fun <T : Any> mapDocument(fields: Map<String, Any?>, documentId: String, valueType: Class<T>): T {
    val instance = valueType.getDeclaredConstructor().newInstance()
    for (field in valueType.declaredFields) {
        if (Modifier.isStatic(field.modifiers)) continue
        field.isAccessible = true
        val value = if (field.isAnnotationPresent(DocumentId::class.java)) documentId else convert(fields[field.name], field.type)
        if (value != null) field.set(instance, value)
    }
    return instance
}

private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> (value as? Number)?.toLong()
    type == java.lang.Double.TYPE || type == java.lang.Double::class.java -> (value as? Number)?.toDouble()
    type == Integer.TYPE || type == Integer::class.java -> (value as? Number)?.toInt()
    type == java.lang.Float.TYPE || type == java.lang.Float::class.java -> (value as? Number)?.toFloat()
    type == java.lang.Boolean.TYPE -> value as? Boolean
    type.isInstance(value) -> value
    else -> null
}
