/*
 * Declares a named subtype of DefaultCompoundRecordManager that adds no fields or behaviour.
 */
package com.alrono.dictionary.core;

public class HistoryRecordManager extends DefaultCompoundRecordManager
{
}
