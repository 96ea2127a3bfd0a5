/*
 * Declares an empty public class with no fields or methods and only the implicit default
 * constructor.
 */
package com.valsavex.flippybird;

public class BackgroundLayer
{
}
