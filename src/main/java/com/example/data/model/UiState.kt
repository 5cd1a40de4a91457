package com.example.data.model

/**
 * Loading until the first value arrives, then Success with it, or Error with a message.
 */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
