/*
 * Declares TimerChannel, an empty class with no fields or methods.
 */
package com.valtavo.app.VPN;

public class TimerChannel  
{
}
