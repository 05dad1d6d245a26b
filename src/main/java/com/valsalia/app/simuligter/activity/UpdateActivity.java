/*
 * Declares a class with no members or behaviour of its own.
 */
package com.valsalia.app.simuligter.activity;

public class UpdateActivity { }
