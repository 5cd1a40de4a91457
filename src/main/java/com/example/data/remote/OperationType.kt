/*
 * Operation kinds whose lowercase value labels Firestore error reports.
 */
package com.example.data.remote

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write"),
}
