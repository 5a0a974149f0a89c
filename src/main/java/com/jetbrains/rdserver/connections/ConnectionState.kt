/*
 * The answers a guest's connection request can end with.
 */
package com.jetbrains.rdserver.connections

enum class ConnectionState { USER_ACCEPTED, USER_DECLINED, GUEST_LIMIT_IS_REACHED, REQUIRES_PASSWORD }
