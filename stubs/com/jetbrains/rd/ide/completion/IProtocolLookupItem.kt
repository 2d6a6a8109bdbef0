// Stand-in for the platform's completion item that came over the protocol.
package com.jetbrains.rd.ide.completion

interface IProtocolLookupItem
