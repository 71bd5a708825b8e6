/*
 * Declares an empty public class with no fields, methods or base class.
 */
package com.brirenex.fuudly.fragments;

public class CustomListFragment {}
