/*
 * Checks that tryGetProtocolItem finds an IProtocolLookupItem through nested
 * LookupElementDecorator wrappers and returns the item itself when it is unwrapped. It must give
 * null for a decorated plain element and for null input.
 */
package com.jetbrains.rd.platform.codeWithMe.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.completion.IProtocolLookupItem
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertSame

class ProtocolItemTest {
  private class ProtocolItem : LookupElement(), IProtocolLookupItem
  private class PlainItem : LookupElement()

  @Test
  fun `the protocol item is found under decorators`() {
    val item = ProtocolItem()
    assertSame(item, tryGetProtocolItem(LookupElementDecorator(LookupElementDecorator(item))))
    assertSame(item, tryGetProtocolItem(item))
    assertNull(tryGetProtocolItem(LookupElementDecorator(PlainItem())))
    assertNull(tryGetProtocolItem(null))
  }
}
