/*
 * Finds the protocol lookup item behind a completion element by checking the element itself, then
 * each decorator's delegate in turn.
 */
package com.jetbrains.rd.platform.codeWithMe.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.completion.IProtocolLookupItem

// Unwraps decorators until a protocol lookup item is found.
fun tryGetProtocolItem(item: LookupElement?): IProtocolLookupItem? {
    if (item is IProtocolLookupItem) return item

    var cur: LookupElement? = item
    // The loop stops at the first element that is not a decorator, so a null input or a plain
    // non-protocol element returns null.
    while (cur is LookupElementDecorator<*>) {
        val delegate: LookupElement = cur.getDelegate()
        if (delegate is IProtocolLookupItem) return delegate
        cur = delegate
    }
    return null
}
