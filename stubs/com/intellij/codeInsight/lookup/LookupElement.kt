// Stand-in for the IDE platform's completion items and their decorators.
package com.intellij.codeInsight.lookup

abstract class LookupElement

open class LookupElementDecorator<T : LookupElement>(private val delegate: T) : LookupElement() {
  fun getDelegate(): T = delegate
}
