/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.elvalio.itelmobiledialer.signalling;

public abstract class DialerTypeMap
{
}
