// Stand-in for Google Play services' Task: a task that has already succeeded with its result.
package com.google.android.gms.tasks

interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}

class Task<T>(private val result: T?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Calls the listener at once; the real Task posts it to the main thread.
        listener.onSuccess(result)
        return this
    }
}
