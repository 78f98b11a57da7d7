/*
 * Declares an empty class with no fields or methods.
 */
package org.apache.cordova.dialogs;

public class SocketSingleton
{
}
