// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here). Firestore is the
// app's entitlement/licence server, which this build cannot reach: every get and set fails, so the app's own
// fallback (a local trial) runs. Nothing here can grant pro or lengthen a trial.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

enum class Source { DEFAULT, SERVER }

class SetOptions private constructor() {
    companion object {
        @JvmStatic fun merge() = SetOptions()
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun getBoolean(field: String) = data?.get(field) as Boolean?
    fun get(field: String) = data?.get(field)
}

class DocumentReference internal constructor(private val path: String) {
    fun get() = get(Source.DEFAULT)
    fun get(source: Source): Task<DocumentSnapshot> = refuse("get($source)")
    /**
     * Here set fails at once; Firestore's own set, offline, keeps the write locally and its Task
     * stays pending until the server acknowledges it.
     */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = refuse("set(${data.keys})")

    private fun <T> refuse(what: String): Task<T> =
        Tasks.forException(IllegalStateException("Entitlement-Server nicht erreichbar: $what $path abgelehnt"))
}

class CollectionReference internal constructor(private val path: String) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}
