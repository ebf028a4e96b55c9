package com.lorvemex.sdk

/** The outcome of an operation: a [Success] with a value or a [Failure] with an error. */
sealed class Result<out T, out E> {
    /**
     * Nothing as the error type lets a Success stand for any Result.
     */
    data class Success<out T>(val value: T) : Result<T, Nothing>()

    data class Failure<out E>(val error: E) : Result<Nothing, E>()
}
