/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixrelor.ipcam.lib.control;

public class Base_CMD {
}
