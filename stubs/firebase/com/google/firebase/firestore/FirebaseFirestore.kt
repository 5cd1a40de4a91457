// Stand-in for com.google.firebase:firebase-firestore, which no registry here serves: a small
// in-memory document store with only the members this app calls. Documents live in this process
// for as long as it runs; writes complete at once and every snapshots() flow sees them.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FirebaseFirestore private constructor() {
    private val documents = ConcurrentHashMap<String, Map<String, Any?>>()
    private val _changeCount = MutableStateFlow(0L)

    /** Goes up by one on every write, so listeners know when to read again. */
    internal val changeCount: StateFlow<Long> = _changeCount.asStateFlow()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** There is no network behind this store, so there is nothing to disable. */
    fun disableNetwork(): Task<Void> = Tasks.forResult(null)

    internal fun read(path: String): Map<String, Any?>? = documents[path]

    internal fun write(path: String, fields: Map<String, Any?>?) {
        if (fields == null) documents.remove(path) else documents[path] = fields
        _changeCount.update { it + 1 }
    }

    /** The documents directly inside a collection, by path. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        documents.entries
            .filter { it.key.substringBeforeLast('/') == collectionPath }
            .sortedBy { it.key }
            .map { it.key to it.value }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance("(default)")

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore = instances.getOrPut(database) { FirebaseFirestore() }
    }
}

open class Query internal constructor(
    val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val equalityFilters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, equalityFilters + (field to value))

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot(): QuerySnapshot = QuerySnapshot(
        firestore.list(collectionPath)
            .filter { (_, fields) -> equalityFilters.all { (field, value) -> fields[field] == value } }
            .map { (path, fields) -> DocumentSnapshot(DocumentReference(firestore, path), fields) }
    )
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")
}

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    /** Cache and server are the same memory here, so every source reads the same document. */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(path, FieldValue.resolve(data))
        return Tasks.forResult(null)
    }

    /** Changes the given fields of an existing document; a missing document fails with NOT_FOUND. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val existing = firestore.read(path)
            ?: return Tasks.forException(
                FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
            )
        firestore.write(path, existing + FieldValue.resolve(data))
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        firestore.write(path, null)
        return Tasks.forResult(null)
    }

    internal fun snapshot(): DocumentSnapshot = DocumentSnapshot(this, firestore.read(path))
}

enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestoreException(detailMessage: String, val code: Code) :
    com.google.firebase.FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND }
}
