package io.ellarix.sdk.core

/**
 * Rethrows the JVM's fatal throwables, which no caller can recover from, and returns for every
 * other so that the caller may swallow it.
 */
fun Throwable.throwIfFatal() {
    when (this) {
        is VirtualMachineError, is ThreadDeath, is LinkageError -> throw this
    }
}
