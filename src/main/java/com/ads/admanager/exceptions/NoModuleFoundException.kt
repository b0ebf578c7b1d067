/*
 * An Exception subclass that carries only its message.
 */
package com.ads.admanager.exceptions

class NoModuleFoundException(message: String) : Exception(message)
